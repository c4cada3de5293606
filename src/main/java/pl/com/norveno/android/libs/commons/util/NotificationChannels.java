/*
 * Lists notification categories, each with a fixed number; NotificationHelper uses the constant's
 * name as the channel id and the number as the notification id, so posting twice with the same
 * constant replaces the earlier notification.
 */
package pl.com.norveno.android.libs.commons.util;

public enum NotificationChannels {
    MAIN_APP_CHANNEL(1001),
    SURVEY_CHANNEL(1002),
    FIRE_PROTECTION_CHANNEL(1003),
    TRACKLOG_CHANNEL(1004),
    OFFLINE_MAP_DOWNLOAD_CHANNEL(1005),
    RECOMMENDATIONS(1006),
    RECOMMENDATIONS_ANSWER(1007),
    PDF_PRINT(1008);

    private final int channelID;
    NotificationChannels(int id) {
        this.channelID = id;
    }

    public int getChannelID() {
        return channelID;
    }

}
