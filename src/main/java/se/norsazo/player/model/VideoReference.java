package se.norsazo.player.model;

/**
 * One stream of a video. When resolve is set, it is asked for the stream's current location
 * before url is used.
 */
public class VideoReference {

    public enum StreamingType {
        DASH,
        HLS
    }

    private String url;
    private String resolve;
    private StreamingType type;

    public String getUrl() {
        return url;
    }

    public String getResolve() {
        return resolve;
    }

    public StreamingType getType() {
        return type;
    }
}
