/*
 * Gathers a context, registry, listeners and options, then build() creates an ExoVideoPlayer and
 * wires them in. Listeners are registered in a fixed order: first the statistics reporter, then
 * the plain event listeners, then a VideoPlayerStatsEventsProvider wrapping the stats listener,
 * optionally followed by an analytics collector.
 */
package se.norsazo.player;

import android.content.Context;

import se.norsazo.player.analytics.AnalyticsCollector;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.exoplayer.ExoVideoPlayer;
import se.norsazo.player.registry.VideoRegistry;
import se.norsazo.player.statistics.VideoPlayerStatsEventListener;
import se.norsazo.player.statistics.VideoPlayerStatsEventsProvider;

public class VideoPlayerBuilder {

    private static final String TAG = VideoPlayerBuilder.class.getSimpleName();

    private Context context;
    private VideoRegistry videoRegistry;
    /**
     * Holds the last array passed to registerEventListener; a second call replaces rather than
     * appends.
     */
    private VideoPlayerEventListener[] eventListeners;
    private VideoPlayerEventListener statisticsReporter;
    private VideoPlayerStatsEventListener statsEventListener;
    private PlaybackParameters playbackParameters;
    /**
     * Passed to the player constructor. It also gates the AnalyticsCollector, which is only
     * created when a stats listener is registered too.
     */
    private boolean detailedPlayerAnalytics;

    public VideoPlayerBuilder(Context context) {
        this.context = context;
    }

    public VideoPlayerBuilder registerEventListener(VideoPlayerEventListener... videoEventListeners) {
        this.eventListeners = videoEventListeners;
        return this;
    }

    public VideoPlayerBuilder setVideoRegistry(VideoRegistry videoRegistry) {
        this.videoRegistry = videoRegistry;
        return this;
    }

    public VideoPlayerBuilder registerStatisticsReporter(VideoPlayerEventListener statisticsReporter) {
        this.statisticsReporter = statisticsReporter;
        return this;
    }

    public VideoPlayerBuilder setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
        return this;
    }

    public VideoPlayerBuilder detailedPlayerAnalytics(boolean detailedPlayerAnalytics) {
        this.detailedPlayerAnalytics = detailedPlayerAnalytics;
        return this;
    }

    public VideoPlayerBuilder registerPlayerAnalyticsListener(VideoPlayerStatsEventListener playerStatsReporter) {
        this.statsEventListener = playerStatsReporter;
        return this;
    }

    public VideoPlayer build() {
        // Each build() makes a new player from the current fields, so one builder can produce
        // several players sharing the same listener instances.
        VideoPlayer player = new ExoVideoPlayer(context, videoRegistry, detailedPlayerAnalytics);
        // When no parameters were given, setPlaybackParameters is not called and the player keeps
        // whatever its constructor sets.
        if (playbackParameters != null) {
            player.setPlaybackParameters(playbackParameters);
        }

        if (statisticsReporter != null) {
            player.addListener(statisticsReporter);
        }

        if (eventListeners != null) {
            player.addListener(eventListeners);
        }

        // The stats listener is not attached to the player directly; it sits behind a provider
        // layer that is registered as an ordinary event listener.
        if (statsEventListener != null) {
            VideoPlayerStatsEventsProvider providerLayer = new VideoPlayerStatsEventsProvider();
            providerLayer.addListener(statsEventListener);
            player.addListener(providerLayer);
            if(detailedPlayerAnalytics) {
                // The collector reports into the same provider layer and is registered twice, as
                // an event listener and as an ExoVideoPlayer analytics listener; the cast holds
                // because player was created as an ExoVideoPlayer above.
                AnalyticsCollector analyticsCollector = new AnalyticsCollector(providerLayer);
                player.addListener(analyticsCollector);
                ((ExoVideoPlayer) player).addAnalyticsListener(analyticsCollector);
            }
        }
        return player;
    }
}
