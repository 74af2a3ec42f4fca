package app.notifications;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import app.resources.ColorRes;
import app.resources.ResourceIds;

import n1.n_2;

import o1.a_2;

public class NotificationBuilder extends n_2.e_2 {

    /**
     * Leaves title and text unset; this form passes null for both.
     */
    public NotificationBuilder(Context context, String channel) {
        this(context, channel, null, null);
    }

    public NotificationBuilder(Context context, String channel, String title, String text) {
        super(context, channel);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title, text and the expanded big-text style are set only when both are non-null. A lone
        // title or a lone text is dropped.
        if(title != null && text != null) {
            n(title);
            m(text);
            E(new n_2.c_2().h(text));

        }
        C(ResourceIds.notificationIcon);
        i(a_2.getColor(context, ColorRes.notificationColor));
        j(true);
        D(uri);

    }
}
