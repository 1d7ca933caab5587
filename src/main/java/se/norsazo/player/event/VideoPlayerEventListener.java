package se.norsazo.player.event;

/**
 * Receives the events a VideoPlayer fires, on whatever thread fired them.
 */
public interface VideoPlayerEventListener {

    void handle(VideoPlayerEvent event);
}
