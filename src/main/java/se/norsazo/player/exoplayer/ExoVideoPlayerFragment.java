/*
 * Fragment side of the ExoPlayer player. The builder sets the player and flags before the fragment
 * is shown. onCreateView then inflates one of two PlayerView layouts, and onViewCreated attaches
 * the player, ties the PlayerView to the view's lifecycle and replays any stored insets.
 * playerView exists only between onCreateView and onDestroyView. Outside that window the getters
 * return null and setInsets only stores its value.
 */
package se.norsazo.player.exoplayer;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import se.norsazo.player.R;
import se.norsazo.player.SubtitlesControl;
import se.norsazo.player.VideoPlayerFragment;
import se.norsazo.player.thumbnail.ThumbnailSurface;

/**
 * Shows an {@link ExoVideoPlayer} in a {@link PlayerView} that follows the lifecycle of the
 * fragment's view.
 */
public class ExoVideoPlayerFragment extends VideoPlayerFragment {

    private ExoVideoPlayer player;
    private boolean toggleFullscreenOnTouch;
    /**
     * Must be set before onCreateView, which uses it to pick the layout. A later change only
     * affects what getThumbnailView returns.
     */
    private boolean enableThumbnailScrolling;
    private PlayerView playerView;
    private Rect insets;

    public void setPlayer(ExoVideoPlayer player) {
        this.player = player;
    }

    public void setToggleFullscreenOnTouch(boolean toggleFullscreenOnTouch) {
        this.toggleFullscreenOnTouch = toggleFullscreenOnTouch;
    }

    public void setEnableThumbnailScrolling(boolean enableThumbnailScrolling) {
        this.enableThumbnailScrolling = enableThumbnailScrolling;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The two layouts differ only in the PlayerView's thumbnails attribute.
        int layout = enableThumbnailScrolling ? R.layout.svp_fragment_player_thumbnails : R.layout.svp_fragment_player;
        playerView = (PlayerView) inflater.inflate(layout, container, false);
        return playerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        playerView.setPlayer(player);
        // Registered on the view's lifecycle rather than the fragment's, so each recreated view
        // gets its own registration, which ends with that view.
        getViewLifecycleOwner().getLifecycle().addObserver(playerView);
        // Insets set before the view existed were only stored, so they are applied now.
        if (insets != null) {
            setInsets(insets);
        }
        if (toggleFullscreenOnTouch) {
            playerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Window window = requireActivity().getWindow();
                    // The current state is read from the window's own flags, so the toggle stays
                    // correct even if other code changed fullscreen.
                    if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes the getters return null and makes setInsets only store, so
        // a detached view is never touched.
        playerView = null;
    }

    @Override
    public SubtitlesControl getSubtitlesControl() {
        return playerView != null ? playerView.getSubtitlesControl() : null;
    }

    /**
     * Kept and applied as the PlayerView's padding, also when the view is created later.
     */
    @Override
    public void setInsets(Rect insets) {
        this.insets = insets;
        if (playerView != null) {
            // insets must be non-null whenever the view exists; its four sides become the padding
            // as they are.
            playerView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
    }

    /**
     * Null while the view does not exist or thumbnail scrolling is off.
     */
    public ThumbnailSurface getThumbnailView() {
        return enableThumbnailScrolling && playerView != null ? playerView.getThumbnailSurface() : null;
    }
}
