package cameralibrary.util;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Styles text already set on a view: web addresses and phone numbers become tappable links.
 */
public class TextViewStyler {

    public static void style(TextView textView) {
        if (Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
