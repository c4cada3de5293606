/*
 * Posts and cancels notifications through NotificationManager. The public overloads turn an enum
 * constant into a channel id (its name) and a fixed notification id (its number), resolve string
 * resources and fill in defaults. All of them then funnel into the 14-argument createNotification,
 * which builds and posts the notification with NotificationCompat. On Android 8 and later, each
 * post also creates its channel, named after app_name; older versions use high priority instead.
 * Ids come from the caller or from an incrementing counter.
 */
package pl.com.norveno.android.libs.commons.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

import pl.com.norveno.android.libs.commons.R;

public class NotificationHelper {

    /**
     * Used as the channel importance when none is given, and by the resource-id overload below.
     */
    private static int DEFAULT_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
    private static int DEFAULT_SMALL_ICON = R.drawable.ic_launcher;
    private static int DEFAULT_LARGE_ICON = R.drawable.ic_launcher;

    /**
     * The process-wide counter starts at 0, so the first generated id is 1.
     */
    private static final AtomicInteger notificationID = new AtomicInteger(0);
    public static int getNotificationID() {
        return notificationID.incrementAndGet();
    }


    /**
     * The returned id is always the constant's number, which deleteNotification can cancel.
     */
    public static int createNotification(Context context, NotificationChannels notificationChannel, String contentTitle, String contentText, String desc, Integer smallIcon, Integer largeIcon, Integer importance) {
        return createNotification(context, notificationChannel.toString(), notificationChannel.getChannelID(), contentTitle, contentText, desc, smallIcon, largeIcon, importance);
    }

    /**
     * contentTitle and desc are string resource ids resolved with getString, and importance is
     * fixed to DEFAULT_IMPORTANCE.
     */
    public static void createNotification(Context context, NotificationChannels notificationChannel,int contentTitle, String contentText, int desc, int smallIcon,Integer largeIcon) {
        createNotification(context, notificationChannel.toString(), notificationChannel.getChannelID(), context.getString(contentTitle), contentText, context.getString(desc), smallIcon, largeIcon, DEFAULT_IMPORTANCE);
    }

    /**
     * A null resource id leaves that text unset; no large icon, importance, view, intent or
     * defaults are passed, and the routing through the 13-argument form makes the notification
     * ongoing.
     */
    public static void createNotification(Context context, NotificationChannels notificationChannel, Integer contentTitle, Integer contentText, Integer desc, Integer smallIcon) {
        createNotification(context, notificationChannel.toString(), notificationChannel.getChannelID(),
                contentTitle != null?context.getString(contentTitle):null,
                contentText != null?context.getString(contentText):null,
                desc != null?context.getString(desc):null,
                smallIcon, null, null, null, null,null, true);
    }

    /**
     * A null notificationId falls back to the counter; the notification is ongoing and alerts only
     * once.
     */
    public static int createNotification(Context context,String channelId, Integer notificationId, String contentTitle, String contentText, String desc, Integer smallIcon, Integer largeIcon, Integer importance) {
        return createNotification(context, channelId, notificationId, contentTitle, contentText, desc, smallIcon, largeIcon, importance, null, null, null, true);
    }

    public static void createNotification(Context context, NotificationChannels notificationChannel, String contentTitle, String contentText, String desc, Integer smallIcon, Integer largeIcon, Integer importance, RemoteViews contentView, boolean onlyAlertOnce) {
        createNotification(context, notificationChannel.toString(), notificationChannel.getChannelID(), contentTitle, contentText, desc, smallIcon, largeIcon, importance, contentView, null, null, onlyAlertOnce);
    }

    /**
     * The only difference from the method above is a non-null defaults; its value is never read,
     * so any non-null value turns on DEFAULT_ALL.
     */
    public static void createImportantNotification(Context context, NotificationChannels notificationChannel, String contentTitle, String contentText, String desc, Integer smallIcon, Integer largeIcon, Integer importance, RemoteViews contentView, boolean onlyAlertOnce) {
        createNotification(context, notificationChannel.toString(), notificationChannel.getChannelID(), contentTitle, contentText, desc, smallIcon, largeIcon, importance, contentView, null, 1, onlyAlertOnce);
    }

    /**
     * The title becomes the content title and desc becomes the content text, with no ticker; the
     * primitive defaults is always non-null, so DEFAULT_ALL is set whatever its value, even 0.
     */
    public static void createNotification(Context context,NotificationChannels notificationChannel, String title, String desc, Integer smallIcon, PendingIntent pendingIntent, int defaults) {
            createNotification(context, notificationChannel.toString(), notificationChannel.getChannelID(), title, desc, null, smallIcon, null,null, null, pendingIntent, defaults, true);

    }

    /**
     * This overload alone passes ongoing false to the full form, so its notification is not marked
     * ongoing.
     */
    public static void createNotificationx(Context context,String channelId, Integer notificationId, String title, Integer smallIcon, PendingIntent pendingIntent) {
            createNotification(context, channelId, notificationId, title, null, null, smallIcon, null,null, null, pendingIntent, null, false, true);
    }

    /**
     * Every caller routed through here gets ongoing set to true.
     */
    private static int createNotification(Context context,String channelId, Integer notificationId, String contentTitle, String contentText, String desc, Integer smallIcon, Integer largeIcon, Integer importance, RemoteViews contentView, PendingIntent pendingIntent, Integer defaults,  boolean onlyAlertOnce) {
        return createNotification(context, channelId, notificationId, contentTitle, contentText, desc, smallIcon, largeIcon, importance, contentView, pendingIntent, defaults, true, onlyAlertOnce );
    }

    public static int createNotification(Context context,String channelId, Integer notificationId, String contentTitle, String contentText, String desc,
                                         Integer smallIcon, Integer largeIcon, Integer importance, RemoteViews contentView, PendingIntent pendingIntent, Integer defaults,
                                         boolean ongoing, boolean onlyAlertOnce) {
        // For example, null on the third post of a process gives id 3, while an enum constant
        // always gives its own number.
        int nid = notificationId != null?notificationId:getNotificationID();
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Android 8 and over
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When a channel with this id already exists, the platform keeps its importance, so a
            // different importance passed later has no effect.
            NotificationChannel channel = new NotificationChannel(channelId, context.getString(R.string.app_name), importance != null?importance:DEFAULT_IMPORTANCE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

            // Callers must supply smallIcon, because the platform rejects a notification that has
            // no small icon.
            if (smallIcon!=null)
                builder.setSmallIcon(smallIcon);
            if (largeIcon != null)
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),largeIcon));
            if (contentTitle != null)
                builder.setContentTitle(contentTitle);
            if (contentText != null)
                builder.setContentText(contentText);
            if (desc != null)
                builder.setTicker(desc);
            if (contentView != null)
                builder.setContent(contentView);
            if (pendingIntent != null)
                builder.setContentIntent(pendingIntent);
            // Only whether defaults is null matters; its value is not read.
            if (defaults != null)
                builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(ongoing);
            builder.setOnlyAlertOnce(onlyAlertOnce);

            // On Android 8 and later the channel has to exist before notify, or the notification
            // is not shown.
            nManager.createNotificationChannel(channel);
            nManager.notify(nid, builder.build());
        } else {


            // The builder has no channel here, which is allowed only below Android 8.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            if (smallIcon!=null)
                builder.setSmallIcon(smallIcon);
            if (largeIcon != null)
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),largeIcon));
            if (contentTitle != null)
                builder.setContentTitle(contentTitle);
            if (contentText != null)
                builder.setContentText(contentText);
            if (desc != null)
                builder.setTicker(desc);
            if (contentView != null)
                builder.setContent(contentView);
            if (pendingIntent != null)
                builder.setContentIntent(pendingIntent);
            if (defaults != null)
                builder.setDefaults(Notification.DEFAULT_ALL);
            // On older versions priority takes the role of channel importance, so the importance
            // argument has no effect here.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(ongoing);
            builder.setOnlyAlertOnce(onlyAlertOnce);
            Notification notification = builder.build();
            nManager.notify(nid, notification);

        }
        // Returned so callers holding a generated id can later pass it to deleteNotification(int).
        return nid;
    }

    /**
     * Cancels by the constant's number, which matches only notifications posted through an enum
     * overload.
     */
    public static void deleteNotification(Context context, NotificationChannels notificationChannel) {
        deleteNotification(context, notificationChannel.getChannelID());
    }
    public static void deleteNotification(Context context, int notificationID) {
        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(notificationID);
    }
    
}
