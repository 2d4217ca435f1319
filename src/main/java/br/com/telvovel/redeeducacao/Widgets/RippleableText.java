/*
 * Plays a one-shot ripple that copies another TextView. startRipple copies the target's text
 * colour, size and text and shows the copy at 65% opacity. It then fades the copy to transparent
 * while its text grows to 1.5 times the start size, and hides it with GONE when the fade ends.
 * Nothing happens unless setCanRipple(true) was called, and setMockedText must supply the target
 * first.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class RippleableText extends AppCompatTextView {
    public void init() {
        // setTextSize(float) takes sp while getTextSize returns pixels, so sizes are divided by
        // scaledDensity: a 48 px target at scaledDensity 3 becomes setTextSize(16), which is 48 px
        // again.
        spDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        setClickable(false);
        setFocusable(false);

        outAnim = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };

        // The animator yields pixel sizes, converted to sp on each frame.
        sclAnim = animation -> setTextSize((float) animation.getAnimatedValue() / spDensity);

        // The view starts transparent and gone, and cannot ripple until enabled.
        setAlpha(0f);
        setVisibility(GONE);
        canRipple = false;
    }

    private ValueAnimator.AnimatorUpdateListener sclAnim;
    private Animator.AnimatorListener outAnim;

    private TextView base;
    private boolean canRipple;
    private float spDensity;//dp/sp invariant scale factor

    private final int animationDuration = 400;
    private final float animationMaxScale = 1.5f;

    public RippleableText(Context context) {
        super(context);
        init();
    }

    public RippleableText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RippleableText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setMockedText(TextView target) {
        this.base = target;
    }

    public boolean isCanRipple() {
        return canRipple;
    }

    public void setCanRipple(boolean canRipple) {
        this.canRipple = canRipple;
    }

    public void startRipple() {
        startRipple(animationDuration);
    }

    public void startRipple(int duration) {
        if(!canRipple)
            return;
        setTextColor(base.getTextColors());
        setTextSize(base.getTextSize() / spDensity);
        setText(base.getText());
        setAlpha(0.65f);
        // outAnim makes the view visible when the fade starts and GONE when it ends.
        ViewPropertyAnimator fadeAnim = animate().setDuration(duration).alpha(0.0f).setListener(outAnim);
        // Grows from the current pixel size to 1.5 times it, e.g. 48 px to 72 px, over the same
        // duration as the fade.
        ValueAnimator animator = ValueAnimator.ofFloat(getTextSize(), getTextSize() * animationMaxScale);
        animator.setDuration(duration);
        animator.addUpdateListener(sclAnim);
        animator.start();
        fadeAnim.start();
    }
}
