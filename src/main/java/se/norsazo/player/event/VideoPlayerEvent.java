/*
 * Carries one player event: its type from the Type constants, the VideoSession it belongs to and
 * the playback position in milliseconds. VideoPlayerStateMachine fills in fromState and toState
 * when it checks the event. toString logs those states together with the type name from
 * typeAsString.
 */
package se.norsazo.player.event;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.Video;

/**
 * <p>
 * A class that holds information about player events
 * </p>
 */
public class VideoPlayerEvent {

    /**
     * Source retention makes Type a lint-time check on int parameters only; at runtime any int can
     * still be passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            Type.LOADING,
            Type.LOADED,
            Type.BUFFERING,
            Type.PLAYING,
            Type.PAUSED,
            Type.ENDED,
            Type.STOPPED,
            Type.POSITION_UPDATED,
            Type.SUBTITLES_STATUS,
            Type.AUDIO_ONLY_STATUS,
            Type.ERROR,
            Type.SPOKEN_CAPTIONS_STATUS
    })
    public @interface Type {
        // The values run from 0 to 11 without gaps. typeAsString and the state machine's allowed
        // lists compare against these exact ints.
        int LOADING       = 0;
        int LOADED        = 1;
        int BUFFERING     = 2;
        int PLAYING       = 3;
        int PAUSED        = 4;
        int ENDED         = 5;
        int STOPPED       = 6;
        int POSITION_UPDATED = 7;
        int SUBTITLES_STATUS = 8;
        int AUDIO_ONLY_STATUS = 9;
        int ERROR = 10;
        int SPOKEN_CAPTIONS_STATUS = 11;
    }

    private int type;
    private long positionInMillis;
    private VideoSession videoSession;
    /**
     * Package-private so that VideoPlayerStateMachine can write them. Both stay 0 until the
     * machine processes the event.
     */
    int fromState=0;
    int toState=0;

    public VideoPlayerEvent(@Type int type, VideoSession videoSession, long positionInMillis) {
        this.type = type;
        this.videoSession = videoSession;
        this.positionInMillis = positionInMillis;
    }

    public long getPositionInMillis() {
        return positionInMillis;
    }

    public int getType() {
        return type;
    }

    /**
     * Unlike isSameVideo, this method and toString use videoSession without a null check, so a
     * null session makes them throw NullPointerException.
     */
    public Video getVideo() {
        return videoSession.getVideo();
    }

    public VideoSession getVideoSession() {
        return videoSession;
    }

    @Override
    public String toString() {
        String videoId = videoSession.getVideo().getSvtId();
        // An id of "-1" is printed as empty parentheses.
        if("-1".equals(videoId)) {
            videoId="";
        }
        // Example: a PLAYING event at 1500 ms gives "Event: PLAYING video: <program version id>
        // (<id>) pos: 1500", followed by the state change.
        String eventString = String.format("Event: %1$s video: %2$s (%3$s) pos: %4$d", typeAsString(type), videoSession.getVideo().getProgramVersionId(), videoId, getPositionInMillis());
        return eventString + String.format(" state: %1$s -> %2$s", VideoPlayerState.toString(fromState), VideoPlayerState.toString(toState));
    }

    public boolean isSameVideo(String video) {
        if (videoSession == null) {
            return false;
        }
        // Matches on the program version id, not on the id shown in parentheses by toString.
        return videoSession.getVideo().getProgramVersionId().equals(video);
    }

    public int getFromState() {
        return fromState;
    }

    public int getToState() {
        return toState;
    }

    public static String typeAsString(@Type  int type) {
        // Any int outside the Type constants falls through every case and yields UNKNOWN.
        String typeAsString = "UNKNOWN";
        switch(type) {
            case Type.ENDED:
                typeAsString = "ENDED";
                break;
            case Type.PAUSED:
                typeAsString = "PAUSED";
                break;
            case Type.LOADED:
                typeAsString = "LOADED";
                break;
            case Type.LOADING:
                typeAsString = "LOADING";
                break;
            case Type.BUFFERING:
                typeAsString = "BUFFERING";
                break;
            case Type.PLAYING:
                typeAsString = "PLAYING";
                break;
            case Type.STOPPED:
                typeAsString = "STOPPED";
                break;
            case Type.POSITION_UPDATED:
                typeAsString = "POSITION_UPDATED";
                break;
            case Type.ERROR:
                typeAsString = "ERROR";
                break;
            case Type.SUBTITLES_STATUS:
                typeAsString = "SUBTITLES_STATUS";
                break;
            case Type.SPOKEN_CAPTIONS_STATUS:
                typeAsString = "SPOKEN_CAPTIONS_STATUS";
                break;
            case Type.AUDIO_ONLY_STATUS:
                typeAsString = "AUDIO_ONLY_STATUS";
                break;

        }
        return typeAsString;
    }

}
