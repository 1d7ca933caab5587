package se.norsazo.player;

import java.util.List;

import se.norsazo.player.model.SubtitleItem;

/**
 * API for subtitles control.
 */
public interface SubtitlesControl {

    /**
     * Returns true if this video has any subtitles out of which it's possible to select.
     */
    boolean hasSubtitles();

    /**
     * Returns the current list of subtitle items.
     */
    List<SubtitleItem> getAvailableSubtitleItems();

    /**
     * Enable or disable spoken captions audio track.
     */
    void enableSpokenCaptions(boolean enabled);


    /**
     * Returns true if there's a separate spoken captions audio track. It's
     * identified by the language tag "sv-x-tal".
     */
    boolean hasSpokenCaptions();


    /**
     * Returns true if the spoken captions audio track is enabled.
     */
    boolean isSpokenCaptionsEnabled();

    /**
     * Manually activate a certain subtitle track, identified by language code.
     */
    void activateSubtitle(String languageCode);
}
