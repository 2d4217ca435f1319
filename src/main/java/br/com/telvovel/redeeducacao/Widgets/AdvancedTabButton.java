/*
 * Animates a button between navigation states by sliding it down while fading out, swapping its
 * icon and text, then sliding it back in from above. changeAdvancedButton starts the out animation
 * with the outAnim listener. When that ends, outAnim repositions the view, applies nextStage's
 * drawable and text, and starts the in animation with inAnim. inAnim's start copies nextStage into
 * currentState and retints. inAnim's end re-enables the button for non-disabled states and clears
 * nextStage, so a non-null nextStage means an animation is running. The icon and text children are
 * looked up in onLayout, so a state change only works after the first layout pass.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import br.com.telvovel.redeeducacao.R;

public class AdvancedTabButton extends RelativeLayout {
    /**
     * UnusedBase is the initial state and has no case of its own in changeDrawableAndText. The two
     * Disabled values share icon and text with ToPrevious and ToEnd, but fixVisuals tints them
     * with disabledColor and inAnim leaves the button disabled for them.
     */
    public enum changeType {
        UnusedBase,
        ToSkip,
        ToNext,
        ToPrevious,
        ToEnd,
        DisabledPrevious,
        DisabledEnd
    }

    private ImageView icon;
    private TextView text;

    private final int animationDuration = 240;
    /**
     * Half the parent's height, recomputed on every layout. With a parent 100 px tall this is 50:
     * the out animation moves from 0 to 50, the view jumps to -50, and the in animation brings it
     * back to 0.
     */
    private int translocation;
    private Animator.AnimatorListener inAnim, outAnim;

    private changeType currentState = changeType.UnusedBase;
    /**
     * Null while idle; holds the target state from the start of a change until the in animation
     * ends.
     */
    private changeType nextStage;

    public AdvancedTabButton(Context context) {
        super(context);
        init();
    }

    public AdvancedTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View container = (View) getParent();
        translocation = container.getHeight() / 2;

        // Resolved here rather than in init, so both stay null until the first layout and any
        // state change before that would fail in changeDrawableAndText or fixVisuals.
        text = findViewById(R.id.playBtnText);
        icon = findViewById(R.id.playBtnImage);
    }

    private void init() {
        this.setClickable(true);
        this.setFocusable(true);

        inAnim = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Committing the state at the in animation's start is the marker
                // changeAdvancedButton tests with currentState == nextStage to know the midpoint
                // has passed.
                currentState = nextStage;
                fixVisuals();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if(currentState != changeType.DisabledEnd &&
                        currentState != changeType.DisabledPrevious)
                    setEnabled(true);
                nextStage = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };

        outAnim = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                fixVisuals();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The out animation left the view at +translocation; placing it at -translocation
                // lets translationYBy(translocation) end exactly at 0.
                setTranslationY(-translocation);
                changeDrawableAndText();
                animate().setDuration(animationDuration).translationYBy(translocation).alpha(1.0f).
                        setInterpolator(new AccelerateInterpolator()).setListener(inAnim).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    private void changeDrawableAndText() {
        // menu_next is left as the icon for ToNext, ToEnd and DisabledEnd, since those cases set
        // only the text; ToSkip and any unlisted state such as UnusedBase get the skip icon and
        // text.
        int iconId = R.drawable.menu_next;
        int textId;

        switch (nextStage) {
            case ToSkip:
            default:
                iconId = R.drawable.menu_skip;
                textId = R.string.avançar_pular;
                break;
            case DisabledPrevious:
            case ToPrevious:
                iconId = R.drawable.menu_previous;
                textId = R.string.retornar_anterior;
                break;
            case DisabledEnd:
            case ToEnd:
                textId = R.string.avançar_terminar;
                break;
            case ToNext:
                textId = R.string.avançar_proximo;
                break;
        }

        text.setText(textId);
        icon.setImageResource(iconId);
    }

    private void fixVisuals() {
        if(currentState == changeType.DisabledEnd ||
                currentState == changeType.DisabledPrevious) {
            text.setTextColor(getResources().getColor(R.color.disabledColor));
            DrawableCompat.setTint(icon.getDrawable(), getResources().getColor(R.color.disabledColor));
        }
        else {
            text.setTextColor(getResources().getColor(android.R.color.white));
            DrawableCompat.setTint(icon.getDrawable(), getResources().getColor(android.R.color.white));
        }
    }

    public void changeAdvancedButton(changeType type) {
        if(nextStage != null) {
            //if the animation is already past its midpoint (the new state was applied)
            if (currentState == nextStage) {
                //just swap the drawable, since on animation end will take care of fixing the visuals
                currentState = type;
                nextStage = type;
                changeDrawableAndText();
                fixVisuals();
            }
            //otherwise, just set it as what it should be after this animation end
            else {
                nextStage = type;
            }
        }
        else {
            //only animate if the state actually changes
            if (currentState != type) {
                //handle the change
                setEnabled(false); //has to be set before nextstage
                nextStage = type;
                // Disables the button, records the target, then slides down by translocation while
                // fading to alpha 0; outAnim continues the sequence when this ends.
                animate().setDuration(animationDuration).translationYBy(translocation).alpha(0.0f).
                        setInterpolator(new AccelerateInterpolator()).setListener(outAnim).start();
            }
        }
    }
}
