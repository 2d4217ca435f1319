/*
 * A RelativeLayout that watches for touches the system flags as obscured by another window. When a
 * callback is set, such a touch triggers overlayDetected and is dropped. Every other touch, and
 * every touch when no callback is set, goes through the default filtering.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

public class WatchedRelativeLayout extends RelativeLayout {
    public WatchedRelativeLayout(Context context) {
        super(context);
    }

    public WatchedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WatchedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WatchedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Null by default, and setCallback(null) turns detection off so obscured touches reach the
     * default filter.
     */
    private OverlayTouchCallback callback;

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent event) {
        //If an overlaying view obscured the window, notify the callback.
        if (callback != null &&
                (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED) {
            callback.overlayDetected();

            //and drop the touch
            return false;
        }
        //If we haven't blocked it, let it go
        return super.onFilterTouchEventForSecurity(event);
    }

    /**
     * Implemented by the owner to react to a detected overlay; it runs before the touch is
     * dropped.
     */
    public interface OverlayTouchCallback {
        void overlayDetected();
    }

    public void setCallback(OverlayTouchCallback callback) {
        this.callback = callback;
    }
}
