package se.norsazo.player.exoplayer;

import se.norsazo.player.model.Video;

/**
 * Holds the player that plays audio in the background, its video and the activity to return to,
 * for the notification service and its broadcast receiver.
 */
public class PlayerInstanceKeeper {

    private static final PlayerInstanceKeeper INSTANCE = new PlayerInstanceKeeper();

    private ExoVideoPlayer videoPlayer;
    private Video video;
    private Class activity;

    public static PlayerInstanceKeeper getInstance() {
        return INSTANCE;
    }

    public ExoVideoPlayer getPlayer() {
        return videoPlayer;
    }

    public void setVideoPlayer(ExoVideoPlayer videoPlayer) {
        this.videoPlayer = videoPlayer;
    }

    public Video getVideo() {
        return video;
    }

    public void setVideo(Video video) {
        this.video = video;
    }

    public Class getActivity() {
        return activity;
    }

    public void setActivity(Class activity) {
        this.activity = activity;
    }
}
