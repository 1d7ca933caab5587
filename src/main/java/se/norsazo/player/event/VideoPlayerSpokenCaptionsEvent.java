/*
 * Carries the spoken captions flag on top of the base event. The position passed up is always 0,
 * and the type comes from the caller.
 */
package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/**
 * SPOKEN_CAPTIONS_STATUS event: whether the stream has a spoken captions audio track.
 */
public class VideoPlayerSpokenCaptionsEvent extends VideoPlayerEvent {

    private final boolean spokenCaptionsAvailable;

    public VideoPlayerSpokenCaptionsEvent(@Type int type, VideoSession videoSession, boolean spokenCaptionsAvailable) {
        super(type, videoSession, 0);
        this.spokenCaptionsAvailable = spokenCaptionsAvailable;
    }

    public boolean isSpokenCaptionsAvailable() {
        return spokenCaptionsAvailable;
    }
}
