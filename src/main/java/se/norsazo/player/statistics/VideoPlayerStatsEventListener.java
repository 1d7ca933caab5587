package se.norsazo.player.statistics;

/**
 * Receives the statistics events of VideoPlayerStatsEventsProvider.
 */
public interface VideoPlayerStatsEventListener {

    void handle(VideoPlayerStatsEvent event);
}
