/*
 * Stand-in for the html-textview library's LocalLinkMovementMethod, which no registry serves: the
 * shared LinkMovementMethod that makes the links in an HtmlTextView respond to taps.
 */
package org.sufficientlysecure.htmltextview;

import android.text.method.LinkMovementMethod;

public class LocalLinkMovementMethod extends LinkMovementMethod {
    private static LocalLinkMovementMethod instance;

    public static LocalLinkMovementMethod getInstance() {
        if (instance == null)
            instance = new LocalLinkMovementMethod();
        return instance;
    }
}
