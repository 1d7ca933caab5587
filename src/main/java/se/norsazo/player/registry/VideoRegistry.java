package se.norsazo.player.registry;

import se.norsazo.player.model.Video;

/**
 * Looks a video id up and hands the Video to a Result, possibly on another thread.
 */
public interface VideoRegistry {

    void lookup(String videoId, Result result);

    /**
     * Warms the lookup for a video that is likely to be played next; nothing is reported.
     */
    void preload(String videoId);

    interface Result {

        void onResult(Video video);

        void onError(VideoLookupException e);
    }

    /**
     * A video could not be looked up or has no playable stream.
     */
    class VideoLookupException extends RuntimeException {

        public VideoLookupException(Video video) {
            super("No playable stream for video:" + video.getProgramVersionId());
        }

        public VideoLookupException(String message, String videoId) {
            super(message);
        }

        public VideoLookupException(Throwable cause, String videoId) {
            super("Lookup of video:" + videoId + " failed", cause);
        }
    }
}
