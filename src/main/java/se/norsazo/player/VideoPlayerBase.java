/*
 * Shared front end for concrete players: the public load and preload calls resolve a video id
 * through a VideoRegistry and hand the found Video to the subclass's load(Video, boolean, long).
 * Events raised by subclasses pass through fireEvent, where a VideoPlayerStateMachine decides
 * whether each is delivered to the registered listeners or suppressed. Playback parameters are
 * held here, and subclasses learn of real changes through onPlaybackParametersChange.
 * currentVideoSession and mmsUiStatistics stay null until a lookup succeeds.
 */
package se.norsazo.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.CopyOnWriteArraySet;

import se.norsazo.player.event.VideoPlayerErrorEvent;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.event.VideoPlayerStateMachine;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.MmsUiStatistics;
import se.norsazo.player.model.Video;
import se.norsazo.player.registry.VideoRegistry;

public abstract class VideoPlayerBase implements VideoPlayer {

    private static final String TAG = "VideoPlayerBase";
    /**
     * Copy-on-write set: duplicates are ignored, iteration keeps insertion order, and fireEvent
     * iterates a snapshot, so a listener may add or remove listeners from inside handle without
     * disturbing the current dispatch.
     */
    private final CopyOnWriteArraySet<VideoPlayerEventListener> listeners;
    private final VideoRegistry videoRegistry;
    private final Context context;
    /**
     * Bound to the main looper, so subclasses can post work to the main thread through
     * getMainHandler.
     */
    private final Handler mainHandler;
    private PlaybackParameters mPlaybackParameters;
    private VideoSession currentVideoSession;
    private VideoPlayerStateMachine stateMachine;
    private MmsUiStatistics mmsUiStatistics;

    public VideoPlayerBase(Context context, VideoRegistry videoRegistry, PlaybackParameters playbackParameters) {
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
        this.videoRegistry = videoRegistry;
        this.listeners = new CopyOnWriteArraySet<>();
        this.mPlaybackParameters = playbackParameters;
        stateMachine = new VideoPlayerStateMachine();
    }

    /**
     * Only usable after a lookup has succeeded; before that currentVideoSession is null and this
     * call throws a NullPointerException.
     */
    @Deprecated
    protected Video getCurrentVideo() {
        return currentVideoSession.getVideo();
    }

    protected VideoSession getCurrentVideoSession() {
        return currentVideoSession;
    }

    public MmsUiStatistics getMmsUiStatistics() {
        return mmsUiStatistics;
    }

    protected Context getContext() {
        return context;
    }

    protected Handler getMainHandler() {
        return mainHandler;
    }

    public PlaybackParameters getPlaybackParameters() {
        return mPlaybackParameters;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        // The callback fires only on a real change: on the first set, or when the new value
        // differs by PlaybackParameters.equals, which compares all seven fields; passing an equal
        // instance does nothing.
        if (mPlaybackParameters == null || !playbackParameters.equals(mPlaybackParameters)) {
            mPlaybackParameters = playbackParameters;
            onPlaybackParametersChange(mPlaybackParameters);
        }
    }

    @Override
    public int getState() {
        return stateMachine.getState();
    }

    @Override
    public void addListener(VideoPlayerEventListener... listeners) {
        for (VideoPlayerEventListener l : listeners) {
            // Null entries in the varargs are skipped rather than stored.
            if (l != null)
                this.listeners.add(l);
        }
    }

    @Override
    public void removeListener(VideoPlayerEventListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void load(String videoId) {
        // Plain load never autoplays and starts at position 0; all four public load variants end
        // in loadInternal.
        loadInternal(videoId, false, 0, null);
    }

    @Override
    public void load(String videoId, MmsUiStatistics statistics) {
        loadInternal(videoId, false, 0, statistics);
    }

    @Override
    public void loadAndPlay(String videoId, long startPositionInMillis) {
        loadInternal(videoId, true, startPositionInMillis, null);
    }

    @Override
    public void loadAndPlay(String videoId, long startPositionInMillis, MmsUiStatistics statistics) {
        loadInternal(videoId, true, startPositionInMillis, statistics);
    }

    @Override
    public void preload(String... videoIds) {
        for (final String videoId : videoIds) {
            // Resolves to the private single-id preload(String), which is more specific than this
            // varargs method, so this is not recursion.
            preload(videoId);
        }
    }

    protected void fireEvent(VideoPlayerEvent event) {
        // The state machine both checks and advances the state; only events it accepts reach
        // listeners, which are called synchronously on the calling thread in insertion order.
        if (this.stateMachine.updateState(event)) {
            // Position updates are frequent and not logged
            if (event.getType() != VideoPlayerEvent.Type.POSITION_UPDATED) {
                Log.d(TAG, "Fire " + event.toString());
            }
            for (VideoPlayerEventListener l : listeners) {
                l.handle(event);
            }
        } else {
            // Rejected events are only logged, together with the current state name.
            Log.d(TAG, "Suppressed " + event.toString() + " state:"
                    + VideoPlayerState.toString(getState()));
        }
    }

    protected abstract void onPlaybackParametersChange(PlaybackParameters params);

    /**
     * Called before load is called
     */
    protected abstract void onBeforeVideoLookup(String videoId);

    protected abstract void load(Video video, boolean autoPlay, long startPositionInMillis);

    private void loadInternal(String videoId, final boolean shouldBePlayed,
                              final long startPositionInMillis, final MmsUiStatistics statistics) {
        // The hook runs before the registry check, so it is called even when loading then fails
        // with IllegalStateException.
        onBeforeVideoLookup(videoId);
        if (videoRegistry == null) {
            throw new IllegalStateException("Cannot load video, videoRegistry is missing!");
        }
        // One id per load call, shared by the placeholder LOADING session, the real session and
        // any error event, so listeners can tie them together.
        final String sessionId = String.valueOf(System.currentTimeMillis());
        // LOADING is fired before the lookup starts, with a Video built from the id alone because
        // the real one is not known yet.
        fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.LOADING,
                new VideoSession(createVideoFromId(videoId), sessionId),
                0L));
        videoRegistry.lookup(videoId, new VideoRegistry.Result() {
            @Override
            public void onResult(Video video) {
                // The session and statistics are replaced only on success, so a failed lookup
                // leaves the previous session in place.
                currentVideoSession = new VideoSession(video, sessionId);
                mmsUiStatistics = statistics;
                load(video, shouldBePlayed, startPositionInMillis);
            }

            @Override
            public void onError(VideoRegistry.VideoLookupException e) {
                // On failure no subclass load happens; listeners get an error event with a
                // placeholder session and the lookup exception, and it still passes through the
                // state machine.
                fireEvent(new VideoPlayerErrorEvent(new VideoSession(createVideoFromId(videoId), sessionId),
                        0L,
                        1, e));
            }
        });
    }

    private void preload(final String videoId) {
        if (videoRegistry == null) {
            throw new IllegalStateException("Cannot load video, videoRegistry is missing!");
        }
        // The looked-up Video is not kept here; the callbacks only log the outcome.
        videoRegistry.lookup(videoId, new VideoRegistry.Result() {
            @Override
            public void onResult(Video video) {
                Log.d(TAG,"Preloaded video:" + videoId);
            }

            @Override
            public void onError(VideoRegistry.VideoLookupException e) {
                Log.e(TAG,"Failed to preload video:" + videoId,e);
            }
        });
    }

    private Video createVideoFromId(String videoId) {
        return new Video(videoId);
    }
}
