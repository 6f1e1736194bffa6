/*
 * Builds and posts the ongoing playback notification from the title and subtitle set beforehand. A
 * single instance per process keeps those values, so setSessionTitle and setSessionSubTitle must
 * run before createMediaNotification, and the values carry over to later calls. Each button
 * carries a PendingIntent that starts PlayingService with ACTION_TOGGLE_PLAYBACK or ACTION_CLOSE.
 * Reposting under the same id replaces the shown notification, which is how the play/pause button
 * switches.
 */
package com.solvanix.zenfie.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.service.PlayingService;

/**
 * The ongoing notification of the playing session: its title and subtitle, a play/pause button
 * and a close button, both sent back to PlayingService as start intents. It uses PlayingService's
 * foreground notification id and channel, so it replaces that notification.
 */
public class PlayServiceNotificationManager {

    /**
     * Any notify with this id replaces whatever notification currently uses it, and
     * cancelMediaNotification removes it.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * On Android 8 and later, a notification shows only on a channel already created with this id;
     * this class does not create it.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "my_channel_01";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.solvanix.zenfie.action.TOGGLE_PLAYBACK_NOTIFICATION";
    public static final String ACTION_CLOSE = "com.solvanix.zenfie.action.CLOSE_NOTIFICATION";

    private static PlayServiceNotificationManager instance;

    private final Context context;
    private String sessionTitle;
    private String sessionSubTitle;

    private PlayServiceNotificationManager(Context context) {
        // Keeps the application context rather than the caller's, so the singleton never holds an
        // activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads cannot each build an instance. The context passed on later calls
     * is ignored.
     */
    public static synchronized PlayServiceNotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlayServiceNotificationManager(context);
        }
        return instance;
    }

    public void setSessionTitle(String sessionTitle) {
        this.sessionTitle = sessionTitle;
    }

    public void setSessionSubTitle(String sessionSubTitle) {
        this.sessionSubTitle = sessionSubTitle;
    }

    /**
     * Posts the notification, with a pause button while playing and a play button otherwise.
     */
    public void createMediaNotification(boolean isPlaying) {
        // setOnlyAlertOnce keeps reposts, such as a play/pause toggle, from sounding again, and
        // setOngoing stops the user swiping it away. A null title or subtitle leaves that line
        // blank.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(sessionTitle)
                .setContentText(sessionSubTitle)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        context.getString(isPlaying ? R.string.notification_pause_str : R.string.notification_play_str),
                        servicePendingIntent(ACTION_TOGGLE_PLAYBACK))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(R.string.close_str),
                        servicePendingIntent(ACTION_CLOSE));
        getNotificationManager().notify(NOTIFICATION_ID, builder.build());
    }

    public void cancelMediaNotification() {
        getNotificationManager().cancel(NOTIFICATION_ID);
    }

    private PendingIntent servicePendingIntent(String action) {
        Intent intent = new Intent(context, PlayingService.class);
        intent.setAction(action);
        // FLAG_UPDATE_CURRENT reuses one PendingIntent per action. Both buttons use request code 0
        // but stay separate because their actions differ. FLAG_IMMUTABLE exists from Android 6 and
        // is required when targeting Android 12 and later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(context, 0, intent, flags);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
