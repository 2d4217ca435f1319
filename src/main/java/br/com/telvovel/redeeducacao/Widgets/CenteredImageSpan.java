/*
 * Draws its drawable vertically centred between the line's top and bottom instead of on the
 * baseline.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

/**
 * ImageSpan that draws its drawable vertically centred on the line instead of on the baseline.
 */
public class CenteredImageSpan extends ImageSpan {
    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        // With top 0, bottom 40 and a drawable 20 px high, the drawable starts at 10; save and
        // restore keep this shift off the rest of the text.
        canvas.translate(x, top + ((bottom - top) - drawable.getBounds().height()) / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
