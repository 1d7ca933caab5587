/*
 * A FrameLayout that hosts video playback. It inflates a fixed layout, reads XML attributes for
 * aspect ratio, shutter, thumbnail scrubbing and an optional controls layout, and renders an
 * attached ExoVideoPlayer into a SurfaceView. setPlayer and the SurfaceHolder callback cooperate
 * through surfaceValid. Whichever happens second, attaching a player or creating the surface,
 * connects the two. Player events arrive on any thread and are posted to a main-looper Handler,
 * which updates the buffering spinner, the shutter, the subtitles and the aspect ratio. As a
 * LifecycleObserver, the view forwards resume and pause to the player and detaches it on destroy.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import se.norsazo.player.R;
import se.norsazo.player.SubtitlesControl;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.event.VideoPlayerLoadedEvent;
import se.norsazo.player.event.VideoPlayerSpokenCaptionsEvent;
import se.norsazo.player.event.VideoPlayerSubtitleStatusEvent;
import se.norsazo.player.thumbnail.ThumbnailSprite;
import se.norsazo.player.thumbnail.ThumbnailSurface;

public class PlayerView extends FrameLayout implements LifecycleObserver {
    private static final String TAG = PlayerView.class.getSimpleName();

    public interface PlayerAttachedListener {
        void onStateChanged(boolean attached);
    }

    /**
     * When false, showShutter always hides the shutter, whatever it is asked.
     */
    private boolean useShutter = false;
    /**
     * True between surfaceCreated and surfaceDestroyed. It tells setPlayer whether the surface can
     * be handed to a newly attached player right away.
     */
    private boolean surfaceValid = false;
    private Handler handler;
    private View controllerView;
    private View shutterView;
    private final AspectRatioFrameLayout videoFrame;
    private SurfaceView surfaceView;
    private ProgressBar bufferingSpinner;
    private ExoPlayerSubtitlesControl subtitlesControl;
    private ExoVideoPlayer player;
    private PlayerAttachedListener listener;
    private boolean enableThumbnailScrolling;
    private ThumbnailSurface thumbnailSurface;
    /**
     * -1 means "automatic": the frame starts at 16:9 and takes the ratio reported by the LOADED
     * event.
     */
    private float aspectRatio;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.player_view, this);
        // Stays 16:9 when the attribute is absent, or when it neither splits into two parts nor
        // starts with "automatic".
        aspectRatio = 16f / 9f;
        int controlLayout = R.id.not_used;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PlayerView, 0, 0);
            try {
                final String aspectRatioString = a.getString(R.styleable.PlayerView_aspect_ratio);
                if (aspectRatioString != null) {
                    // Splits on runs of characters other than word characters, apostrophes and
                    // points, so "16:9", "4/3" and "2.39:1" each give two parts. Non-numeric parts
                    // make parseFloat throw from the constructor. "automatic" is checked only when
                    // the split does not give two parts.
                    String[] ratio = aspectRatioString.split("[^\\w'.]+");
                    if (ratio.length == 2) {
                        aspectRatio = Float.parseFloat(ratio[0]) / Float.parseFloat(ratio[1]);
                    } else if (aspectRatioString.startsWith("automatic")) {
                        aspectRatio = -1;
                    }
                }
                useShutter = a.getBoolean(R.styleable.PlayerView_use_shutter, false);
                enableThumbnailScrolling = a.getBoolean(R.styleable.PlayerView_thumbnails, false);
                // R.id.not_used acts as the "no controls" marker, so controllerView stays null
                // unless a layout is given.
                controlLayout = a.getResourceId(R.styleable.PlayerView_controls_layout_id, R.id.not_used);
            } finally {
                a.recycle();
            }
        }
        if (controlLayout != R.id.not_used) {
            ViewStub viewStub = findViewById(R.id.svp_player_control_placeholder);
            viewStub.setLayoutResource(controlLayout);
            controllerView = viewStub.inflate();
        }
        shutterView = findViewById(R.id.svp_shutter);
        videoFrame = findViewById(R.id.svp_player_video_frame);
        if (aspectRatio == -1) {
            videoFrame.setAspectRatio(16f / 9f);
        } else {
            videoFrame.setAspectRatio(aspectRatio);
        }
        surfaceView = findViewById(R.id.svp_player_surface_view);
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.getHolder().addCallback(surfaceHolderCallback);
        // Every shutter change and every player event is posted through this main-looper handler,
        // so they touch views on the UI thread whatever thread triggers them.
        handler = new Handler(context.getMainLooper());
        showShutter(useShutter);
        prepareBufferingSpinner();
        prepareThumbnailView();

    }

    public View getControllerView() {
        return controllerView;
    }

    /**
     * The surface, listeners and cue listener are detached before the reference is dropped, so a
     * former player stops drawing into this view and stops posting events to it.
     */
    public void releasePlayer() {
        if (player != null) {
            player.setSurface(null);
            player.removeListener(videoPlayerEventListener);
            player.removeAnalyticsListener(analyticsListener);
            player.setCueListener(null);
        }
        player = null;
    }

    public void setPlayer(ExoVideoPlayer player) {
        // Re-setting the same player returns early, which avoids registering its listeners twice.
        if (this.player == player) {
            return;
        }
        releasePlayer();
        this.player = player;
        if (player != null) {
            // A new subtitles control is created per player before it is set as the cue listener.
            // getSubtitlesControl returns null until a player has been attached.
            prepareSubtitleControl(this.player);
            // When the surface does not exist yet, surfaceCreated attaches it later.
            if (surfaceValid) {
                player.setSurface(surfaceView.getHolder());
            }
            player.addListener(videoPlayerEventListener);
            player.addAnalyticsListener(analyticsListener);
            player.setCueListener(subtitlesControl);

        }
        // The shutter covers the view (when enabled) until the first frame or a PLAYING or PAUSED
        // event hides it.
        showShutter(true);
        if (listener != null) {
            listener.onStateChanged(player != null);
        }
    }

    public void setResizeMode(@AspectRatioFrameLayout.ResizeMode int resizeMode) {
        if (videoFrame != null) {
            videoFrame.setResizeMode(resizeMode);
        }
    }

    public void setPlayerAttachedListener(PlayerAttachedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (surfaceView != null) {
            surfaceView.setVisibility(visibility);
        }
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    /**
     * These runnables are reused and run in posting order, so the last showShutter call decides
     * the final state.
     */
    private final Runnable showShutter = new Runnable() {
        @Override
        public void run() {
            shutterView.setVisibility(VISIBLE);
        }
    };
    private final Runnable hideShutter = new Runnable() {
        @Override
        public void run() {
            shutterView.setVisibility(GONE);
        }
    };

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (player != null) {
                player.setSurface(holder);
            }
            surfaceValid = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Forwards the new surface size to the subtitles control. This is skipped while no
            // player has ever been attached, because the control is still null.
            if (subtitlesControl != null) {
                subtitlesControl.surfaceSizeChanged(width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (player != null) {
                player.setSurface(null);
            }
            surfaceValid = false;
        }
    };

    private void prepareBufferingSpinner() {
        bufferingSpinner = findViewById(R.id.svp_player_progress_buffering);
        bufferingSpinner.getIndeterminateDrawable().setColorFilter(Color.parseColor("#AA6E6E6E"),
                PorterDuff.Mode.MULTIPLY);
        bufferingSpinner.setVisibility(GONE);
    }

    private void prepareSubtitleControl(ExoVideoPlayer player) {
        subtitlesControl = new ExoPlayerSubtitlesControl(
                findViewById(R.id.svp_player_subtitles), getContext(), player);
    }

    private void prepareThumbnailView() {
        thumbnailSurface = findViewById(R.id.svp_player_thumbnail_surface_view);
        ThumbnailSprite thumbSprite = new ThumbnailSprite(getContext());
        thumbnailSurface.setSpriteSheet(thumbSprite);
        // Showing thumbnails hides the video surface, and hiding them restores it.
        thumbnailSurface.setListener(new ThumbnailSurface.OnVisibleRequestListener() {
            @Override
            public void onVisibleRequest(boolean visible) {
                if (visible) {
                    surfaceView.setVisibility(INVISIBLE);
                    thumbnailSurface.setVisibility(VISIBLE);
                } else {
                    surfaceView.setVisibility(VISIBLE);
                    thumbnailSurface.setVisibility(GONE);
                }
            }
        });
    }

    public SubtitlesControl getSubtitlesControl() {
        return subtitlesControl;
    }

    /**
     * Position updates are dropped before posting, and unlisted types are ignored. SUBTITLES_STATUS,
     * LOADED and SPOKEN_CAPTIONS_STATUS are cast to their event classes, so those types must always
     * carry those classes.
     */
    private VideoPlayerEventListener videoPlayerEventListener =  new VideoPlayerEventListener() {
        @Override
        public void handle(final VideoPlayerEvent event) {
            if (event.getType() != VideoPlayerEvent.Type.POSITION_UPDATED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (event.getType()) {
                            case VideoPlayerEvent.Type.PLAYING:
                            case VideoPlayerEvent.Type.PAUSED:
                                showBufferingSpinner(false);
                                showShutter(false);
                                break;
                            case VideoPlayerEvent.Type.BUFFERING:
                                showBufferingSpinner(true);
                                break;
                            case VideoPlayerEvent.Type.SUBTITLES_STATUS:
                                // subtitlesControl is non-null here, because setPlayer creates it
                                // before registering this listener.
                                subtitlesControl.setAvailableSubtitles(((VideoPlayerSubtitleStatusEvent) event).getSubtitles());
                                break;
                            case VideoPlayerEvent.Type.LOADED:
                                // Thumbnail metadata is applied only when thumbnail scrolling was
                                // enabled in XML.
                                if (enableThumbnailScrolling) {
                                    thumbnailSurface.setThumbnailMetadata(event.getVideo().getThumbnailMap());
                                }
                                // Only "automatic" mode adopts the ratio reported by the LOADED
                                // event. A fixed XML ratio is kept.
                                if (aspectRatio == -1) {
                                    videoFrame.setAspectRatio(((VideoPlayerLoadedEvent) event).getAspectRatio());
                                }
                                break;
                            case VideoPlayerEvent.Type.SPOKEN_CAPTIONS_STATUS:
                                subtitlesControl.setSpokenCaptionsStatus(((VideoPlayerSpokenCaptionsEvent) event).isSpokenCaptionsAvailable());
                                break;
                        }
                    }
                });
            }
        }
    };

    private AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
            showShutter(false);
        }
    };

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        if (player != null) {
            player.onLifecycleResume();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void pause() {
        if (player != null) {
            player.onLifecyclePause();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        // setPlayer(null) detaches the player and notifies the attached listener with false before
        // the thumbnail surface is cleared.
        setPlayer(null);
        if (thumbnailSurface != null) {
            thumbnailSurface.clear();
        }
    }

    /**
     * Unlike showShutter, this changes visibility directly instead of posting, so callers must
     * already be on the UI thread.
     */
    public void showBufferingSpinner(boolean show) {
        bufferingSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showShutter(boolean show) {
        // Posting either runnable each time, rather than testing current visibility, keeps hide
        // and show ordered with earlier posts.
        if (show && useShutter) {
            handler.post(showShutter);
        } else {
            handler.post(hideShutter);
        }
    }

    public ThumbnailSurface getThumbnailSurface() {
        return thumbnailSurface;
    }

    public boolean hasPlayer() { return this.player != null; }
}
