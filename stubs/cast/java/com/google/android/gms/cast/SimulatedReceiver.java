// Stand-in for a Chromecast receiver (a device) behind the Cast framework (Play Services): plays the
// queue it is given on the main looper's clock. Like the real receiver it learns each video's length,
// titles and subtitle track from the video's id, here by asking the stand-in video API at the
// address in the system property videoapi.base.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

public class SimulatedReceiver {
    public interface Listener {
        void onStatusUpdated();

        void onPreloadStatusUpdated();
    }

    /** One request's answer: a refused request has success false and no error. */
    public interface Reply {
        void onReply(boolean success, MediaError error);
    }

    private static final int LOAD_FAILED = 905;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private final Listener listener;
    private MediaStatus status;
    private List<MediaQueueItem> queue = new ArrayList<>();
    private int index;
    private int repeatMode;
    private int nextItemId = 1;
    // Counts loads, so that a replaced or stopped load answers nothing.
    private int generation;

    public SimulatedReceiver(Listener listener) {
        this.listener = listener;
    }

    public MediaStatus getMediaStatus() {
        return status;
    }

    public MediaQueueItem getCurrentItem() {
        return status == null ? null : queue.get(index);
    }

    public MediaQueueItem getPreloadedItem() {
        for (MediaQueueItem item : queue) {
            if (item.itemId == status.preloadedItemId) {
                return item;
            }
        }
        return null;
    }

    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, Reply reply) {
        queue = new ArrayList<>(Arrays.asList(items));
        for (MediaQueueItem item : queue) {
            item.itemId = nextItemId++;
        }
        this.repeatMode = repeatMode;
        status = new MediaStatus();
        play(startIndex, reply);
    }

    public void queueNext(Reply reply) {
        int next = status == null ? -1 : nextIndex();
        if (next < 0) {
            reply.onReply(false, null);
        } else {
            play(next, reply);
        }
    }

    public void setActiveTrackIds(long[] trackIds, Reply reply) {
        if (status == null) {
            reply.onReply(false, null);
            return;
        }
        status.activeTrackIds = trackIds;
        listener.onStatusUpdated();
        reply.onReply(true, null);
    }

    public void togglePlayback() {
        if (status == null) {
            return;
        }
        if (status.playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            status.positionMs = status.getStreamPosition();
            status.playerState = MediaStatus.PLAYER_STATE_PAUSED;
        } else if (status.playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            status.playingSinceMs = SystemClock.uptimeMillis();
            status.playerState = MediaStatus.PLAYER_STATE_PLAYING;
        } else {
            return;
        }
        schedule();
        listener.onStatusUpdated();
    }

    /** The sender left: the receiver stops and answers nothing more. */
    public void stop() {
        generation++;
        handler.removeCallbacks(tick);
    }

    private int nextIndex() {
        if (index + 1 < queue.size()) {
            return index + 1;
        }
        return repeatMode == MediaStatus.REPEAT_MODE_REPEAT_ALL ? 0 : -1;
    }

    private void play(int newIndex, Reply reply) {
        final int loadGeneration = ++generation;
        handler.removeCallbacks(tick);
        index = newIndex;
        MediaQueueItem item = queue.get(newIndex);
        status.mediaInfo = item.getMedia();
        status.playerState = MediaStatus.PLAYER_STATE_BUFFERING;
        status.positionMs = item.startTime * 1000L;
        status.activeTrackIds = new long[0];
        if (status.preloadedItemId != 0) {
            status.preloadedItemId = 0;
            listener.onPreloadStatusUpdated();
        }
        listener.onStatusUpdated();
        lookUp(item.getMedia(), error -> {
            if (loadGeneration != generation) {
                return;
            }
            if (error != null) {
                status.playerState = MediaStatus.PLAYER_STATE_IDLE;
            } else {
                status.playerState = item.autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
                status.playingSinceMs = SystemClock.uptimeMillis();
                schedule();
            }
            listener.onStatusUpdated();
            if (reply != null) {
                reply.onReply(error == null, error);
            }
        });
    }

    /** The next item, if its preload time is set and it is not preloading yet. */
    private MediaQueueItem preloadCandidate() {
        int next = nextIndex();
        if (next < 0 || status.preloadedItemId != 0 || queue.get(next).preloadTime <= 0) {
            return null;
        }
        return queue.get(next);
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        long duration = status.mediaInfo.streamDuration;
        if (status.playerState != MediaStatus.PLAYER_STATE_PLAYING || duration < 0) {
            return;
        }
        long remaining = duration - status.getStreamPosition();
        MediaQueueItem next = preloadCandidate();
        long delay = next == null ? remaining : Math.min(remaining, remaining - next.preloadTime * 1000L);
        handler.postDelayed(tick, Math.max(0, delay));
    }

    private void tick() {
        long remaining = status.mediaInfo.streamDuration - status.getStreamPosition();
        if (remaining <= 0) {
            int next = nextIndex();
            if (next >= 0) {
                play(next, null);
            } else {
                status.positionMs = status.mediaInfo.streamDuration;
                status.playerState = MediaStatus.PLAYER_STATE_IDLE;
                listener.onStatusUpdated();
            }
            return;
        }
        MediaQueueItem next = preloadCandidate();
        if (next != null && remaining <= next.preloadTime * 1000L) {
            status.preloadedItemId = next.itemId;
            lookUp(next.getMedia(), error -> { });
            listener.onPreloadStatusUpdated();
            listener.onStatusUpdated();
        }
        schedule();
    }

    private interface Learned {
        void onLearned(MediaError error);
    }

    private void lookUp(MediaInfo media, Learned learned) {
        if (media.mediaTracks != null) {
            learned.onLearned(null);
            return;
        }
        String address = System.getProperty("videoapi.base", "https://api.norsazo.se/video/") + media.getContentId();
        // The lookup runs on its own thread, and its answer is posted back to the main looper. So
        // a load stays in buffering, and its reply waits, until that thread has finished and the
        // main looper has run.
        new Thread(() -> {
            JSONObject video = null;
            String failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        video = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                } else {
                    failure = "Video lookup answered HTTP " + connection.getResponseCode();
                }
                connection.disconnect();
            } catch (Exception e) {
                failure = "Video lookup failed: " + e;
            }
            final JSONObject found = video;
            final String reason = failure;
            handler.post(() -> {
                if (found != null) {
                    learn(media, found);
                    learned.onLearned(null);
                } else {
                    learned.onLearned(new MediaError(LOAD_FAILED, reason));
                }
            });
        }).start();
    }

    private static void learn(MediaInfo media, JSONObject video) {
        int seconds = video.optInt("contentDuration", -1);
        // A missing or non-positive contentDuration leaves the length at -1, unlike a real
        // receiver, which reads the length from the stream. With -1, schedule posts no tick, so
        // the item never ends or preloads the next one.
        media.streamDuration = seconds > 0 ? seconds * 1000L : -1;
        List<MediaTrack> tracks = new ArrayList<>();
        JSONArray subtitles = video.optJSONArray("subtitleReferences");
        if (subtitles != null && subtitles.length() > 0) {
            tracks.add(new MediaTrack(1, MediaTrack.TYPE_TEXT));
        }
        media.mediaTracks = tracks;
        if (media.getMetadata() != null) {
            media.getMetadata().putString(MediaMetadata.KEY_TITLE, video.optString("programTitle", null));
            media.getMetadata().putString(MediaMetadata.KEY_SUBTITLE, video.optString("episodeTitle", null));
        }
    }
}
