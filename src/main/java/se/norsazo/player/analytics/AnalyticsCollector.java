/*
 * Collects per-stream figures from two feeds. ExoPlayer's AnalyticsListener callbacks add up
 * dropped frames, loaded bytes, bandwidth estimates and load errors. The player's own events mark
 * the first PLAYING and the end of the stream. preparing must run before each stream: it resets
 * every figure and sets streamUri, which marks that a report is still owed. Every method is
 * synchronized, so the figures stay consistent whichever thread each callback arrives on.
 */
package se.norsazo.player.analytics;

import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;
import java.util.HashMap;

import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.statistics.VideoPlayerStatsEventsProvider;

/**
 * Detailed player analytics. It measures each prepared stream (what was prepared, the start-up
 * time, dropped frames, bandwidth and load errors) and reports the figures as one REPORT event
 * when that playback ends, stops or fails.
 */
public class AnalyticsCollector implements VideoPlayerEventListener, AnalyticsListener {

    private final VideoPlayerStatsEventsProvider statsProvider;
    private DefaultTrackSelector trackSelector;

    private String streamUri;
    private long startPositionInMillis;
    private long preparedAtMillis;
    /**
     * -1 means no PLAYING has been seen since preparing, so only the first PLAYING is timed.
     */
    private long startupTimeInMillis = -1;
    private long droppedFrames;
    private long bytesLoaded;
    /**
     * -1 until the first bandwidth estimate arrives, and reported as -1 if none does.
     */
    private long bitrateEstimate = -1;
    private long loadErrors;

    public AnalyticsCollector(VideoPlayerStatsEventsProvider statsProvider) {
        this.statsProvider = statsProvider;
    }

    public synchronized void setTrackSelector(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    /**
     * Starts the figures for a stream that the player is about to prepare.
     */
    public synchronized void preparing(Uri streamUri, long startPositionInMillis) {
        // String.valueOf turns a null Uri into the text "null", so streamUri is non-null after any
        // preparing call and a report will follow.
        this.streamUri = String.valueOf(streamUri);
        this.startPositionInMillis = startPositionInMillis;
        // elapsedRealtime is monotonic, so the start-up time is not affected by wall-clock
        // changes.
        preparedAtMillis = SystemClock.elapsedRealtime();
        startupTimeInMillis = -1;
        droppedFrames = 0;
        bytesLoaded = 0;
        bitrateEstimate = -1;
        loadErrors = 0;
    }

    @Override
    public synchronized void handle(VideoPlayerEvent event) {
        switch (event.getType()) {
            case VideoPlayerEvent.Type.PLAYING:
                // Example: prepared at 10000 ms elapsed, with the first PLAYING at 11250, gives
                // 1250 ms. A PLAYING after a later pause leaves it unchanged, and a PLAYING before
                // any preparing is ignored.
                if (streamUri != null && startupTimeInMillis < 0) {
                    startupTimeInMillis = SystemClock.elapsedRealtime() - preparedAtMillis;
                }
                break;
            case VideoPlayerEvent.Type.ENDED:
            case VideoPlayerEvent.Type.STOPPED:
            case VideoPlayerEvent.Type.ERROR:
                // Clearing streamUri after reporting means ENDED followed by STOPPED for the same
                // stream gives only one report.
                if (streamUri != null) {
                    report(event);
                    streamUri = null;
                }
                break;
        }
    }

    private void report(VideoPlayerEvent event) {
        HashMap<String, Long> numbers = new HashMap<>();
        numbers.put("startPositionMs", startPositionInMillis);
        // The end position comes from the ending event; the start position comes from preparing.
        numbers.put("endPositionMs", event.getPositionInMillis());
        numbers.put("startupTimeMs", startupTimeInMillis);
        numbers.put("droppedFrames", droppedFrames);
        numbers.put("bytesLoaded", bytesLoaded);
        numbers.put("bitrateEstimate", bitrateEstimate);
        numbers.put("loadErrors", loadErrors);
        // Present only after setTrackSelector; it holds the cap currently set on the selector, in
        // bit/s.
        if (trackSelector != null) {
            numbers.put("maxVideoBitrate", (long) trackSelector.getParameters().maxVideoBitrate);
        }
        HashMap<String, String> strings = new HashMap<>();
        strings.put("streamUri", streamUri);
        strings.put("endReason", VideoPlayerEvent.typeAsString(event.getType()));
        statsProvider.playerStatsForVideo(event.getVideoSession(), numbers, strings);
    }

    @Override
    public synchronized void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        this.droppedFrames += droppedFrames;
    }

    @Override
    public synchronized void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        // Bytes add up across every estimate, while the bitrate keeps only the latest value.
        bytesLoaded += totalBytesLoaded;
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public synchronized void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        loadErrors++;
    }
}
