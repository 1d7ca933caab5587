package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/**
 * AUDIO_ONLY_STATUS event: whether the player switched to or from audio only, and whether it was
 * playing at the time.
 */
public class VideoPlayerAudioStatusEvent extends VideoPlayerEvent {

    private final boolean audioOnly;
    private final boolean playing;

    public VideoPlayerAudioStatusEvent(@Type int type, VideoSession videoSession, long positionInMillis,
                                       boolean audioOnly, boolean playing) {
        super(type, videoSession, positionInMillis);
        this.audioOnly = audioOnly;
        this.playing = playing;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public boolean isPlaying() {
        return playing;
    }
}
