/*
 * Derives statistics events from player events and sends them to registered listeners. PLAYING
 * yields STARTED. POSITION_UPDATED yields COMPLETED past 90 percent of on-demand content and
 * HEART_BEAT on a wall-clock interval. playerStatsForVideo passes REPORT maps straight through.
 * The started and completed flags persist across videos and change only in handle, so COMPLETED
 * requires that STARTED was already sent for the current video.
 */
package se.norsazo.player.statistics;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.Video;

/**
 * Turns player events into STARTED and COMPLETED once per video, plus periodic HEART_BEAT events.
 * LOADED resets the once-only flags.
 */
public class VideoPlayerStatsEventsProvider implements VideoPlayerEventListener {

    private static final String TAG = VideoPlayerStatsEventsProvider.class.getSimpleName();

    /**
     * A copy-on-write set ignores duplicate listeners and lets listeners be added or removed while
     * notifyListeners iterates.
     */
    private final CopyOnWriteArraySet<VideoPlayerStatsEventListener> listeners = new CopyOnWriteArraySet<>();

    private boolean completedEventSent = false;
    private boolean startedEventSent = false;

    /**
     * Defaults to 30 seconds; the constructor argument replaces it, in milliseconds.
     */
    private int heartBeatIntervalMillis = 30000;
    /**
     * Starting at 0 makes the first position update always send a heartbeat.
     */
    private long lastHeartBeatSentTimestamp = 0;

    public VideoPlayerStatsEventsProvider() {
    }

    public VideoPlayerStatsEventsProvider(int heartBeatIntervalMillis) {
        this.heartBeatIntervalMillis = heartBeatIntervalMillis;
    }

    public void addListener(VideoPlayerStatsEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(VideoPlayerStatsEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Bypasses the flags and interval: every call sends one REPORT event immediately.
     */
    public void playerStatsForVideo(VideoSession session, HashMap<String,Long> longMetricsForPlayer, HashMap<String,String> stringMetricsForPlayer){
        notifyListeners(new VideoPlayerStatsEvent(VideoPlayerStatsEvent.Type.REPORT, session.getVideo(), longMetricsForPlayer, stringMetricsForPlayer, session.getSessionId()));
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void handle(VideoPlayerEvent event) {

        Video video = event.getVideo();
        String sessionId = event.getVideoSession().getSessionId();

        switch (event.getType()) {
            case VideoPlayerEvent.Type.PLAYING:
                if (!startedEventSent) {
                    startedEventSent = true;
                    notifyListeners(new VideoPlayerStatsEvent(VideoPlayerStatsEvent.Type.STARTED, video, event.getPositionInMillis(), sessionId));
                }
                break;
            case VideoPlayerEvent.Type.POSITION_UPDATED:

                // Completed
                if (!event.getVideo().isLive() && !event.getVideo().isSimulcast()) {
                    float contentDuration = video.getContentDuration();
                    long positionInMillis = event.getPositionInMillis();
                    // Integer division truncates, so 91999 ms counts as 91 seconds; zero or
                    // negative positions become 0 and skip the check.
                    long positionInSeconds = positionInMillis > 0 ? positionInMillis / 1000 : 0;

                    if (positionInSeconds > 0 && contentDuration > 0) {
                        float progressPercent = positionInSeconds / contentDuration;
                        // The ratio must exceed 0.9: with a 100 second duration, 91 s gives 0.91
                        // and fires, while 90 s gives 0.9 and does not.
                        if (progressPercent > 0.9 && !completedEventSent && this.startedEventSent) {
                            completedEventSent = true;
                            notifyListeners(new VideoPlayerStatsEvent(VideoPlayerStatsEvent.Type.COMPLETED, video, event.getPositionInMillis(), sessionId));
                        }
                    }
                }

                // Heartbeat
                long currentTimestamp = System.currentTimeMillis();
                // Checked on every position update, live content included, using wall-clock time.
                long heartBeatDiff = currentTimestamp - lastHeartBeatSentTimestamp;
                // The comparison is strictly greater: with the default, a gap of exactly 30000 ms
                // waits for the next update.
                if (heartBeatDiff > heartBeatIntervalMillis) {
                    lastHeartBeatSentTimestamp = currentTimestamp;
                    notifyListeners(new VideoPlayerStatsEvent(VideoPlayerStatsEvent.Type.HEART_BEAT, video, event.getPositionInMillis(), sessionId));
                }
                break;
            case VideoPlayerEvent.Type.LOADED:
                // The heartbeat timestamp is not reset here, so a new video's first heartbeat
                // still waits out the interval.
                completedEventSent = false;
                startedEventSent = false;
                break;
            default:
                break;
        }
    }

    private void notifyListeners(VideoPlayerStatsEvent event) {
        // Heartbeats are left out of the debug log; every event type goes to all listeners on the
        // caller's thread.
        if (event.getType() != VideoPlayerStatsEvent.Type.HEART_BEAT) {
            Log.d(TAG, "Fire " + event.toString());
        }
        for (VideoPlayerStatsEventListener listener : listeners) {
            listener.handle(event);
        }
    }
}
