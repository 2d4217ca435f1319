package br.com.telvovel.redeeducacao.Widgets;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LeadingMarginSpan;

import androidx.annotation.Nullable;

import org.sufficientlysecure.htmltextview.ClickableTableSpan;
import org.sufficientlysecure.htmltextview.DrawTableLinkSpan;
import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Renders the lists of question HTML: overrideTags renames ul, ol and li so that Html.fromHtml
 * hands them to handleTag, which puts each item on its own line with a bullet or its number,
 * indented by the list indent for each level.
 */
public class CustomHtmlTagHandler implements Html.TagHandler {
    private static final String UNORDERED_LIST = "custom_ul";
    private static final String ORDERED_LIST = "custom_ol";
    private static final String LIST_ITEM = "custom_li";

    private final TextPaint textPaint;
    @Nullable
    private ClickableTableSpan clickableTableSpan;
    @Nullable
    private DrawTableLinkSpan drawTableLinkSpan;
    private float listIndent = 24;

    // One entry per open list: -1 for an unordered list, else the number of the last item.
    private final Deque<Integer> lists = new ArrayDeque<>();
    // Start offset and marker width of each open list item.
    private final Deque<int[]> items = new ArrayDeque<>();

    public CustomHtmlTagHandler(TextPaint textPaint) {
        this.textPaint = textPaint;
    }

    public void setClickableTableSpan(@Nullable ClickableTableSpan clickableTableSpan) {
        this.clickableTableSpan = clickableTableSpan;
    }

    public void setDrawTableLinkSpan(@Nullable DrawTableLinkSpan drawTableLinkSpan) {
        this.drawTableLinkSpan = drawTableLinkSpan;
    }

    public void setListIndentPx(float indent) {
        this.listIndent = indent;
    }

    public String overrideTags(@Nullable String html) {
        if (html == null)
            return null;
        return html.replaceAll("(?i)<(/?)ul(?=[\\s/>])", "<$1" + UNORDERED_LIST)
                .replaceAll("(?i)<(/?)ol(?=[\\s/>])", "<$1" + ORDERED_LIST)
                .replaceAll("(?i)<(/?)li(?=[\\s/>])", "<$1" + LIST_ITEM);
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase(UNORDERED_LIST) || tag.equalsIgnoreCase(ORDERED_LIST)) {
            if (opening)
                lists.push(tag.equalsIgnoreCase(UNORDERED_LIST) ? -1 : 0);
            else
                lists.poll();
            startLine(output);
        } else if (tag.equalsIgnoreCase(LIST_ITEM)) {
            if (opening) {
                startLine(output);
                Integer number = lists.poll();
                String marker = "• ";
                if (number != null) {
                    if (number >= 0)
                        marker = (++number) + ". ";
                    lists.push(number);
                }
                items.push(new int[]{output.length(), (int) textPaint.measureText(marker)});
                output.append(marker);
            } else if (!items.isEmpty()) {
                int[] item = items.pop();
                startLine(output);
                int first = (int) (listIndent * Math.max(1, lists.size()));
                output.setSpan(new LeadingMarginSpan.Standard(first, first + item[1]),
                        item[0], output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static void startLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n')
            output.append('\n');
    }
}
