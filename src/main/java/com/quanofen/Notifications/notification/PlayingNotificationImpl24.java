/*
 * Builds and posts the playback notification for MusicService: a title and text from the current
 * song, a large image decoded from a fixed drawable, a content intent that reopens PagerActivity,
 * a delete intent, and three buttons that send action strings back to the service. update() does
 * all the work under the object lock and passes the finished Notification to
 * updateNotifyModeAndPostNotification. retrievePlaybackAction only wraps an action string in a
 * PendingIntent aimed at MusicService. The song text fields persist between calls, so an update
 * with no current song reuses the last title shown.
 */
package com.quanofen.Notifications.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.quanofen.Activities.PagerActivity;
import com.quanofen.Helpers.MusicService;
import com.quanofen.Models.Song;
import com.quanofen.R;

public class PlayingNotificationImpl24 extends PlayingNotification {
    /**
     * Defaults shown until a song is set. Both fields are overwritten with the same song title and
     * never cleared, so they keep the last title when songForPlay later becomes null.
     */
    String textSong = "JustDrive";
    String titleSong = "Just Drive";
    private Bitmap bitmap;
    @Override
    public synchronized void update() {
        // stopped is inherited. It is cleared on entry so that only a stop flagged while this call
        // is still building the notification prevents posting at the check further down.
        stopped = false;

        Song song = service.songForPlay;
        if (song != null){
            textSong = song.getTitle();
            titleSong = song.getTitle();
        }

        final String albumName = titleSong;
        final String artistName = textSong;
        final boolean isPlaying = service.isPlaying();

        // Both fields hold the song title, so a song titled Intro gives the text Intro - Intro.
        // The default strings give JustDrive - Just Drive.
        String text = artistName;
        if (!TextUtils.isEmpty(albumName)) {
            text = artistName + " - " + albumName;
        }

        // The button icon follows the current state: pause while playing, pause_player otherwise.
        int playButtonResId = isPlaying ? R.drawable.pause : R.drawable.pause_player;

        Intent action = new Intent(service, PagerActivity.class);
        // NEW_TASK is needed because the activity is started from a service context rather than an
        // activity. CLEAR_TOP removes activities above an existing PagerActivity instead of
        // stacking another one.
        action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent clickIntent = PendingIntent.getActivity(service, 0, action, 0);

        ComponentName serviceName = new ComponentName(service, MusicService.class);
        // Sent to MusicService as an explicit intent when the user dismisses the notification.
        // setOngoing below allows dismissal only while playback is not running.
        Intent intent = new Intent(".quitservice");
        intent.setComponent(serviceName);
        PendingIntent deleteIntent = PendingIntent.getService(service, 0, intent, 0);

        service.getResources().getDimensionPixelSize(R.dimen.notification_big_image_size);

        bitmap = BitmapFactory.decodeResource(service.getResources(), R.drawable.driver_assistance_night);

        // All three buttons use request code 0. Their PendingIntents stay distinct only because
        // the action strings differ: PendingIntent matching compares actions but ignores extras.
        NotificationCompat.Action playPauseAction = new NotificationCompat.Action(
                playButtonResId,
                "Play/Pause",
                        retrievePlaybackAction(".togglepause"));

        NotificationCompat.Action previousAction = new NotificationCompat.Action(
                R.drawable.backward,
                "Previous",
                        retrievePlaybackAction(".rewind"));

        NotificationCompat.Action nextAction = new NotificationCompat.Action(
                R.drawable.forward,
                "Next",
                        retrievePlaybackAction(".skip"));


        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.quanofen_icon)
                .setLargeIcon(bitmap)
                .setContentIntent(clickIntent)
                .setDeleteIntent(deleteIntent)
                .setContentTitle(titleSong)
                .setContentText(text)
                .setOngoing(isPlaying)
                .setShowWhen(false)
                .setAutoCancel(false)
                .addAction(previousAction)
                .addAction(playPauseAction)
                .addAction(nextAction);

        // Lock-screen visibility exists from API 21, so older versions skip it. PUBLIC shows the
        // full title and text on a secure lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        if (stopped) return; // notification has been stopped meanwhile

        final Notification notification = builder.build();

        updateNotifyModeAndPostNotification(notification);
    }

    /**
     * Wraps one action string in an explicit intent for MusicService. The action string is the
     * only thing that tells the buttons apart.
     */
    private PendingIntent retrievePlaybackAction(final String action) {
        final ComponentName serviceName = new ComponentName(service, MusicService.class);
        Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        return PendingIntent.getService(service, 0, intent, 0);
    }
}
