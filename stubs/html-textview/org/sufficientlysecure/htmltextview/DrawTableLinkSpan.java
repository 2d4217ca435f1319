/*
 * Stand-in for the html-textview library's DrawTableLinkSpan, which no registry serves: the span
 * type that draws a table's link text. The app only hands it on, so only the type is here.
 */
package org.sufficientlysecure.htmltextview;

import android.text.style.ReplacementSpan;

public abstract class DrawTableLinkSpan extends ReplacementSpan {
}
