package se.norsazo.player.model;

/**
 * A subtitle track found in the stream: its language and the index of its track group in the
 * text renderer.
 */
public class SubtitleItem {

    private final String name;
    private final String languageCode;
    private final int trackGroupIndex;

    public SubtitleItem(String name, String languageCode, int trackGroupIndex) {
        this.name = name;
        this.languageCode = languageCode;
        this.trackGroupIndex = trackGroupIndex;
    }

    public String getLanguageCode() {
        return languageCode;
    }
}
