/*
 * Reports player events to Comscore StreamingAnalytics, keeping buffering and play-suppression
 * state between events so that buffer and play notifications stay paired. Events arrive through
 * handle and are processed off the caller's thread by handleEvent, which closes any open buffering
 * period before acting on the event. LOADED and AUDIO_ONLY_STATUS events call reportStatistics,
 * which opens a new playback session and attaches metadata built from ComscoreMmsValues and
 * ComscoreClipLabels. customLabels and clientId feed that metadata and are read each time a
 * session is created.
 */
package se.norsazo.player.statistics;

import android.content.Context;
import android.os.AsyncTask;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.streaming.ContentMetadata;
import com.comscore.streaming.StreamingAnalytics;

import java.util.HashMap;
import java.util.Map;

import se.norsazo.player.R;
import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.event.VideoPlayerAudioStatusEvent;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEventListener;
import se.norsazo.player.event.VideoPlayerLoadedEvent;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.MmsStatistics;
import se.norsazo.player.model.Video;

/**
 * Maps player events to Comscore StreamingAnalytics calls; each video is a separate
 * playback session.
 */
public class DefaultComscoreStatisticsReporter implements VideoPlayerEventListener {

    private final String statsClient;
    private final String statsMmsSubsite;
    private final String statsMmsClientnr;
    private final String statsPlayerBaseName;
    private final String statsDomainName;
    private StreamingAnalytics streamingAnalytics;

    private Map<String, String> customLabels;
    private boolean suppressPlaying = false;

    private String clientId = "unset"; // to be used as cc (clientId) in mms_values

    private boolean isBuffering = false;

    /**
     * Compared against the content duration in seconds to pick the long-form media type.
     */
    private int TEN_MINUTES_IN_SECONDS = 600;

    /**
     * Sets up Comscore streaming analytics and starts the Comscore Analytics client.
     */
    public DefaultComscoreStatisticsReporter(Context context, Map<String, String> customLabels, String ccClientId) {
        // The Context-free constructor stores the settings first; the global Analytics client is
        // then configured and started below.
        this(
                context.getString(R.string.stats_client),
                context.getString(R.string.stats_mms_subsite),
                context.getString(R.string.stats_mms_clientnr),
                context.getString(R.string.stats_playername_base),
                context.getString(R.string.stats_domain_name),
                new StreamingAnalytics(), customLabels, false
        );
        // Without a client id (null) the cc value stays "unset".
        if (ccClientId != null) {
            this.clientId = ccClientId;
        }

        PublisherConfiguration configuration = new PublisherConfiguration.Builder()
                .publisherId("YOUR_PUBLISHER_ID")
                .secureTransmission(true)
                .build();
        Analytics.getConfiguration().addClient(configuration);

        // Set application name for metering.
        Analytics.getConfiguration().setApplicationName(context.getString(R.string.app_name));

        Analytics.getConfiguration().setPersistentLabel("ns_site", "mediaco");

        Analytics.start(context.getApplicationContext());
    }

    /**
     * Takes every setting directly and does no Analytics setup; the public constructors reach it
     * through the Context constructor, which adds that setup.
     */
    DefaultComscoreStatisticsReporter(String statsClient, String statsMmsSubsite, String statsMmsClientnr, String statsPlayerBaseName, String statsDomainName, StreamingAnalytics streamingAnalytics, Map<String, String> customLabels, boolean suppressPlaying) {
        this.statsClient = statsClient;
        this.statsMmsSubsite = statsMmsSubsite;
        this.statsMmsClientnr = statsMmsClientnr;
        this.statsPlayerBaseName = statsPlayerBaseName;
        this.streamingAnalytics = streamingAnalytics;
        this.customLabels = customLabels;
        this.suppressPlaying = suppressPlaying;
        this.statsDomainName = statsDomainName;
    }

    public DefaultComscoreStatisticsReporter(Context context, Map<String, String> customLabels) {
        this(context, customLabels, null);
    }

    public DefaultComscoreStatisticsReporter(Context context) {
        this(context, new HashMap<String, String>(), null);
    }

    @Override
    public void handle(final VideoPlayerEvent event) {
        // Each event is handed to AsyncTask's default executor, so handle returns at once and the
        // shared state is changed off the calling thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                handleEvent(event);
            }
        });
    }

    void handleEvent(VideoPlayerEvent event) {

        //Each video will be represented as a separate session in StreamingAnalytics.
        //the notifyEnd() call closes the current session and the notifyPlay() call will trigger the start of a new session

        boolean sendStartFromPositionComscore = !event.getVideo().isLive() && !event.getVideo().isSimulcast();

        //end an ongoing buffering state on any non-buffering event.
        if (isBuffering && event.getType() != VideoPlayerEvent.Type.BUFFERING) {
            // Reached only while a buffering period is open and the event is not BUFFERING, so
            // each notifyBufferStart is later matched by one notifyBufferStop; on-demand content
            // first reports its current position.
            if (sendStartFromPositionComscore) {
                streamingAnalytics.startFromPosition(event.getPositionInMillis());
            }
            streamingAnalytics.notifyBufferStop();
            isBuffering = false;
        }

        switch (event.getType()) {
            case VideoPlayerEvent.Type.LOADED:
                // LOADED opens a new playback session without calling notifyEnd, and clears any
                // suppression left from the previous video.
                reportStatistics(event.getVideoSession(), getAutoPlayingNextFromEvent(event), false);
                suppressPlaying = false;
                break;
            case VideoPlayerEvent.Type.AUDIO_ONLY_STATUS: {
                // Switching between audio-only and video ends the session and opens a new one with
                // the audio flag and autoplay reported as false; play is resent only if playback
                // is running.
                streamingAnalytics.notifyEnd();
                VideoPlayerAudioStatusEvent audioEvent = (VideoPlayerAudioStatusEvent) event;
                reportStatistics(event.getVideoSession(), false, audioEvent.isAudioOnly());
                if (audioEvent.isPlaying()) {
                    //Comscore: report the start position of on-demand content
                    if (sendStartFromPositionComscore) {
                        streamingAnalytics.startFromPosition(event.getPositionInMillis());
                    }
                    streamingAnalytics.notifyPlay();
                }
                break;
            }
            case VideoPlayerEvent.Type.BUFFERING:
                // When buffering starts while playing, the next PLAYING event skips notifyPlay,
                // because buffer stop has already resumed playback.
                suppressPlaying = event.getFromState() == VideoPlayerState.PLAYING;
                // Repeated BUFFERING events while already buffering only update suppressPlaying
                // and send nothing.
                if (!isBuffering) {
                    //Comscore: report the start position of on-demand content
                    if (sendStartFromPositionComscore) {
                        streamingAnalytics.startFromPosition(event.getPositionInMillis());
                    }
                    streamingAnalytics.notifyBufferStart();
                    isBuffering = true;
                }
                break;

            case VideoPlayerEvent.Type.PLAYING:
                // Example: PLAYING, then BUFFERING from PLAYING, then PLAYING yields notifyPlay,
                // notifyBufferStart, then notifyBufferStop with no second notifyPlay; the flag is
                // cleared either way, so the next PLAYING reports again.
                if (!suppressPlaying) {
                    if (sendStartFromPositionComscore) {
                        streamingAnalytics.startFromPosition(event.getPositionInMillis());
                    }
                    streamingAnalytics.notifyPlay();
                }
                suppressPlaying = false;
                break;

            case VideoPlayerEvent.Type.PAUSED:
                // PAUSED, ENDED and STOPPED also clear suppression, so a PLAYING right after them
                // sends notifyPlay.
                streamingAnalytics.notifyPause();
                suppressPlaying = false;
                break;
            case VideoPlayerEvent.Type.ENDED:
            case VideoPlayerEvent.Type.STOPPED:
                streamingAnalytics.notifyEnd();
                suppressPlaying = false;
                break;
            case VideoPlayerEvent.Type.ERROR:
                // Unlike ENDED and STOPPED, this leaves suppressPlaying unchanged.
                streamingAnalytics.notifyEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Takes effect at the next LOADED or AUDIO_ONLY_STATUS, when reportStatistics reads the labels
     * again.
     */
    public void setCustomLabels(Map<String, String> customLabels) {
        this.customLabels = customLabels;
    }

    private void reportStatistics(VideoSession session, boolean autoplaying, boolean audioOnly) {
        // Every call opens a fresh playback session before its metadata is built and set.
        streamingAnalytics.createPlaybackSession();

        Video video = session.getVideo();
        MmsStatistics mmsStatistics = video.getMmsStatistics();

        // The mms values are built first because their JSON is embedded in the clip labels under
        // mms_values; both read the current customLabels and clientId.
        ComscoreMmsValues mmsValues = new ComscoreMmsValues(statsClient, mmsStatistics.get_svt_content_type(), statsDomainName, session.getSessionId(), clientId, customLabels);
        ComscoreClipLabels clipLabels = new ComscoreClipLabels(video, audioOnly, autoplaying, statsPlayerBaseName, statsMmsClientnr, statsMmsSubsite, customLabels, mmsValues.getJson());

        ContentMetadata metadata = new ContentMetadata.Builder()
                .playlistTitle(mmsStatistics.get_ns_st_pl())
                .mediaType(getMediaTypeForMms(video))
                .customLabels(clipLabels.get())
                .build();

        streamingAnalytics.setMetadata(metadata);
    }

    /**
     * Live and simulcast give 113, on-demand content of at least ten minutes gives 112, and
     * shorter content gives 111; for example, a duration of 600 gives 112 and 599 gives 111.
     */
    int getMediaTypeForMms(Video video) {
        int mediaType;
        if (video.isLive() || video.isSimulcast()) {
            mediaType = 113;
        } else if (video.getContentDuration() >= TEN_MINUTES_IN_SECONDS) {
            mediaType = 112;
        } else {
            mediaType = 111;
        }
        return mediaType;
    }

    private boolean getAutoPlayingNextFromEvent(VideoPlayerEvent event) {
        // False unless the event is a loaded event carrying UI statistics.
        boolean autoPlaying = false;
        if (event instanceof VideoPlayerLoadedEvent) {
            VideoPlayerLoadedEvent loadedEvent = (VideoPlayerLoadedEvent) event;
            if (loadedEvent.getMmsUiStatistics() != null) {
                autoPlaying = loadedEvent.getMmsUiStatistics().isAutoPlayingNext();
            }
        }
        return autoPlaying;
    }

    /**
     * Like setCustomLabels, this is used at the next session creation; passing null replaces the
     * "unset" default.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
