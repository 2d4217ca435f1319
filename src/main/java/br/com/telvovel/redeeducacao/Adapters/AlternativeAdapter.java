/*
 * Shows the alternatives of one Question as list rows, each with a radio button and HTML text, and
 * tracks which row is selected. updateQuestion swaps in a question, takes the selected index from
 * the question's given answer (or -1 when unanswered) and refreshes the list. getView inflates or
 * reuses a row, then workOverAlternatives styles it against the selected index and attaches the
 * click listener. A click records the new index, clears jumpy so the check animates, rebinds every
 * row and reports the position through ActivityInterface, whose no-op defaults a caller overrides.
 */
package br.com.telvovel.redeeducacao.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import br.com.telvovel.redeeducacao.Models.Question;
import br.com.telvovel.redeeducacao.R;
import br.com.telvovel.redeeducacao.Widgets.CustomHtmlTextView;
import br.com.telvovel.redeeducacao.Widgets.HtmlCacheImageGetter;

public class AlternativeAdapter extends ArrayAdapter {
    private HtmlCacheImageGetter imgGetter;
    private Question question;
    /**
     * Index of the selected alternative, or -1 when none is selected; every bind compares each
     * row's position with it.
     */
    private int answered = -1;
    private ActivityInterface mInterface;
    /**
     * True after updateQuestion, so radios snap to their state without animating; a user click
     * sets it false so the new check animates.
     */
    private boolean jumpy;

    public AlternativeAdapter(ActivityInterface mInterface) {
        // getMContext is read during construction for both the superclass and the image getter, so
        // the interface must already return a usable Context.
        super(mInterface.getMContext(), R.layout.fragment_playthrough_alternatives);
        this.mInterface = mInterface;
        imgGetter = new HtmlCacheImageGetter(mInterface.getMContext());
    }

    @Override
    public int getCount() {
        // Until updateQuestion is called the list has no rows, which also keeps getView from
        // running with a null question.
        return question != null ? question.getAlternativesSize() : 0;
    }

    @Override
    public String getItem(int position) {
        return question != null ? question.getAlternative(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell alternatives apart.
        return 0;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            // Inflated without a parent, so the layout root's own layout params are not applied.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_playthrough_alternatives, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Styling runs before the text is set and first clears any ripple left from the row's
        // previous position, because rows are recycled.
        workOverAlternatives(holder, position);
        String alternativeString = question.getAlternative(position);

        // A null alternative hides its row, but the position still counts toward getCount.
        if (alternativeString == null) {
            holder.itemView.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.text.setHtml(alternativeString, imgGetter);
        }
        return holder.itemView;
    }

    /**
     * The question must be non-null, since isAnswered is called on it.
     */
    public void updateQuestion(Question question) {
        this.question = question;
        jumpy = true;
        if (question.isAnswered()) {
            this.answered = question.getGivenAnswerPos();
        } else {
            this.answered = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Extends RecyclerView.ViewHolder only for its itemView field; it is stored as the row's tag
     * and read back when the row is reused.
     */
    private class ViewHolder extends RecyclerView.ViewHolder{
        private final AppCompatRadioButton radio;
        private final CustomHtmlTextView text;
        /**
         * Handler holding the pending ripple restore, kept so the next bind can cancel it.
         */
        private Handler rippleDelay;
        private int boundPosition;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.radio = itemView.findViewById(R.id.alternative1RadioButton);
            this.text = itemView.findViewById(R.id.alternative1TextView);
            rippleDelay = null;

            // Clicks on the text are forwarded to the row, so the whole row acts as one target.
            text.setOnClickListener(view -> itemView.performClick());
        }

        private void setListeners(final int position) {
            // A reused row keeps its first listener, which reads the position of the last bind.
            boundPosition = position;
            // The listener is installed once per row view.
            if (!itemView.hasOnClickListeners()) {
                itemView.setOnClickListener(view -> {
                    // Clicks are ignored while the radio is disabled or the interface refuses
                    // them; the base interface always refuses.
                    if (radio.isEnabled() && outerAdapter().mInterface.canRadiosBeClicked()) {
                        radio.performClick();
                        // The index is stored before notifyDataSetChanged so the rebind styles the
                        // new selection, and the interface hears of it only after the refresh is
                        // queued.
                        outerAdapter().answered = boundPosition;
                        outerAdapter().jumpy = false;
                        outerAdapter().notifyDataSetChanged();
                        outerAdapter().mInterface.radioClicked(boundPosition);
                    }
                });
            }
        }

        private AlternativeAdapter outerAdapter() {
            return AlternativeAdapter.this;
        }
    }

    @SuppressLint("RestrictedApi")
    private void workOverAlternatives(ViewHolder holder, final int position) {
        // Cancels and clears a ripple that may still be showing from an earlier bind of this
        // recycled row.
        resetRippleColor(holder.itemView, holder.rippleDelay);
        if(answered != -1){
            if(position != answered){
                holder.radio.setChecked(false);
                holder.text.setTypeface(null, Typeface.NORMAL);
                holder.text.setTextColor(getDefaultColor());
                holder.radio.setSupportButtonTintList(ContextCompat.getColorStateList(getContext(), android.R.color.black));

            }else{
                holder.radio.setChecked(true);
                holder.text.setTypeface(null, Typeface.BOLD);
                holder.text.setTextColor(getContext().getResources().getColor(R.color.colorPrimary));
                holder.radio.setSupportButtonTintList(ContextCompat.getColorStateList(getContext(), R.color.colorPrimary));

                // Ripple hotspot at the left edge, halfway down; for a row 120 px tall that is (0,
                // 60). Before layout the height is 0, so it becomes (0, 0).
                holder.rippleDelay = forceRippleAnimation(holder.itemView, 0, holder.itemView.getHeight() / 2);
            }
            if (jumpy) {
                holder.radio.jumpDrawablesToCurrentState();
            }
        }else{
            holder.radio.setChecked(false);
            // With nothing selected the radio always snaps straight to unchecked, whatever jumpy
            // holds.
            holder.radio.jumpDrawablesToCurrentState();
            holder.text.setTypeface(null, Typeface.NORMAL);
            holder.text.setTextColor(getDefaultColor());
            holder.radio.setSupportButtonTintList(ContextCompat.getColorStateList(getContext(), android.R.color.black));
        }
        // Stores this position for the row's click listener, installing the listener on first use.
        holder.setListeners(position);
    }

    /**
     * Reads android:textColor from the context theme and falls back to 0 when the attribute is
     * absent; the TypedArray is recycled even on failure.
     */
    private int getDefaultColor() {
        TypedArray ta = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColor});
        try {
            return ta.getColor(0, 0);
        } finally {
            ta.recycle();
        }
    }

    /**
     * Works only on Lollipop and later when the background is a RippleDrawable. It sets the
     * hotspot and ripple color, then forces the pressed and enabled state so the ripple plays.
     * After 650 ms the view's real drawable state is restored. The handler is returned so a later
     * bind can cancel the restore; otherwise null is returned.
     */
    private Handler forceRippleAnimation(View view, int hotspotX, int hotspotY) {
        Drawable background = view.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
            final RippleDrawable rippleDrawable = (RippleDrawable) background;
            rippleDrawable.setHotspot(hotspotX, hotspotY);
            // A ColorStateList with one empty state set matches every state, so the ripple uses a
            // single color.
            rippleDrawable.setColor(new ColorStateList(new int[][]{new int[0]}, new int[]{getContext().getResources().getColor(R.color.rippleColor)}));
            rippleDrawable.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});


            Handler r = new Handler();
            r.postDelayed(() -> rippleDrawable.setState(view.getDrawableState()), 650);
            return r;
        }
        return null;
    }

    /**
     * Cancels a pending restore from forceRippleAnimation, hides the ripple, sets the default
     * ripple color back and clears the pressed state.
     */
    private void resetRippleColor(View view, Handler rippleDelay){
        Drawable background = view.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) background;
            if(rippleDelay != null){
                rippleDelay.removeCallbacksAndMessages(null);
            }
            rippleDrawable.setVisible(false, false);
            rippleDrawable.setColor(new ColorStateList(new int[][]{new int[0]}, new int[]{getContext().getResources().getColor(R.color.defaultRippleColor)}));
            rippleDrawable.setState(new int[]{});
        }
    }

    /**
     * Defaults supply no context, refuse every click and ignore notifications, so a caller
     * subclasses it to make the list usable.
     */
    public static class ActivityInterface{
        public Context getMContext(){ return null; }
        public boolean canRadiosBeClicked() { return false; }
        public void radioClicked(int pos){}
    }

}
