package se.norsazo.player.model;

/**
 * A subtitle file of a video. A type the player does not know is read as null.
 */
public class SubtitleReference {

    public enum SubtitleType {
        WEB_VTT
    }

    private String url;
    private SubtitleType type;

    public String getUrl() {
        return url;
    }

    public SubtitleType getType() {
        return type;
    }
}
