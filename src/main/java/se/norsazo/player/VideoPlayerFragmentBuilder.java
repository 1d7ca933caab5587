package se.norsazo.player;

import se.norsazo.player.exoplayer.ExoVideoPlayer;
import se.norsazo.player.exoplayer.ExoVideoPlayerFragment;

public class VideoPlayerFragmentBuilder {

    private final VideoPlayer videoPlayer;
    private boolean showsDialog = true;
    private boolean toggleFullscreenOnTouch;
    private boolean enableThumbnailScrolling;

    public VideoPlayerFragmentBuilder(VideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    public VideoPlayerFragmentBuilder setShowsDialog(boolean showsDialog) {
        this.showsDialog = showsDialog;
        return this;
    }

    /**
     * When set, a tap on the video switches the window in and out of fullscreen. When not set,
     * taps pass through to the views behind the player.
     */
    public VideoPlayerFragmentBuilder setToggleFullscreenOnTouch(boolean toggleFullscreenOnTouch) {
        this.toggleFullscreenOnTouch = toggleFullscreenOnTouch;
        return this;
    }

    public VideoPlayerFragmentBuilder setEnableThumbnailScrolling(boolean enableThumbnailScrolling) {
        this.enableThumbnailScrolling = enableThumbnailScrolling;
        return this;
    }

    /**
     * Only an {@link ExoVideoPlayer} has a fragment; any other player throws.
     */
    public VideoPlayerFragment build() {
        if (!(videoPlayer instanceof ExoVideoPlayer)) {
            throw new IllegalArgumentException("No player fragment for " + videoPlayer);
        }
        ExoVideoPlayerFragment fragment = new ExoVideoPlayerFragment();
        fragment.setPlayer((ExoVideoPlayer) videoPlayer);
        fragment.setToggleFullscreenOnTouch(toggleFullscreenOnTouch);
        fragment.setEnableThumbnailScrolling(enableThumbnailScrolling);
        fragment.setShowsDialog(showsDialog);
        return fragment;
    }
}
