/*
 * Carries the stream's subtitle list on top of the base event. The position passed up is always 0,
 * and the constructor stores the list reference itself rather than a copy.
 */
package se.norsazo.player.event;

import java.util.List;

import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.SubtitleItem;

/**
 * SUBTITLES_STATUS event with the subtitle tracks the stream offers.
 */
public class VideoPlayerSubtitleStatusEvent extends VideoPlayerEvent {

    private final List<SubtitleItem> subtitles;

    public VideoPlayerSubtitleStatusEvent(@Type int type, VideoSession videoSession, List<SubtitleItem> subtitles) {
        super(type, videoSession, 0);
        this.subtitles = subtitles;
    }

    public List<SubtitleItem> getSubtitles() {
        return subtitles;
    }
}
