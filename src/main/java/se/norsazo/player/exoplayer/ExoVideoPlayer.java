/*
 * Plays videos through ExoPlayer behind the VideoPlayerBase API, turning ExoPlayer callbacks into
 * VideoPlayerEvents. load posts its work to the main handler, creates the player on first use
 * (track selector, bandwidth meter, analytics collector, three renderers, all bound to the main
 * looper), and asks MediaSourceBuilder for a media source that is prepared when its callback comes
 * back. onPlayerStateChanged, onPlayerError, onTracksChanged and onCues then drive events, track
 * selection and cue delivery. Fields are shared across these paths: mRenderers is addressed by the
 * index constants, mSurfaceHolder holds a surface until a player exists, and mIsSeeking links seek
 * to a surface-triggered re-prepare. Lifecycle pause and resume switch playback to audio-only and
 * start or stop a notification service.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.norsazo.player.PlaybackParameters;
import se.norsazo.player.PlaybackParametersBuilder;
import se.norsazo.player.VideoPlayerBase;
import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.audioservice.AudioOnlyNotificationService;
import se.norsazo.player.event.VideoPlayerAudioStatusEvent;
import se.norsazo.player.event.VideoPlayerErrorEvent;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerLoadedEvent;
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent;
import se.norsazo.player.event.VideoPlayerSpokenCaptionsEvent;
import se.norsazo.player.event.VideoPlayerSubtitleStatusEvent;
import se.norsazo.player.model.SubtitleItem;
import se.norsazo.player.model.Video;
import se.norsazo.player.registry.VideoRegistry;

/**
 * Implementing Player.EventListener and TextOutput lets one object receive the player's state,
 * error and track callbacks and the cues from its own TextRenderer.
 */
public class ExoVideoPlayer extends VideoPlayerBase implements Player.EventListener, TextOutput {

    public static final String TAG = "ExoVideoPlayer";

    /**
     * These indexes must match the order of the array built in createRenderers (video, audio,
     * text); surface messages use the video index and parseSubtitles reads the text index.
     */
    private static final int VIDEO_RENDERER_INDEX = 0;
    private static final int AUDIO_RENDERER_INDEX = 1;
    private static final int TEXT_RENDERER_INDEX = 2;

    /**
     * Null before the first load and again after release; play, pause, stop and seek return early
     * while it is null.
     */
    private ExoPlayer mPlayer;
    /**
     * Created together with each player and kept so surface messages can target the video renderer
     * instance.
     */
    private Renderer[] mRenderers;

    /**
     * Non-null only while no player exists; createExoPlayer attaches it once the player is built.
     */
    private SurfaceHolder mSurfaceHolder;
    private DefaultTrackSelector mTrackSelector;
    private AnalyticsCollector mAnalyticsCollector;
    /**
     * Set only when onLifecyclePause switched to audio-only, so onLifecycleResume undoes exactly
     * that switch and nothing else.
     */
    private boolean mReturningFromBackground = false;
    /**
     * Controls the dropped-frame threshold, whether the collector listens to the player and
     * bandwidth meter, and the EventLogger fallback.
     */
    private boolean mDetailedPlayerAnalytics;
    private TrackSelectorHelper mTrackSelectorHelper;

    private ExoPlayerPositionUpdateTimer mPositionUpdateTimer;
    /**
     * Outlives each player: createExoPlayer re-adds every stored listener to the new collector.
     * Being a set, adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<AnalyticsListener> mAnalyticsListeners;
    /**
     * Picked out of mAnalyticsListeners in createExoPlayer; when several match, the last one in
     * iteration order is kept.
     */
    private se.norsazo.player.analytics.AnalyticsCollector mPlayerAnalytics;
    private CueListener mCueListener;

    /**
     * Set by seek and cleared by any state callback while the base state is PLAYING; read when a
     * surface change re-prepares the media.
     */
    private boolean mIsSeeking;

    /**
     * Passed to every MediaSourceBuilder; release shuts it down and createExoPlayer makes a new
     * one if needed.
     */
    private ExecutorService executor;

    /**
     * Starts with default playback parameters; no ExoPlayer is built here, only on the first load.
     */
    public ExoVideoPlayer(Context context, VideoRegistry videoRegistry, boolean detailedPlayerAnalytics) {
        super(context, videoRegistry, new PlaybackParametersBuilder().build());


        mDetailedPlayerAnalytics = detailedPlayerAnalytics;
        mTrackSelectorHelper = new TrackSelectorHelper();
        mPositionUpdateTimer = ExoPlayerPositionUpdateTimer.newInstance(this);
        mAnalyticsListeners = new CopyOnWriteArraySet<>();
        this.executor = Executors.newFixedThreadPool(20);
    }

    private Renderer[] createRenderers() {
        // With 1 the renderer reports dropped frames as soon as one is dropped; with -1 that count
        // threshold is never reached.
        final int maxDroppedFramesToNotify = mDetailedPlayerAnalytics ? 1 : -1;
        // Events go to mAnalyticsCollector on the main handler, so the collector must exist before
        // this runs, which createExoPlayer ensures by building it first.
        MediaCodecVideoRenderer videoRenderer = new MediaCodecVideoRenderer(
                getContext(),
                MediaCodecSelector.DEFAULT,
                1,
                getMainHandler(),
                this.mAnalyticsCollector,
                maxDroppedFramesToNotify) {

            // Adds one decoder name, compared case-insensitively, to those needing the output
            // surface workaround; every other name defers to the library's own list.
            @Override
            protected boolean codecNeedsSetOutputSurfaceWorkaround(String name) {
                // This decoder also needs the output surface workaround
                if ("OMX.amlogic.avc.decoder.awesome".equalsIgnoreCase(name)) {
                    return true;
                }
                return super.codecNeedsSetOutputSurfaceWorkaround(name);
            }

        };
        MediaCodecAudioRenderer audioRenderer = new MediaCodecAudioRenderer(
                getContext(),
                MediaCodecSelector.DEFAULT, getMainHandler(), this.mAnalyticsCollector);
        // Cues are delivered to this object's onCues on the main looper.
        TextRenderer textRenderer = new TextRenderer(this, getMainHandler().getLooper());
        // The order here defines the index constants at the top of the class.
        return new Renderer[]{videoRenderer, audioRenderer, textRenderer};
    }

    /**
     * A simulcast is moved to its default position before resuming, so it does not continue from
     * where it was paused.
     */
    @Override
    public void play() {
        if (mPlayer == null) {
            return;
        }

        final VideoSession videoSession = getCurrentVideoSession();
        if (videoSession != null && videoSession.getVideo().isSimulcast()) {
            mPlayer.seekToDefaultPosition();
        }

        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setPlayWhenReady(false);
    }

    /**
     * STOPPED is fired here directly with the timer position, besides whatever the state callback
     * fires.
     */
    @Override
    public void stop() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.stop();
        fireEvent(new VideoPlayerEvent(
                        VideoPlayerEvent.Type.STOPPED,
                        getCurrentVideoSession(),
                        mPositionUpdateTimer.getPositionInMillis()
                )
        );
    }

    /**
     * The executor is shut down even when no player exists; a later load creates a fresh player
     * and createExoPlayer replaces the executor.
     */
    @Override
    public void release() {
        executor.shutdownNow();
        if (mPlayer != null) {
            // stop fires STOPPED for the current session before the player is released.
            stop();
            mPlayer.release();
            mPlayer = null;
            mAnalyticsCollector = null;
        }
    }

    /**
     * Reads the player directly rather than the position timer; a null player lands in the catch
     * and yields 0.
     */
    @Override
    public long getPositionInMillis() {
        long position = 0;
        try {
            position = mPlayer.getCurrentPosition();
        }
        catch (Throwable t) {
            // no player or position available, report 0
        }
        return position;
    }

    /**
     * Content duration is multiplied by 1000 to compare in milliseconds: with 600 it is 600000, so
     * a seek to 650000 goes to 600000 and a seek to 300000 goes to 300000.
     */
    @Override
    public void seek(long positionInMillis) {
        if (mPlayer == null) {
            return;
        }

        final Video video = getCurrentVideoSession().getVideo();
        boolean shouldSeekToDefaultPosition;
        final long durationInMillis = video.getContentDuration() * 1000;

        shouldSeekToDefaultPosition = video.isSimulcast() || positionInMillis > durationInMillis;

        // For live video only the player's own duration decides, replacing the simulcast and
        // content-duration rule; a live position within that duration is sought to directly.
        if (video.isLive()) {
            shouldSeekToDefaultPosition = positionInMillis > mPlayer.getDuration();
        }

        // Set before seeking so that a surface-triggered re-prepare does not overwrite the pending
        // target with the timer position. Any player state callback while playing clears it.
        mIsSeeking = true;

        if (shouldSeekToDefaultPosition) {
            if (video.isSimulcast() || video.isLive()) {
                mPlayer.seekToDefaultPosition();
            }
            else {
                // Past the end of non-live, non-simulcast content the seek is clamped to the
                // content duration.
                mPlayer.seekTo(durationInMillis);
            }
        }
        else {
            mPlayer.seekTo(positionInMillis);
        }

        // A seek always resumes playback, even from pause.
        mPlayer.setPlayWhenReady(true);
    }

    /**
     * Reports STOPPED for the previous session before a new video is looked up.
     */
    @Override
    protected void onBeforeVideoLookup(final String videoId) {
        final VideoSession videoSession = getCurrentVideoSession();
        if (videoSession != null) {
            fireEvent(new VideoPlayerEvent(
                    VideoPlayerEvent.Type.STOPPED,
                    videoSession,
                    mPositionUpdateTimer.getPositionInMillis()));
        }
    }

    /**
     * All work runs on the main handler because the player is built on the main looper. Startup is
     * two-phase: the media source arrives asynchronously and is prepared in its callback, while a
     * one-shot listener applies the start position on the first READY.
     */
    @Override
    protected void load(final Video video, final boolean autoPlay, final long startPositionInMillis) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    createExoPlayer();
                }
                MediaSourceBuilder mediaBuilder = new MediaSourceBuilder(getContext(), mAnalyticsCollector, executor, getMainHandler());
                MediaSourceBuilder.Callback callback = new MediaSourceBuilder.Callback() {
                    @Override
                    public void onResult(MediaSource mediaSource, Uri mediaSourceUri) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mPlayer == null) {
                                    return;
                                }
                                if (mPlayerAnalytics != null) {
                                    mPlayerAnalytics.preparing(mediaSourceUri, startPositionInMillis);
                                }
                                // Both resets are true so the previous item's position and state
                                // are discarded for the new video.
                                mPlayer.prepare(mediaSource, true, true);
                                mPlayer.setPlayWhenReady(autoPlay);
                            }
                        });
                    }
                };
                mediaBuilder.buildFor(video, ExoVideoPlayer.this, callback);
                // seek to the start position the first time the player becomes ready
                mPlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        if (playbackState == ExoPlayer.STATE_READY) {
                            // Live and simulcast videos ignore startPositionInMillis and start at
                            // their default position.
                            if (video.isLive() || video.isSimulcast()) {
                                mPlayer.seekToDefaultPosition();
                            } else {
                                mPlayer.seekTo(startPositionInMillis);
                            }
                            // Removing itself after the first READY keeps later READY transitions,
                            // such as after buffering or a pause, from jumping back to the start
                            // position.
                            mPlayer.removeListener(this);
                        }
                    }
                });
            }
        });
    }

    /**
     * Steps must run in this order: the collector before the renderers that reference it, and the
     * player before setPlayer and the listener wiring.
     */
    private void createExoPlayer() {
        // release shuts the pool down, so a player built after release needs a new one for
        // MediaSourceBuilder.
        if (executor.isShutdown()) {
            this.executor = Executors.newFixedThreadPool(20);
        }

        // 1. Create track selector (customizable)
        mTrackSelector = mTrackSelectorHelper.createTrackSelector(getPlaybackParameters());

        // The bandwidth meter expects bits per second, so the parameter is scaled by 1000; for
        // example 2000 becomes 2000000.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).setInitialBitrateEstimate(getPlaybackParameters().getMaxInitialBandwidth() * 1000).build();

        // 2. Create analytics collector.
        this.mAnalyticsCollector = new AnalyticsCollector(Clock.DEFAULT);

        // 2b. Create renderers manually
        mRenderers = createRenderers();

        // 3. Create the player
        mPlayer = new ExoPlayer.Builder(getContext(), mRenderers).setTrackSelector(mTrackSelector).setLoadControl(new DefaultLoadControl.Builder().createDefaultLoadControl()).setBandwidthMeter(bandwidthMeter).setLooper(getMainHandler().getLooper()).build();
        // Registers this object for the state, error and track callbacks handled below.
        mPlayer.addListener(this);
        mAnalyticsCollector.setPlayer(mPlayer, getMainHandler().getLooper());

        if (mDetailedPlayerAnalytics) {
            mPlayer.addListener(this.mAnalyticsCollector);
            // Only with detailed analytics does the collector see player and bandwidth events
            // itself.
            bandwidthMeter.addEventListener(getMainHandler(), this.mAnalyticsCollector);
        }

        // 4. Look for plugged in player analytics and add additional listeners
        mPlayerAnalytics = null;
        // Every stored listener is attached to the new collector, and each one of the plugged-in
        // analytics type also gets the new track selector.
        for (AnalyticsListener listener : mAnalyticsListeners) {
            if (listener instanceof se.norsazo.player.analytics.AnalyticsCollector) {
                mPlayerAnalytics = (se.norsazo.player.analytics.AnalyticsCollector) listener;
                mPlayerAnalytics.setTrackSelector(mTrackSelector);
            }
            this.mAnalyticsCollector.addListener(listener);
        }

        // 5. If no player analytics is plugged then just add a demo/debug listener if detailed analytics
        // is requested in the player configuration.
        if (mPlayerAnalytics == null && mDetailedPlayerAnalytics) {
            EventLogger eventLogger = new EventLogger(mTrackSelector, TAG);
            this.mAnalyticsCollector.addListener(eventLogger);
        }

        // 6. Attach a surface remembered before the player existed
        if (mSurfaceHolder != null) {
            // Passing false only attaches it: load, the only caller, builds and prepares the media
            // source itself.
            setSurface(mSurfaceHolder, false);
        }

    }

    /**
     * Audio continues in the background only when the player is READY and the parameters allow it;
     * otherwise playback is just paused. The status event reports whether it was playing, the
     * singleton keeper gets this player, its video and the context class for the notification
     * service, and the parameters are switched to audio-only before the service is started.
     */
    public void onLifecyclePause() {
        PlaybackParameters playbackParameters = getPlaybackParameters();
        if (isPlayerActive() && playbackParameters.isAudioInBackground()) {
            mReturningFromBackground = true;

            fireAudioOnlyStatusEvent(true, getState() == VideoPlayerState.PLAYING);

            // Setup singleton, and start AudioOnlyNotificationService
            PlayerInstanceKeeper.getInstance().setVideoPlayer(this);
            PlayerInstanceKeeper.getInstance().setVideo(getCurrentVideoSession().getVideo());
            PlayerInstanceKeeper.getInstance().setActivity(getContext().getClass());

            PlaybackParameters newPlaybackParameters = new PlaybackParametersBuilder().buildUpon(playbackParameters)
                    .audioOnly(true)
                    .build();
            setPlaybackParameters(newPlaybackParameters);

            Intent playIntent = new Intent(getContext(), AudioOnlyNotificationService.class);
            playIntent.setAction(AudioOnlyNotificationService.ACTION_RESUME_AUDIO);
            getContext().startService(playIntent);

        } else {
            pause();
        }
    }

    /**
     * Does nothing unless the last pause switched to audio-only; it restores video, fires the
     * status event and stops the service, but does not change playWhenReady.
     */
    public void onLifecycleResume() {
        PlaybackParameters playbackParameters = getPlaybackParameters();

        if (playbackParameters.isAudioInBackground() && mReturningFromBackground) {
            mReturningFromBackground = false;

            fireAudioOnlyStatusEvent(false, getState() == VideoPlayerState.PLAYING);

            PlaybackParameters newPlaybackParameters = new PlaybackParametersBuilder().buildUpon(playbackParameters)
                    .audioOnly(false)
                    .build();
            setPlaybackParameters(newPlaybackParameters);

            // Stop AudioOnlyNotificationService
            Intent stopIntent = new Intent(getContext(), AudioOnlyNotificationService.class);
            stopIntent.setAction(AudioOnlyNotificationService.ACTION_LEAVE);
            getContext().stopService(stopIntent);
        }
    }

    // ExoPlayer.EventListener

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("ExoPlayer", "Fire playWhenReady=" + playWhenReady + " playbackState=" + playbackStateToString(playbackState));

        final int state = getState();
        final VideoSession videoSession = getCurrentVideoSession();

        if (state == VideoPlayerState.LOADING) {
            if (playbackState == ExoPlayer.STATE_READY) {
                // While loading, the loaded event fires on READY even when paused; caption,
                // subtitle and playing events follow only if playback is requested.
                fireEvent(new VideoPlayerLoadedEvent(getCurrentVideoSession(), 0, mPlayer.getCurrentManifest(), getMmsUiStatistics()));
                if (playWhenReady) {
                    fireEvent(new VideoPlayerSpokenCaptionsEvent(VideoPlayerEvent.Type.SPOKEN_CAPTIONS_STATUS, videoSession, hasSpokenCaptions()));
                    fireEvent(new VideoPlayerSubtitleStatusEvent(VideoPlayerEvent.Type.SUBTITLES_STATUS, videoSession, parseSubtitles(mTrackSelector.getCurrentMappedTrackInfo())));
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.PLAYING, videoSession, mPositionUpdateTimer.getPositionInMillis()));

                }

            }
        } else if (state == VideoPlayerState.LOADED) {
            // After a load with autoPlay false, a later play() arrives here: READY then fires the
            // caption and subtitle status and PLAYING.
            if (playWhenReady) {
                if (playbackState == ExoPlayer.STATE_READY) {
                    fireEvent(new VideoPlayerSpokenCaptionsEvent(VideoPlayerEvent.Type.SPOKEN_CAPTIONS_STATUS, videoSession, hasSpokenCaptions()));
                    fireEvent(new VideoPlayerSubtitleStatusEvent(VideoPlayerEvent.Type.SUBTITLES_STATUS, videoSession, parseSubtitles(mTrackSelector.getCurrentMappedTrackInfo())));
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.PLAYING, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.BUFFERING, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                }
            }
        } else if (state == VideoPlayerState.PLAYING) {
            // Cleared on every callback in this state, whether or not an event follows, which ends
            // the window protected by seek.
            mIsSeeking = false;
            if (playWhenReady) { // expecting to be playing
                if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.BUFFERING, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                } else if (playbackState == ExoPlayer.STATE_ENDED) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.ENDED, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                }
            } else { // paused or stopped
                // From PLAYING, pausing gives READY and fires PAUSED, while stopping gives IDLE
                // and fires STOPPED.
                if (playbackState == ExoPlayer.STATE_READY) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.PAUSED, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                } else if (playbackState == ExoPlayer.STATE_IDLE) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.STOPPED, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                }
            }
        } else if (state == VideoPlayerState.BUFFERING) {
            if (playWhenReady) { // expecting to be playing
                if (playbackState == ExoPlayer.STATE_READY) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.PLAYING, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                }
            } else { // paused or stopped
                // Buffering that finishes while paused is reported as PAUSED rather than PLAYING.
                if (playbackState == ExoPlayer.STATE_READY) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.PAUSED, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                } else if (playbackState == ExoPlayer.STATE_IDLE) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.STOPPED, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                }
            }
        } else if (state == VideoPlayerState.PAUSED) {
            if (playWhenReady) { // expecting to be playing
                if (playbackState == ExoPlayer.STATE_READY) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.PLAYING, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.BUFFERING, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                }
            } else { // paused or stopped
                // While already paused, a READY callback fires nothing; only IDLE reports STOPPED.
                if (playbackState == ExoPlayer.STATE_IDLE) {
                    fireEvent(new VideoPlayerEvent(VideoPlayerEvent.Type.STOPPED, videoSession, mPositionUpdateTimer.getPositionInMillis()));
                }
            }
        }
    }

    /**
     * Used only to make the debug log readable; unknown values print as UNKNOWN.
     */
    private String playbackStateToString(int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                return "READY";
            case ExoPlayer.STATE_BUFFERING:
                return "BUFFERING";
            case ExoPlayer.STATE_ENDED:
                return "ENDED";
            case ExoPlayer.STATE_IDLE:
                return "IDLE";
        }
        return "UNKNOWN";
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The message "video_lookup" (ExoPlayer 2.14 prefixes it: "Remote error: video_lookup")
        // marks lookup failures, which are reported at position 0 with the lookup exception
        // instead of the playback error.
        if (error.getMessage() != null && error.getMessage().endsWith("video_lookup")) {
            fireEvent(new VideoPlayerErrorEvent(getCurrentVideoSession(), 0, 1, new VideoRegistry.VideoLookupException(getCurrentVideoSession().getVideo())));
        } else {
            // Other errors carry the timer position and the original playback exception.
            fireEvent(new VideoPlayerErrorEvent(getCurrentVideoSession(), mPositionUpdateTimer.getPositionInMillis(), 2, error));
        }
    }

    // Track selection

    private List<SubtitleItem> parseSubtitles(MappingTrackSelector.MappedTrackInfo trackInfo) {
        // Reads the track groups of the fixed text renderer and checks only the first format of
        // each group. The group index is kept in each item: groups [VTT "sv", another text type,
        // TTML "en"] give items at indexes 0 and 2.
        List<SubtitleItem> subtitles = new ArrayList<>();
        final TrackGroupArray trackGroups = trackInfo.getTrackGroups(TEXT_RENDERER_INDEX);
        for (int i = 0; i < trackGroups.length; i++) {
            TrackGroup trackGroup = trackGroups.get(i);
            Format format = trackGroup.getFormat(0);
            if (format.sampleMimeType.equals(MimeTypes.TEXT_VTT) || format.sampleMimeType.equals(MimeTypes.APPLICATION_TTML)) {
                String languageCode = format.language;

                String languageName = getLanguageNameFromCode(languageCode);
                subtitles.add(new SubtitleItem(languageName, languageCode, i));
            }
        }
        return subtitles;
    }

    private String getLanguageNameFromCode(String languageCode) {
        String languageName = null;
        // Locale.forLanguageTag needs API 21. For example "sv" gives "svenska", which becomes
        // "Svenska". A track without a language has no locale and no name; an undetermined one
        // ("und") gets an empty name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Locale locale = languageCode != null ? Locale.forLanguageTag(languageCode) : null;
            if (locale != null) {
                languageName = locale.getDisplayLanguage(locale);
            }
            if (languageName == null) {
                languageName = languageCode;
            }
            languageName = upperCaseFirst(languageName);
        } else {
            // Fallback for API levels without Locale.forLanguageTag
            if (languageCode.equals("sv")) {
                languageName = "Svenska";
            } else {
                languageName = upperCaseFirst(languageCode);
            }
        }
        return languageName;
    }

    private String upperCaseFirst(String languageName) {
        // A null or empty name is returned as it is; the first character is upper-cased with the
        // default locale.
        if (languageName == null || languageName.isEmpty()) {
            return languageName;
        }
        return languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
    }

    /**
     * Scans renderers in order, checks only the first track group of each but every format in it,
     * and returns the first renderer with TTML or VTT, else C.INDEX_UNSET.
     */
    private int determineTextRenderer(MappingTrackSelector.MappedTrackInfo trackInfo) {
        for (int rendererIndex = 0; rendererIndex < trackInfo.getRendererCount(); rendererIndex++) {
            final TrackGroupArray renderer = trackInfo.getTrackGroups(rendererIndex);
            if (renderer.length > 0) {
                // only the first track group is inspected
                final TrackGroup trackGroup = renderer.get(0);
                for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
                    final Format format = trackGroup.getFormat(formatIndex);
                    if (format.sampleMimeType.equals(MimeTypes.APPLICATION_TTML) ||
                            format.sampleMimeType.equals(MimeTypes.TEXT_VTT)) {
                        return rendererIndex; // found first text renderer
                    }
                }
            }
        }
        return C.INDEX_UNSET;
    }

    @Override
    public boolean hasSubtitles() {
        // Depends on the track selector's current mapping, so it reflects the media that was last
        // prepared.
        return determineTextRenderer(mTrackSelector.getCurrentMappedTrackInfo()) != C.INDEX_UNSET;
    }

    /**
     * Looks through every current track group for an audio-container format whose lowercased
     * language equals the spoken-captions code; for example "audio/mp4" matches the container
     * test. The break leaves only the inner loop, but the flag stays true.
     */
    private boolean hasSpokenCaptions() {
        boolean hasSpokenCaptions = false;
        TrackGroupArray groups = mPlayer.getCurrentTrackGroups();
        for (int i = 0; i < groups.length; i++) {
            TrackGroup group = groups.get(i);
            for (int j = 0; j < group.length; j++) {
                Format format = group.getFormat(j);
                if (
                        format.containerMimeType != null && format.containerMimeType.toLowerCase().contains("audio") &&
                                format.language != null && format.language.toLowerCase().equals(PlaybackParameters.SPOKEN_CAPTIONS_AUDIO_TRACK_LANGUAGE_CODE)
                ) {
                    hasSpokenCaptions = true;
                    break;
                }
            }
        }
        return hasSpokenCaptions;
    }

    // Captions / Subtitles

    @Override
    public void onCues(List<Cue> list) {
        // Cues are dropped while no listener is set.
        if (mCueListener != null) {
            mCueListener.onCues(list);
        }
    }

    public void setCueListener(CueListener listener) {
        mCueListener = listener;
    }

    // Playback parameters

    private boolean isPlayerActive() {
        // True only in READY, whether playing or paused; a missing player counts as IDLE.
        int state = mPlayer == null ? ExoPlayer.STATE_IDLE : mPlayer.getPlaybackState();
        return state == ExoPlayer.STATE_READY;
    }

    @Override
    protected void onPlaybackParametersChange(PlaybackParameters newParams) {
        // Changes arriving while the player is not READY are neither applied nor stored here.
        if (isPlayerActive()) {
            mTrackSelectorHelper.selectTracks(newParams);
            setPlaybackParameters(newParams);
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Reapplies the stored parameters whenever tracks change, so newly prepared media gets the
        // same selections.
        mTrackSelectorHelper.selectTracks(getPlaybackParameters());
    }

    // Surface

    public void setSurface(SurfaceHolder surfaceHolder) {
        // Attaches the surface without rebuilding the media.
        setSurface(surfaceHolder, false);
    }

    /**
     * Three paths once a player exists: a null surface is delivered synchronously,
     * prepareIfNotReady rebuilds and re-prepares the media, and otherwise the surface is just
     * sent.
     */
    public void setSurface(SurfaceHolder surfaceHolder, boolean prepareIfNotReady) {
        Surface surface = surfaceHolder != null ? surfaceHolder.getSurface() : null;

        // remember if player not ready
        mSurfaceHolder = mPlayer == null ? surfaceHolder : null;

        if (mPlayer != null) {
            PlayerMessage message = mPlayer
                    .createMessage(mRenderers[VIDEO_RENDERER_INDEX])
                    .setType(C.MSG_SET_SURFACE)
                    .setPayload(surface);

            if (surface == null) {
                try {
                    message.send();
                    // Blocking until delivered means the call returns only after the video
                    // renderer has received the null surface, so it no longer uses the previous
                    // one.
                    message.blockUntilDelivered();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (prepareIfNotReady) {
                final Video video = getCurrentVideoSession().getVideo();

                MediaSourceBuilder mediaBuilder = new MediaSourceBuilder(getContext(), this.mAnalyticsCollector, this.executor, getMainHandler());
                MediaSourceBuilder.Callback callback = new MediaSourceBuilder.Callback() {
                    @Override
                    public void onResult(MediaSource mediaSource, Uri mediaSourceUri) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (mPlayer == null) {
                                    return;
                                }
                                // The timer position is read when the media source arrives, not
                                // when the surface was set.
                                final long positionInMillis = mPositionUpdateTimer.getPositionInMillis();
                                if (mPlayerAnalytics != null) {
                                    mPlayerAnalytics.preparing(mediaSourceUri, positionInMillis);
                                }

                                // Neither position nor state is reset, unlike in load.
                                mPlayer.prepare(mediaSource, false, false);
                                // A pending seek keeps its own target instead of being overwritten
                                // by the timer position.
                                if (!mIsSeeking) {
                                    mPlayer.seekTo(positionInMillis);
                                }
                            }
                        });
                    }
                };
                mediaBuilder.buildFor(video, ExoVideoPlayer.this, callback);
                // The surface message goes out immediately, before the rebuilt media source
                // arrives.
                message.send();
            } else {
                message.send();
            }
        }
    }

    // Internal

    long getDuration() {
        return mPlayer.getDuration();
    }

    /**
     * Package-private bridge so other classes in this package can fire position events through the
     * inherited fireEvent.
     */
    void fireVideoPlayerPositionUpdatedEvent(VideoPlayerPositionUpdatedEvent event) {
        fireEvent(event);
    }

    private void fireAudioOnlyStatusEvent(boolean audio, boolean isPlaying) {
        fireEvent(new VideoPlayerAudioStatusEvent(
                        VideoPlayerEvent.Type.AUDIO_ONLY_STATUS,
                        getCurrentVideoSession(),
                        mPositionUpdateTimer.getPositionInMillis(),
                        audio,
                        isPlaying
                )
        );
    }

    /**
     * Attached to the current collector if there is one, and stored so each new player's collector
     * gets it too. A plugged-in analytics collector is recognised only in createExoPlayer, so
     * adding one after the player exists does not set mPlayerAnalytics.
     */
    public void addAnalyticsListener(AnalyticsListener listener) {
        if(this.mAnalyticsCollector != null) {
            this.mAnalyticsCollector.addListener(listener);
        }

        mAnalyticsListeners.add(listener);
    }

    /**
     * Removed from both the current collector and the stored set, so future players do not receive
     * it either.
     */
    public void removeAnalyticsListener(AnalyticsListener listener) {
        if(this.mAnalyticsCollector != null) {
            this.mAnalyticsCollector.removeListener(listener);
        }

        mAnalyticsListeners.remove(listener);
    }
}
