/*
 * Runs a foreground service that shows a media-style notification for audio-only playback of the
 * player and video held by PlayerInstanceKeeper. onCreate picks up the player and registers the
 * service as its listener. Only a start with the resume action posts the notification and sets
 * isRunning. Later PAUSED and PLAYING events rebuild the notification so its button matches the
 * player. ENDED or STOPPED events, removal of the app task and destruction all end the service
 * through stopService. The notification's buttons broadcast to AudioIntentReceiver, which acts on
 * the same player.
 */
package se.norsazo.player.audioservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import se.norsazo.player.R;
import se.norsazo.player.VideoPlayer;
import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.exoplayer.PlayerInstanceKeeper;
import se.norsazo.player.model.Video;

public class AudioOnlyNotificationService extends Service implements VideoPlayerEventListener {

    /**
     * Actions for the two notification buttons; AudioIntentReceiver compares incoming broadcasts
     * against these same constants.
     */
    public static final String ACTION_TOGGLE_PLAYBACK ="se.norsazo.player.action.toggleplayback";
    public static final String ACTION_STOP            ="se.norsazo.player.action.stop";
    public static final String ACTION_RESUME_AUDIO    = "resume";
    public static final String ACTION_LEAVE           = "leave";

    private static final int NOTIFICATION_ID = 1;
    /**
     * True from a resume start until stopService runs. handle checks it so it rebuilds the
     * notification only after notificationManager has been set.
     */
    private boolean isRunning;
    private NotificationManager notificationManager;
    private Class activity;
    private VideoPlayer videoPlayer;
    private Bitmap largeIcon;
    private Video video;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning       = false;
        videoPlayer     = PlayerInstanceKeeper.getInstance().getPlayer();
        // With no player held, the other fields stay null and onStartCommand does nothing.
        if(videoPlayer != null) {
            video           = PlayerInstanceKeeper.getInstance().getVideo();
            videoPlayer.addListener(this);
            activity        = PlayerInstanceKeeper.getInstance().getActivity();
            largeIcon       = BitmapFactory.decodeResource(getResources(), R.drawable.svp_big_notification);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopService(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(videoPlayer != null) {
            // A sticky restart passes a null intent.
            String action = intent != null ? intent.getAction() : null;
            // Only the resume action posts the foreground notification; any other action, or
            // none, is ignored.
            if (ACTION_RESUME_AUDIO.equals(action)) {
                isRunning = true;
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The first button reflects the player's state right now: any state other than
                // PLAYING gets the play button.
                startForeground(NOTIFICATION_ID, buildNotification(video, videoPlayer.getState() == VideoPlayerState.PLAYING));
            }
        }
        // Asks the system to recreate the service if it is killed. Such a restart carries no
        // resume action, so it posts no notification.
        return Service.START_STICKY;
    }

    /**
     * Shared teardown. pause is true for task removal and for ENDED or STOPPED events, and false
     * from onDestroy, so destruction alone leaves playback running. The listener is removed before
     * pausing, so the PAUSED event that pause may raise does not reach handle.
     */
    private void stopService(boolean pause) {
        isRunning = false;
        stopForeground(true);
        if (videoPlayer != null) {
            videoPlayer.removeListener(this);
            if(pause)
                videoPlayer.pause();
            // cancelAll clears every notification this app posted through the manager, not only
            // NOTIFICATION_ID.
            if (notificationManager != null)
                notificationManager.cancelAll();
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopService(false);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Builds the whole notification afresh on each call. handle passes the event's playing flag;
     * onStartCommand passes the player's current state.
     */
    protected Notification buildNotification(Video video, boolean isPlaying) {
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = createNotificationChannel();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.svp_small_notification)
                .setLargeIcon(largeIcon)
                .setContentTitle(video.getProgramTitle())
                .setContentText(video.getEpisodeTitle())
                .setContentIntent(getContentIntent(video))
                .setOngoing(true)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0,1))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.addAction(getPlayPauseAction(video, isPlaying));
        notificationBuilder.addAction(getDisconnectAction());

        return notificationBuilder.build();
    }

    private NotificationCompat.Action getPlayPauseAction(Video video, boolean isPlaying) {
        int icon;

        int pauseIcon;
        // A live stream shows a stop icon instead of pause while playing, though its button sends
        // the same toggle broadcast.
        if(video.isLive())
            pauseIcon = R.drawable.ic_stop_white_48px;
        else
            pauseIcon = R.drawable.ic_pause_white_48px;

        if (isPlaying)
            icon = pauseIcon;
        else
            icon = R.drawable.ic_play_white_48px;

        Intent intent = new Intent(this, AudioIntentReceiver.class);
        intent.setAction(ACTION_TOGGLE_PLAYBACK);
        intent.setPackage(getPackageName());
        // Both button intents use request code 0, but their different actions keep the two
        // PendingIntents distinct.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        return new NotificationCompat.Action.Builder(icon,
                isPlaying ? "Pausa" : "Spela",
                pendingIntent).build();
    }

    protected NotificationCompat.Action getDisconnectAction() {
        int icon = R.drawable.ic_clear_white_48dp;
        Intent intent = new Intent(this, AudioIntentReceiver.class);
        intent.setAction(ACTION_STOP);
        intent.setPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        return new NotificationCompat.Action.Builder(icon,
                "Avsluta",
                pendingIntent).build();
    }

    private PendingIntent getContentIntent(Video video) {
        Intent resultIntent = new Intent(getApplicationContext(), activity);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The opened activity receives the program version id and a flag saying it was launched
        // from this notification.
        resultIntent.putExtra("ID", this.video.getProgramVersionId());
        resultIntent.putExtra("FROM_SERVICE", true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 1, so the ID follows the current video.
        return PendingIntent.getActivity(getApplicationContext(), 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void handle(VideoPlayerEvent event) {
        int type = event.getType();

        // Example: a PAUSED event while running rebuilds the notification with isPlaying false,
        // which gives the play icon and the label Spela.
        if(isRunning && (type == VideoPlayerEvent.Type.PAUSED || type == VideoPlayerEvent.Type.PLAYING))
            notificationManager.notify(NOTIFICATION_ID, buildNotification(video, type == VideoPlayerEvent.Type.PLAYING));
        // These events stop the service even if the notification was never posted.
        if(type == VideoPlayerEvent.Type.ENDED || type == VideoPlayerEvent.Type.STOPPED)
            stopService(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // Called on every notification build on O and later. The returned id is what ties the
        // builder to this channel.
        String channelId = "svt_play_notification_channel";
        String channelName = "SVT Play Notification Channel";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        // Importance is lowered to LOW before registration, so the HIGH passed to the constructor
        // is not what gets registered: the media notification shows without sound or heads-up.
        chan.setImportance(NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }
}
