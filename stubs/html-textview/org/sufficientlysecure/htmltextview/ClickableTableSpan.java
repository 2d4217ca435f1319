/*
 * Stand-in for the html-textview library's ClickableTableSpan, which no registry serves: the span
 * type that a table link gets when tapped. The app only hands it on, so only the type is here.
 */
package org.sufficientlysecure.htmltextview;

import android.text.style.ClickableSpan;

public abstract class ClickableTableSpan extends ClickableSpan {
}
