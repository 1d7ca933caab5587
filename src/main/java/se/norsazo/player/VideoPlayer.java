package se.norsazo.player;

import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.model.MmsUiStatistics;

/**
 * In VideoPlayerBase, the load variants resolve the id through a VideoRegistry callback and report
 * progress and failure as events to listeners, so a call can return before the video is known.
 * load never starts playback and passes position 0. getState returns a VideoPlayerState constant,
 * and duplicate listeners are ignored.
 */
public interface VideoPlayer {

    /**
     * @param videoId SVT play videoId to prefetch remote video data.
     */
    void preload(String... videoId);

    /**
     * Loads the content and does not start playback automatically.
     *  @param videoId SVT play videoId. id of video that will replace current.
     */
    void load(String videoId);

    /**
     * Like {@link #load(String)} but you may pass in optional stats data.
     */
    void load(String videoId, MmsUiStatistics statistics);

    /**
     * @param videoId        SVT play videoId. id of video that will replace current.
     * @param startPositionInMillis position in milliseconds to start playback from.
     */
    void loadAndPlay(String videoId, long startPositionInMillis);

    /**
     * Like {@link #loadAndPlay(String, long)} but you may pass in optional stats data.
     */
    void loadAndPlay(String videoId, long startPositionInMillis, MmsUiStatistics statistics);

    /**
     * Seek to the specified position in milliseconds.
     *
     * @param positionInMillis position in milliseconds to set current playback time to.
     */
    void seek(long positionInMillis);

    /**
     * Start or continue playback.
     */
    void play();

    /**
     * Pause playback.
     */
    void pause();

    /**
     * Stop playback.
     */
    void stop();

    /**
     * Release resources.
     */
    void release();

    /**
     * Set playback params.
     *
     * @param playbackParameters instance to control playback, e.g. @see {@link PlaybackParametersBuilder}.
     */
    void setPlaybackParameters(PlaybackParameters playbackParameters);

    /**
     * Get current playback position in milliseconds.
     */
    long getPositionInMillis();

    /**
     * Add event listeners.
     */
    void addListener(VideoPlayerEventListener... listener);

    /**
     * Remove an event listener.
     */
    void removeListener(VideoPlayerEventListener listener);

    /**
     * @return one of {@link VideoPlayerState}
     */
    int getState();

    /**
     * @return true if the current video stream contains subtitles.
     */
    boolean hasSubtitles();

}
