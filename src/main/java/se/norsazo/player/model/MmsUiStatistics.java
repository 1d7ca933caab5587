package se.norsazo.player.model;

/**
 * What the UI knows about a load for the statistics: whether it autoplays the next video.
 */
public class MmsUiStatistics {

    private final boolean autoPlayingNext;

    public MmsUiStatistics(boolean autoPlayingNext) {
        this.autoPlayingNext = autoPlayingNext;
    }

    public boolean isAutoPlayingNext() {
        return autoPlayingNext;
    }
}
