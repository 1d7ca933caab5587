package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/**
 * POSITION_UPDATED event. The position timer keeps one instance per session and updates it in
 * place before each firing.
 */
public class VideoPlayerPositionUpdatedEvent extends VideoPlayerEvent {

    private volatile long positionInMillis;
    private volatile long durationInMillis;

    public VideoPlayerPositionUpdatedEvent(VideoSession videoSession) {
        super(Type.POSITION_UPDATED, videoSession, 0);
    }

    public void update(long positionInMillis, long durationInMillis) {
        this.positionInMillis = positionInMillis;
        this.durationInMillis = durationInMillis;
    }

    @Override
    public long getPositionInMillis() {
        return positionInMillis;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }
}
