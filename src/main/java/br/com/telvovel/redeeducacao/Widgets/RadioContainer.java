/*
 * A RelativeLayout subclass with no added behaviour; each constructor forwards to the matching
 * RelativeLayout constructor.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

public class RadioContainer extends RelativeLayout {
    public RadioContainer(Context context) {
        super(context);
    }

    public RadioContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument RelativeLayout constructor exists only from Lollipop (API 21), hence the
     * annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RadioContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
