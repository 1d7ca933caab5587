/*
 * Robolectric tests that run whole playback jobs on a VideoPlayer built through PlayerTestSupport,
 * against a VideoApiServer started fresh for each test. player() stores the built player in a
 * field so that tearDown can release it before the server stops. events and stats gather
 * everything the player emits, and each assertion polls them with idleUntil. The tests cover play,
 * pause, seek and end; a failed lookup; a surface given before the first load; stream and subtitle
 * choice; track-selector changes; background audio with its notification service and receiver; and
 * the order of statistics events.
 */
package se.norsazo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.norsazo.player.PlayerTestSupport.build;
import static se.norsazo.player.PlayerTestSupport.idleUntil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SubtitleView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.norsazo.player.PlayerTestSupport.Events;
import se.norsazo.player.audioservice.AudioIntentReceiver;
import se.norsazo.player.audioservice.AudioOnlyNotificationService;
import se.norsazo.player.event.VideoPlayerAudioStatusEvent;
import se.norsazo.player.event.VideoPlayerErrorEvent;
import se.norsazo.player.event.VideoPlayerEvent.Type;
import se.norsazo.player.event.VideoPlayerLoadedEvent;
import se.norsazo.player.event.VideoPlayerSpokenCaptionsEvent;
import se.norsazo.player.event.VideoPlayerSubtitleStatusEvent;
import se.norsazo.player.exoplayer.ExoPlayerSubtitlesControl;
import se.norsazo.player.exoplayer.ExoVideoPlayer;
import se.norsazo.player.exoplayer.PlayerInstanceKeeper;
import se.norsazo.player.registry.VideoRegistry;
import se.norsazo.player.statistics.VideoPlayerStatsEvent;
import videoapi.VideoApiServer;

/** Playback, stream choice, subtitles, background audio and statistics against the stand-in video API; ExoPlayer has no decoders here, text still renders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    /**
     * Thread-safe for the same reason as Events.list: analytics events are appended while the test
     * thread reads the list.
     */
    private final List<VideoPlayerStatsEvent> stats = new CopyOnWriteArrayList<>();
    private VideoApiServer server;
    private VideoPlayer player;

    @Before
    public void setUp() throws Exception {
        server = VideoApiServer.start(0);
    }

    @After
    public void tearDown() {
        // Released before the server stops, so that the player's last requests still have
        // somewhere to go.
        if (player != null) player.release();
        server.stop();
    }

    private VideoPlayer player(boolean detailed, PlaybackParameters params) {
        // The registry resolves video ids under the server's /video/ path.
        player = build(app, server.getBaseUrl() + "/video/", events, stats, detailed, params);
        return player;
    }

    @Test
    public void playsPausesSeeksEndsAndReportsFailedLookup() throws Exception {
        player(false, new PlaybackParametersBuilder().build()).loadAndPlay("dashvtt", 0);
        assertTrue(idleUntil(() -> events.count(Type.PLAYING) > 0, 20000));
        VideoPlayerLoadedEvent loaded = (VideoPlayerLoadedEvent) events.first(Type.LOADED);
        assertTrue(loaded.getManifest() instanceof DashManifest);
        // 1024 by 576 are the dashvtt manifest's frame size, so the ratio is about 1.778.
        assertEquals(1024f / 576f, loaded.getAspectRatio(), 0.001f);
        assertEquals("Bussen", loaded.getVideo().getProgramTitle());

        player.pause();
        assertTrue(idleUntil(() -> events.count(Type.PAUSED) > 0, 5000));
        assertEquals(VideoPlayerState.PAUSED, player.getState());
        // The count is taken before the seek, so the wait below is for a PLAYING that comes after
        // the seek and not the earlier one.
        int playing = events.count(Type.PLAYING);
        player.seek(20000);
        assertTrue(idleUntil(() -> events.count(Type.PLAYING) > playing, 5000));
        assertTrue(player.getPositionInMillis() >= 20000);
        assertTrue(idleUntil(() -> events.count(Type.ENDED) > 0, 20000));
        assertTrue(events.count(Type.POSITION_UPDATED) > 0);
        // Checked after ENDED, so the list holds the whole session. Leaving out the frequent and
        // timing-dependent types keeps the expected sequence fixed from run to run.
        assertEquals(List.of(0, 1, 3, 4, 3, 5), events.typesWithout(Type.BUFFERING, Type.POSITION_UPDATED,
                Type.SUBTITLES_STATUS, Type.SPOKEN_CAPTIONS_STATUS));
        assertEquals(VideoPlayerState.IDLE, player.getState());

        // The same player and event list are reused, so the earlier session's events stay in the
        // list. first(ERROR) still finds this failure, because the earlier session produced no
        // ERROR.
        player.loadAndPlay("nosuchvideo", 0);
        assertTrue(idleUntil(() -> events.count(Type.ERROR) > 0, 5000));
        VideoPlayerErrorEvent error = (VideoPlayerErrorEvent) events.first(Type.ERROR);
        assertEquals(1, error.getErrorCause());
        assertTrue(error.getException() instanceof VideoRegistry.VideoLookupException);
    }

    @Test
    public void surfaceGivenBeforeTheFirstLoadIsOnlyAttached() throws Exception {
        ExoVideoPlayer exo = (ExoVideoPlayer) player(false, new PlaybackParametersBuilder().build());
        List<MediaLoadData> manifestLoads = new CopyOnWriteArrayList<>();
        exo.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onLoadStarted(EventTime time, LoadEventInfo info, MediaLoadData data) {
                // Only manifest loads are counted, and one is made per media source that gets
                // prepared.
                if (data.dataType == C.DATA_TYPE_MANIFEST) manifestLoads.add(data);
            }
        });
        // As PlayerView hands over a surface that exists before the player has loaded anything.
        Surface surface = new Surface(new SurfaceTexture(0));
        // The dynamic proxy answers every SurfaceHolder call with the same Surface, so getSurface
        // hands the player that Surface.
        exo.setSurface((SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> surface));
        exo.loadAndPlay("dashvtt", 20000);
        // Slow steps leave time for a second media source, were one built, to be prepared.
        assertTrue(idleUntil(() -> exo.getPositionInMillis() > 22000, 20000, 5));
        // Exactly one manifest load shows that setting the surface before loadAndPlay did not
        // cause a second source to be built and prepared.
        assertEquals(1, manifestLoads.size());
    }

    @Test
    public void followsResolveKeepsEmbeddedSubtitlesFallsBackToHlsSideloadsVtt() throws Exception {
        // Detailed analytics are on here, because the stream URI is read below from the last
        // statistics event, the REPORT.
        player(true, new PlaybackParametersBuilder().build()).loadAndPlay("dashsubs", 0);
        assertTrue(idleUntil(() -> events.count(Type.PLAYING) > 0, 20000));
        VideoPlayerSubtitleStatusEvent subtitles = (VideoPlayerSubtitleStatusEvent) events.first(Type.SUBTITLES_STATUS);
        assertEquals(1, subtitles.getSubtitles().size());
        assertEquals("sv", subtitles.getSubtitles().get(0).getLanguageCode());
        assertTrue(player.hasSubtitles());
        player.stop();
        // stop() is what ends the session and leads to the REPORT, so the wait is for the newest
        // statistics event to be of that type.
        assertTrue(idleUntil(() -> !stats.isEmpty() && stats.get(stats.size() - 1).getType() == VideoPlayerStatsEvent.Type.REPORT, 2000));
        String streamUri = stats.get(stats.size() - 1).getStringValues().get("streamUri");
        // The URI is also the assertion message, so a failure shows which stream was used.
        assertTrue(streamUri, streamUri.endsWith("/cdn2/streams/dashsubs/manifest.mpd"));

        player.loadAndPlay("hlsonly", 0);
        // The first video already produced one LOADED, so a second LOADED marks the load of
        // hlsonly.
        assertTrue(idleUntil(() -> events.count(Type.LOADED) > 1, 20000));
        assertTrue(((VideoPlayerLoadedEvent) events.last(Type.LOADED)).getManifest() instanceof HlsManifest);

        List<Cue> cues = new CopyOnWriteArrayList<>();
        ((ExoVideoPlayer) player).setCueListener(cues::addAll);
        // The subtitle language is set before the load, so the text track is chosen from the start
        // and cues arrive without any call to activate it.
        player.setPlaybackParameters(new PlaybackParametersBuilder().useSubtitleLanguageCode("sv").build());
        player.loadAndPlay("dashvtt", 0);
        assertTrue(idleUntil(() -> !cues.isEmpty(), 20000));
        assertEquals("Här kommer bussen.", cues.get(0).text.toString());
    }

    @Test
    public void subtitlesSpokenCaptionsAudioOnlyAndMaxBandwidth() throws Exception {
        ExoVideoPlayer exo = (ExoVideoPlayer) player(false, new PlaybackParametersBuilder().build());
        // The control drives subtitle and spoken-caption choice on exo and draws cues into the
        // SubtitleView.
        ExoPlayerSubtitlesControl control = new ExoPlayerSubtitlesControl(new SubtitleView(app), app, exo);
        List<Cue> cues = new CopyOnWriteArrayList<>();
        // Every cue batch goes both into the test's list and on to the control, as a real view
        // would receive it.
        exo.setCueListener(list -> {
            cues.addAll(list);
            control.onCues(list);
        });
        exo.loadAndPlay("dashsubs", 0);
        assertTrue(idleUntil(() -> events.count(Type.PLAYING) > 0, 20000));
        assertTrue(((VideoPlayerSpokenCaptionsEvent) events.first(Type.SPOKEN_CAPTIONS_STATUS)).isSpokenCaptionsAvailable());
        // Two seconds of playback with no cues show that text is off until a language is
        // activated.
        assertTrue(idleUntil(() -> exo.getPositionInMillis() > 2000, 5000));
        assertTrue("subtitles start switched off", cues.isEmpty());

        control.activateSubtitle("sv");
        // The budget is longer here, because the wait covers the track switch and then the next
        // cue's start time.
        assertTrue(idleUntil(() -> !cues.isEmpty(), 30000));
        // Any of three texts is accepted, since which cue shows first depends on the position when
        // the switch takes effect.
        assertTrue(List.of("Hej och välkomna!", "Nu går vi ut i skogen.", "Titta, en ekorre!")
                .contains(cues.get(0).text.toString()));
        // The selector is reached through reflection, so the assertions can read the parameters
        // actually applied to ExoPlayer.
        DefaultTrackSelector selector = trackSelector(exo);
        assertEquals(List.of("sv"), selector.getParameters().preferredTextLanguages);

        control.enableSpokenCaptions(true);
        assertTrue(exo.getPlaybackParameters().useSpokenCaptionsAudioTrack());
        assertEquals(List.of("sv-x-tal"), selector.getParameters().preferredAudioLanguages);

        // buildUpon starts from the current parameters, so the spoken-caption and subtitle
        // settings are kept while audioOnly and maxBandwidth are added.
        exo.setPlaybackParameters(new PlaybackParametersBuilder().buildUpon(exo.getPlaybackParameters())
                .audioOnly(true).maxBandwidth(800).build());
        assertTrue(selector.getParameters().getRendererDisabled(0));
        // A maxBandwidth of 800 becomes an ExoPlayer maxVideoBitrate of 800 × 1000 = 800000 bits
        // per second.
        assertEquals(800000, selector.getParameters().maxVideoBitrate);

        // An empty language code switches subtitles off, which clears the preferred text
        // languages.
        control.activateSubtitle("");
        assertTrue(selector.getParameters().preferredTextLanguages.isEmpty());
    }

    @Test
    public void audioInBackgroundNotificationAndReceiver() throws Exception {
        ExoVideoPlayer exo = (ExoVideoPlayer) player(false,
                new PlaybackParametersBuilder().audioInBackground(true).build());
        exo.loadAndPlay("dashvtt", 0);
        // Both the position and the state are required, so the lifecycle pause below happens
        // during real playback and not during start-up.
        assertTrue(idleUntil(() -> exo.getPositionInMillis() > 1000 && exo.getState() == VideoPlayerState.PLAYING, 20000));

        // With audioInBackground set, a lifecycle pause switches to audio only and keeps playing,
        // as the status event below shows.
        exo.onLifecyclePause();
        VideoPlayerAudioStatusEvent toAudio = (VideoPlayerAudioStatusEvent) events.first(Type.AUDIO_ONLY_STATUS);
        assertTrue(toAudio.isAudioOnly() && toAudio.isPlaying());
        assertTrue(exo.getPlaybackParameters().isAudioOnly());
        // The player is held by the instance keeper, which is where the service and the receiver
        // find it.
        assertSame(exo, PlayerInstanceKeeper.getInstance().getPlayer());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("resume", started.getAction());

        // The service is built with the intent the player started, then taken through create and
        // one start command.
        AudioOnlyNotificationService service = Robolectric.buildService(AudioOnlyNotificationService.class, started)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Pausa", notification.actions[0].title);
        assertEquals("Avsluta", notification.actions[1].title);
        // A channel with importance NONE would hide the foreground notification, so the test
        // checks that it is not NONE.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance());
        // The system restarts the sticky service with no intent while the player is still kept.
        AudioOnlyNotificationService restarted = Robolectric.buildService(AudioOnlyNotificationService.class).create().get();
        // Both a null intent and an intent with no action must still return START_STICKY.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2));
        assertEquals(Service.START_STICKY, restarted.onStartCommand(new Intent(), 0, 3));

        // The toggle action reaches the kept player, which pauses it, so a PAUSED event follows.
        new AudioIntentReceiver().onReceive(app, new Intent(AudioOnlyNotificationService.ACTION_TOGGLE_PLAYBACK));
        assertTrue(idleUntil(() -> events.count(Type.PAUSED) > 0, 5000));

        exo.onLifecycleResume();
        // There are two AUDIO_ONLY_STATUS events: one from going to the background and one from
        // returning.
        assertEquals(2, events.count(Type.AUDIO_ONLY_STATUS));
        assertFalse(exo.getPlaybackParameters().isAudioOnly());
        // Resuming stops the notification service with the leave action.
        assertEquals("leave", shadowOf(app).getNextStoppedService().getAction());
    }

    @Test
    public void statisticsStartedHeartBeatCompletedAndReport() throws Exception {
        player(true, new PlaybackParametersBuilder().build()).loadAndPlay("dashvtt", 0);
        // Positions come from a Timer every 300 ms of real time: slow steps let some fall in the last 10%.
        assertTrue(idleUntil(() -> events.count(Type.ENDED) > 0, 40000, 3));
        // REPORT may arrive after ENDED, so it gets a wait of its own.
        assertTrue(idleUntil(() -> types().contains(VideoPlayerStatsEvent.Type.REPORT), 1000));
        List<Integer> types = types();
        assertEquals(Integer.valueOf(VideoPlayerStatsEvent.Type.STARTED), types.get(0));
        assertTrue(types.contains(VideoPlayerStatsEvent.Type.HEART_BEAT));
        // The first index equals the last index only if COMPLETED occurs at most once, and the
        // check that follows requires it to occur and not be first. For example, indexOf returns
        // -1 when it is missing, which fails that check.
        assertEquals(types.indexOf(VideoPlayerStatsEvent.Type.COMPLETED), types.lastIndexOf(VideoPlayerStatsEvent.Type.COMPLETED));
        assertTrue(types.indexOf(VideoPlayerStatsEvent.Type.COMPLETED) > 0);
        // Indexes from types() still match stats, because stats is only ever appended to.
        VideoPlayerStatsEvent report = stats.get(types.indexOf(VideoPlayerStatsEvent.Type.REPORT));
        assertEquals("ENDED", report.getStringValues().get("endReason"));
        // The report carries the video found by the lookup for dashvtt.
        assertEquals("s1002", report.getVideo().getSvtId());
        assertTrue(report.getNumericValues().get("startupTimeMs") >= 0);
    }

    /**
     * Takes a snapshot of the statistics event types, in the same order as stats.
     */
    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (VideoPlayerStatsEvent e : stats) types.add(e.getType());
        return types;
    }

    private static DefaultTrackSelector trackSelector(ExoVideoPlayer player) throws Exception {
        // The field is read by name, so renaming mTrackSelector breaks this only when the test
        // runs, not when it compiles.
        Field field = ExoVideoPlayer.class.getDeclaredField("mTrackSelector");
        field.setAccessible(true);
        return (DefaultTrackSelector) field.get(player);
    }
}
