/*
 * Extends ViewPager with page-change handling, touch guards and content-based sizing.
 * onPageSelected marks a page change and requests a new layout. When scrolling next settles on
 * item 0, the PhotoView in a neighbouring child has its zoom reset. Touches on item 0 with no
 * children are not handled, and an IllegalArgumentException during interception is swallowed.
 * onMeasure gives the pager the first child's natural height when that is the only child and
 * shorter than play_contentbox_max_height; otherwise it uses the parent's spec.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import br.com.telvovel.redeeducacao.Models.Utils;
import br.com.telvovel.redeeducacao.R;

import io.getstream.photoview.PhotoView;

public class PlaythroughViewPager extends ViewPager {
    private DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
    private final double maxSpaceTaken = 0.65;
    /**
     * Set in onPageSelected and cleared at the next idle state, so the zoom reset runs once per
     * page change rather than on every settle.
     */
    private boolean isChangingPage;

    public PlaythroughViewPager(Context context) {
        super(context);
        init();
    }

    public PlaythroughViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        if (isChangingPage) {
                            isChangingPage = false;
                            // reset the zoom of the image page when returning to the first page
                            if(PlaythroughViewPager.this.getCurrentItem() == 0) {
                                View view = null;
                                // Child indices follow the pager's view order, not adapter
                                // positions; the third child is checked first, then the second.
                                if(PlaythroughViewPager.this.getChildCount() > 2) {
                                    view = PlaythroughViewPager.this.getChildAt(2);
                                } else if(PlaythroughViewPager.this.getChildCount() > 1) {
                                    view = PlaythroughViewPager.this.getChildAt(1);
                                }
                                if(view != null) {
                                    PhotoView pv = view.findViewById(R.id.questionImageLayout);
                                    if (pv != null) {
                                        // Fresh identity matrices clear both the displayed and
                                        // supplementary transforms, undoing any zoom and pan.
                                        pv.setDisplayMatrix(new Matrix());
                                        pv.setSuppMatrix(new Matrix());
                                    }
                                }
                            }
                        }
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                requestLayout();
                isChangingPage = true;
            }

        });

        Utils.scanForActivity(getContext()).getWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With item 0 shown and no child views, returning false declines the event.
        if(this.getCurrentItem() == 0) {
                if(this.getChildCount() == 0) {
                    return false;
                }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (this.getCurrentItem() == 0) {
                if(this.getChildCount() == 0)
                    return false;
            }

            return super.onInterceptTouchEvent(event);
        } catch(IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        // Without an adapter or with no pages, default ViewPager measuring applies.
        if(getAdapter() == null || getAdapter().getCount() < 1) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        ViewGroup child = (ViewGroup) getChildAt(0);
        boolean hasChild = (child != null);
        boolean hasActualSize = false;
        if(hasChild) {
            // An UNSPECIFIED height lets the first child report its natural height.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            ViewGroup child2 = (ViewGroup) getChildAt(1);
            // Exact sizing applies only with a single child below the limit: with a 300 px limit,
            // a 200 px child makes the pager exactly 200 px, while a 400 px child or a present
            // second child leaves the incoming spec unchanged.
            if (child2 == null && h < getResources().getDimensionPixelSize(R.dimen.play_contentbox_max_height)) {
                height = h;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                hasActualSize = true;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if(hasChild && hasActualSize) {
            // Assumes the first child contains txtScrollTextLayout; it is redrawn and relaid out
            // once the pager's exact height is fixed.
            View v = child.findViewById(R.id.txtScrollTextLayout);
            v.invalidate();
            v.requestLayout();
        }
    }
}
