/*
 * Carries one statistics event: its type, the video, the session id, and either a playback
 * position or two maps of report values. The position constructor is used for STARTED, COMPLETED
 * and HEART_BEAT and leaves both maps null. The map constructor is used for REPORT and leaves the
 * position at 0.
 */
package se.norsazo.player.statistics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import se.norsazo.player.model.Video;

public class VideoPlayerStatsEvent {

    public long getPositionInMillis() {
        return positionInMillis;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int STARTED = 0;
        int COMPLETED = 1;
        int HEART_BEAT = 2;
        int REPORT = 3;
    }

    private int type;
    private Video video;

    private long positionInMillis;
    /**
     * Only sessionId is final, but the other fields have no setters, so an event does not change
     * after construction.
     */
    private final String sessionId;

    private HashMap<String, Long> numericValues;
    private HashMap<String, String> stringValues;

    VideoPlayerStatsEvent(@Type int type, Video video, long positionInMillis, String sessionId) {
        this.type = type;
        this.video = video;
        this.positionInMillis = positionInMillis;
        this.sessionId = sessionId;
    }

    VideoPlayerStatsEvent(@Type int type, Video video, HashMap<String, Long> numericValues, HashMap<String, String> stringValues, String sessionId) {
        this.type = type;
        this.video = video;
        this.numericValues = numericValues;
        this.stringValues = stringValues;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    @Type
    public int getType() {
        return type;
    }

    public Video getVideo() {
        return video;
    }

    public HashMap<String, Long> getNumericValues() {
        return numericValues;
    }

    public HashMap<String, String> getStringValues() {
        return stringValues;
    }

    @Override
    public String toString() {
        // Needs a non-null video; REPORT events print position 0.
        return String.format("Event: %1$s video: %2$s pos: %3$d", typeAsString(type), video.getProgramVersionId(), getPositionInMillis());
    }

    /**
     * Values outside the four constants map to "UNKNOWN" rather than throwing.
     */
    static String typeAsString(@Type int type) {
        switch (type) {
            case Type.STARTED:
                return "STARTED";
            case Type.COMPLETED:
                return "COMPLETED";
            case Type.HEART_BEAT:
                return "HEART_BEAT";
            case Type.REPORT:
                return "REPORT";
            default:
                return "UNKNOWN";
        }
    }

}
