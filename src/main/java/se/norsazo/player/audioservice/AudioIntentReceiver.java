/*
 * Turns the notification's toggle and stop broadcasts into calls on the shared player. A toggle
 * pauses a playing player or plays a paused one, and a stop releases it.
 */
package se.norsazo.player.audioservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.exoplayer.ExoVideoPlayer;
import se.norsazo.player.exoplayer.PlayerInstanceKeeper;

public class AudioIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "AudioIntentReceiver";
    /**
     * Fetched once, when the receiver is constructed. If no player is held at that moment, this
     * stays null and the receiver ignores every broadcast it gets.
     */
    private final ExoVideoPlayer videoPlayer = PlayerInstanceKeeper.getInstance().getPlayer();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && videoPlayer != null) {
                if (action.equals(AudioOnlyNotificationService.ACTION_TOGGLE_PLAYBACK)) {
                    // Any state other than playing or paused leaves the tap without effect.
                    int playerState = videoPlayer.getState();
                    if (playerState == VideoPlayerState.PLAYING)
                        videoPlayer.pause();
                    else if (playerState == VideoPlayerState.PAUSED)
                        videoPlayer.play();
                } else if (action.equals(AudioOnlyNotificationService.ACTION_STOP))
                    videoPlayer.release();
        }
    }

}
