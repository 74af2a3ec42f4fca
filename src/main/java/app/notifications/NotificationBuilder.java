/*
 * Preconfigured NotificationCompat.Builder that always sets the app's small icon, a colorized
 * accent color and the default notification sound for the given channel.
 */
package app.notifications;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

import app.resources.ColorRes;
import app.resources.ResourceIds;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

public class NotificationBuilder extends NotificationCompat.Builder {

    public NotificationBuilder(Context context, String channel) {
        this(context, channel, null, null);
    }

    public NotificationBuilder(Context context, String channel, String title, String text) {
        super(context, channel);
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title, text and the expanded BigTextStyle are set only when both strings are given; the
        // two-argument constructor leaves content to the caller.
        if(title != null && text != null) {
            setContentTitle(title);
            setContentText(text);
            setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        }
        setSmallIcon(ResourceIds.notificationIcon);
        setColor(ContextCompat.getColor(context, ColorRes.notificationColor));
        setColorized(true);
        setSound(uri);

    }
}
