// Stand-in for the Cast framework (Play Services): the app's handle on the simulated receiver's
// media; callbacks and progress listeners run on the main thread.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.SimulatedReceiver;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaClient {
    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    /**
     * Only status and preload changes are reported here; the Play Services callback also has
     * metadata, queue and other hooks, none of which exist in this stub.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }
    }

    public interface MediaChannelResult extends Result {
        MediaError getMediaError();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final Map<ProgressListener, Runnable> progressReports = new HashMap<>();
    private final SimulatedReceiver receiver = new SimulatedReceiver(new SimulatedReceiver.Listener() {
        @Override
        public void onStatusUpdated() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onStatusUpdated();
            }
        }

        @Override
        public void onPreloadStatusUpdated() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onPreloadStatusUpdated();
            }
        }
    });

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        removeProgressListener(listener);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                if (hasMediaSession()) {
                    listener.onProgressUpdated(getMediaStatus().getStreamPosition(), Math.max(0, getMediaInfo().getStreamDuration()));
                }
                handler.postDelayed(this, periodMs);
            }
        };
        progressReports.put(listener, report);
        handler.postDelayed(report, periodMs);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable report = progressReports.remove(listener);
        if (report != null) {
            handler.removeCallbacks(report);
        }
    }

    /** customData is for the receiver app's own use; the simulated receiver has none. */
    public PendingResult<MediaChannelResult> queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        PendingResult<MediaChannelResult> result = new PendingResult<>();
        receiver.queueLoad(items, startIndex, repeatMode, replyTo(result));
        return result;
    }

    /**
     * customData is dropped here, while Play Services sends it to the receiver.
     */
    public PendingResult<MediaChannelResult> queueNext(JSONObject customData) {
        PendingResult<MediaChannelResult> result = new PendingResult<>();
        receiver.queueNext(replyTo(result));
        return result;
    }

    public PendingResult<MediaChannelResult> setActiveMediaTracks(long[] trackIds) {
        PendingResult<MediaChannelResult> result = new PendingResult<>();
        receiver.setActiveTrackIds(trackIds, replyTo(result));
        return result;
    }

    public void togglePlayback() {
        receiver.togglePlayback();
    }

    /** Ends the receiver's playback when the session ends. */
    public void stop() {
        receiver.stop();
        // Unlike Play Services, stopping also drops every progress listener, so a listener has to
        // be added again for the next session.
        for (Runnable report : progressReports.values()) {
            handler.removeCallbacks(report);
        }
        progressReports.clear();
    }

    public MediaStatus getMediaStatus() {
        return receiver.getMediaStatus();
    }

    public MediaInfo getMediaInfo() {
        MediaStatus status = getMediaStatus();
        return status == null ? null : status.getMediaInfo();
    }

    public MediaQueueItem getCurrentItem() {
        return receiver.getCurrentItem();
    }

    public MediaQueueItem getPreloadedItem() {
        return getMediaStatus() == null ? null : receiver.getPreloadedItem();
    }

    /** 0 (unknown) before anything was loaded. */
    public int getPlayerState() {
        MediaStatus status = getMediaStatus();
        return status == null ? 0 : status.getPlayerState();
    }

    public boolean hasMediaSession() {
        return getPlayerState() != 0 && getPlayerState() != MediaStatus.PLAYER_STATE_IDLE;
    }

    private static SimulatedReceiver.Reply replyTo(PendingResult<MediaChannelResult> result) {
        return (success, error) -> result.setResult(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return new Status(success ? Status.SUCCESS : Status.FAILED);
            }

            @Override
            public MediaError getMediaError() {
                return error;
            }
        });
    }
}
