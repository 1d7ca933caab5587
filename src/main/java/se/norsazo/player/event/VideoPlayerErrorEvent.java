package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/**
 * ERROR event with its cause: 1 when the video could not be looked up, 2 when playback failed.
 */
public class VideoPlayerErrorEvent extends VideoPlayerEvent {

    private final int cause;
    private final Exception exception;

    public VideoPlayerErrorEvent(VideoSession videoSession, long positionInMillis, int cause, Exception exception) {
        super(Type.ERROR, videoSession, positionInMillis);
        this.cause = cause;
        this.exception = exception;
    }

    public int getErrorCause() {
        return cause;
    }

    public Exception getException() {
        return exception;
    }
}
