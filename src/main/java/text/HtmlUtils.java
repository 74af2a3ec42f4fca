package text;

import android.text.Html;

/**
 * Turns a notification text with HTML markup into plain text.
 */
public class HtmlUtils {
    public static String fromHtml(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }
}
