/*
 * Renders HTML into the text view using a CustomHtmlTagHandler configured from locally stored
 * settings. The overridden setters only store the table span, link span, list indent and
 * trailing-whitespace flag, so they must be called before setHtml, which is the only reader.
 * setHtml rewrites the source through the handler's overrideTags, parses it with Html.fromHtml,
 * and replaces every ImageSpan with a CenteredImageSpan. It then optionally trims trailing
 * newlines and installs LocalLinkMovementMethod so links respond to taps.
 */
package br.com.telvovel.redeeducacao.Widgets;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import br.com.telvovel.redeeducacao.R;

import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.LocalLinkMovementMethod;

public class CustomHtmlTextView extends HtmlTextView
{
    @Nullable
    private ClickableTableSpan clickableTableSpan;

    @Nullable
    private DrawTableLinkSpan drawTableLinkSpan;

    /**
     * List indent in pixels handed to the tag handler; 24 unless setListIndentPx changes it.
     */
    private float indent = 24;
    /**
     * True by default, so setHtml trims trailing newlines unless told otherwise.
     */
    private boolean removeTrailingWhiteSpace = true;

    public CustomHtmlTextView(Context context) {
        super(context);
    }

    public CustomHtmlTextView(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomHtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setClickableTableSpan(@Nullable ClickableTableSpan clickableTableSpan)
    {
        this.clickableTableSpan = clickableTableSpan;
    }

    @Override
    public void setDrawTableLinkSpan(@Nullable DrawTableLinkSpan drawTableLinkSpan)
    {
        this.drawTableLinkSpan = drawTableLinkSpan;
    }

    @Override
    public void setListIndentPx(float indent)
    {
        this.indent = indent;
    }

    @Override
    public void setRemoveTrailingWhiteSpace(boolean removeTrailingWhiteSpace)
    {
        this.removeTrailingWhiteSpace = removeTrailingWhiteSpace;
    }

    /**
     * Copies the parsed result into a SpannableString so spans can be swapped. Each ImageSpan is
     * replaced by a CenteredImageSpan over the same start, end and flags, wrapping the same
     * drawable, so text positions and image sizes stay as parsed.
     */
    private Spanned buildSpan(@NonNull String source, @Nullable Html.ImageGetter imageGetter, CustomHtmlTagHandler tagHandler) {
        Spanned processed = Html.fromHtml(source, imageGetter, tagHandler);
        Spannable stext = new SpannableString(processed);
        int max = stext.length();
        for(ImageSpan span : stext.getSpans(0, max, ImageSpan.class)) {
            int flags = stext.getSpanFlags(span);
            int start = stext.getSpanStart(span);
            int end = stext.getSpanEnd(span);
            stext.removeSpan(span);
            stext.setSpan(
                    new CenteredImageSpan(span.getDrawable()),
                    start,
                    end,
                    flags
            );
        }

        return stext;
    }

    @Override
    public void setHtml(@NonNull String source, @Nullable Html.ImageGetter imageGetter)
    {
        CustomHtmlTagHandler tagHandler = new CustomHtmlTagHandler(getPaint());
        tagHandler.setClickableTableSpan(clickableTableSpan);
        tagHandler.setDrawTableLinkSpan(drawTableLinkSpan);
        tagHandler.setListIndentPx(indent);

        // The rewrite must run before parsing, since Html.fromHtml only sees the rewritten source.
        source = tagHandler.overrideTags(source);
        // Roboto Regular is applied on every setHtml call, overriding any typeface set earlier.
        setTypeface(ResourcesCompat.getFont(getContext(), R.font.roboto_regular));

        if(removeTrailingWhiteSpace) {
            setText(removeHtmlBottomPadding(buildSpan(source, imageGetter, tagHandler)));
        } else {
            setText(buildSpan(source, imageGetter, tagHandler));
        }
        setMovementMethod(LocalLinkMovementMethod.getInstance());
    }

    /** Removes all trailing newline chars from the given text. */
    @Nullable
    private static CharSequence removeHtmlBottomPadding(@Nullable CharSequence text)
    {
        if(text == null) {
            return null;
        }
        // Strips only '\n' characters, one at a time from the end: "abc\n\n" becomes "abc", text
        // made only of newlines becomes empty, and trailing spaces or '\r' are kept.
        while(text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text = text.subSequence(0, text.length() - 1);
        }
        return text;
    }
}
