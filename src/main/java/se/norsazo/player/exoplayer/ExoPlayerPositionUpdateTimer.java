/*
 * Polls the ExoVideoPlayer for position and duration on a java.util.Timer thread while a video is
 * loaded. Each change is reported by firing a position-updated event through the player. The
 * instance registers itself as a player listener. LOADED events start the polling and STOPPED,
 * ENDED or ERROR events stop it. The last polled position is kept so getPositionInMillis can fall
 * back to it.
 */
package se.norsazo.player.exoplayer;

import android.util.Log;

import com.google.android.exoplayer2.C;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent;

public class ExoPlayerPositionUpdateTimer implements VideoPlayerEventListener {

    /**
     * The first poll comes INITIAL_DELAY_IN_MILLIS after start, then one every 300 ms.
     */
    public static final int INTERVAL_IN_MILLIS = 300;
    private static final long INITIAL_DELAY_IN_MILLIS = 300;
    private static final String TAG = "PositionUpdateTimer";

    private Timer timer;
    /**
     * Atomics because the Timer thread writes these values while getPositionInMillis may read them
     * from another thread.
     */
    private AtomicLong currentPositionInMillis = new AtomicLong(0);
    private AtomicLong currentDurationInMillis = new AtomicLong(0);
    private ExoVideoPlayer videoPlayer;

    static ExoPlayerPositionUpdateTimer newInstance(ExoVideoPlayer videoPlayer) {

        ExoPlayerPositionUpdateTimer timer = new ExoPlayerPositionUpdateTimer();
        timer.videoPlayer = videoPlayer;
        videoPlayer.addListener(timer);

        return timer;
    }

    /**
     * Prefers the player's live position. If that is zero or negative, returns the last polled
     * value, and 0 when nothing has been polled since start or stop.
     */
    public long getPositionInMillis() {
        long videoPlayerPositionInMillis = videoPlayer.getPositionInMillis();
        if (videoPlayerPositionInMillis > 0) return videoPlayerPositionInMillis;
        return currentPositionInMillis.get() > 0 ? currentPositionInMillis.get() : 0;
    }

    @Override
    public void handle(VideoPlayerEvent event) {
        switch (event.getType()) {
            // LOADED starts polling and STOPPED, ENDED and ERROR stop it. All other types are
            // ignored.
            case VideoPlayerEvent.Type.LOADED:
                start(event.getVideoSession());
                break;
            case VideoPlayerEvent.Type.STOPPED:
            case VideoPlayerEvent.Type.ENDED:
            case VideoPlayerEvent.Type.ERROR:
                stop();
                break;
        }
    }

    /**
     * Cancels any previous timer first, so a second LOADED leaves only one polling task running.
     * The cached values are cleared for the new session.
     */
    private void start(VideoSession videoSession) {

        Log.d(TAG, "Starting position update timer");

        stop();

        currentPositionInMillis.set(0);
        currentDurationInMillis.set(0);

        // A single event object per session is updated in place and re-fired on every change.
        final VideoPlayerPositionUpdatedEvent timerUpdatedEvent = new VideoPlayerPositionUpdatedEvent(
                videoSession);

        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            public void run() {

                long positionInMillis = videoPlayer.getPositionInMillis();
                long durationInMillis = getDurationInMillis();

                // Nothing is fired until the player reports a positive position.
                // getDurationInMillis never returns below 0, so the duration test does not filter.
                if (positionInMillis > 0 && durationInMillis > -1) {
                    // Skips the event when neither value moved since the last tick. For example,
                    // while paused at 12000 ms, no further events fire.
                    if (currentPositionInMillis.get() == positionInMillis &&
                            currentDurationInMillis.get() == durationInMillis) {
                        return;
                    }
                    currentPositionInMillis.set(positionInMillis);
                    currentDurationInMillis.set(durationInMillis);

                    timerUpdatedEvent.update(positionInMillis, durationInMillis);

                    videoPlayer.fireVideoPlayerPositionUpdatedEvent(timerUpdatedEvent);
                }
            }
        };
        timer.schedule(timerTask, INITIAL_DELAY_IN_MILLIS, INTERVAL_IN_MILLIS);
    }

    /**
     * Maps C.TIME_UNSET and any value below 1 to 0, so live or not-yet-known durations are
     * reported as 0.
     */
    private long getDurationInMillis() {
        long durationInMillis = videoPlayer.getDuration();
        return durationInMillis != C.TIME_UNSET && durationInMillis >= 1 ? durationInMillis : 0;

    }

    /**
     * Clears the cached position so getPositionInMillis stops falling back to the old session. The
     * cached duration stays until the next start.
     */
    private void stop() {

        Log.d(TAG, "Stopping position update timer");

        if (timer != null) {
            timer.cancel();
            currentPositionInMillis.set(0);
            timer = null;
        }
    }
}
