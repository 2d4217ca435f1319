/*
 * Stand-in for the html-textview library's HtmlTextView, which no registry serves: a TextView that
 * renders HTML through Html.fromHtml. Only the members that the app's CustomHtmlTextView uses.
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HtmlTextView extends TextView {
    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHtml(@NonNull String html, @Nullable Html.ImageGetter imageGetter) {
        setText(Html.fromHtml(html, imageGetter, null));
    }

    public void setClickableTableSpan(@Nullable ClickableTableSpan clickableTableSpan) {
    }

    public void setDrawTableLinkSpan(@Nullable DrawTableLinkSpan drawTableLinkSpan) {
    }

    public void setListIndentPx(float px) {
    }

    public void setRemoveTrailingWhiteSpace(boolean removeTrailingWhiteSpace) {
    }
}
