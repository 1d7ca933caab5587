package se.norsazo.player.exoplayer;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

/**
 * Receives the text cues the player shows now; an empty list clears them.
 */
public interface CueListener {

    void onCues(List<Cue> cues);
}
