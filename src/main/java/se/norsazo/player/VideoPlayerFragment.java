package se.norsazo.player;

import android.graphics.Rect;

import androidx.fragment.app.DialogFragment;

/**
 * The player's screen, shown as a dialog or embedded in a container.
 */
public abstract class VideoPlayerFragment extends DialogFragment {

    /**
     * Null until the fragment's view has a player attached.
     */
    public abstract SubtitlesControl getSubtitlesControl();

    /**
     * Shrinks the video area by these margins; all zero gives the full area.
     */
    public abstract void setInsets(Rect insets);
}
