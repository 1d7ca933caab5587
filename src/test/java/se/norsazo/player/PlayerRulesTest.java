/*
 * Robolectric tests of player rules against a local VideoApiServer. They cover the state machine's
 * accept-and-suppress table, how stream references are chosen, which error cause bad streams give,
 * how subtitle tracks are listed, and how PlaybackParameters compare and copy. play builds a Video
 * from inline JSON, serves it through a registry stub and records the events. Each new play
 * releases the previous player, and tearDown releases the last one.
 */
package se.norsazo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static se.norsazo.player.PlayerTestSupport.idleUntil;

import android.app.Application;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.norsazo.player.PlayerTestSupport.Events;
import se.norsazo.player.event.VideoPlayerErrorEvent;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEvent.Type;
import se.norsazo.player.event.VideoPlayerLoadedEvent;
import se.norsazo.player.event.VideoPlayerStateMachine;
import se.norsazo.player.event.VideoPlayerSubtitleStatusEvent;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.SubtitleItem;
import se.norsazo.player.model.Video;
import se.norsazo.player.registry.VideoRegistry;
import videoapi.VideoApiServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerRulesTest {

    private VideoApiServer server;
    private VideoPlayer player;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; getBaseUrl then gives the real address.
        server = VideoApiServer.start(0);
    }

    @After
    public void tearDown() {
        if (player != null) player.release();
        server.stop();
    }

    @Test
    public void stateMachineAcceptsAndSuppressesByState() {
        VideoPlayerStateMachine machine = new VideoPlayerStateMachine();
        VideoSession session = new VideoSession(new Video("v1"), "s1");
        // Each row runs in the state the previous row left, so the rows' order matters. For
        // example, PLAYING is refused in IDLE (0) and LOADING (1). ERROR is accepted in IDLE
        // without a state change. ENDED and POSITION_UPDATED are refused in BUFFERING (5), and
        // SUBTITLES_STATUS is accepted in LOADED but refused in PLAYING.
        int[][] steps = {
                // event type, accepted (1/0), state after
                {Type.PLAYING, 0, 0}, {Type.ERROR, 1, 0}, {Type.LOADING, 1, 1}, {Type.PLAYING, 0, 1},
                {Type.LOADED, 1, 2}, {Type.SUBTITLES_STATUS, 1, 2}, {Type.BUFFERING, 1, 5},
                {Type.ENDED, 0, 5}, {Type.POSITION_UPDATED, 0, 5}, {Type.PLAYING, 1, 3},
                {Type.SUBTITLES_STATUS, 0, 3}, {Type.POSITION_UPDATED, 1, 3}, {Type.AUDIO_ONLY_STATUS, 1, 3},
                {Type.PAUSED, 1, 4}, {Type.ENDED, 0, 4}, {Type.PLAYING, 1, 3}, {Type.ENDED, 1, 0},
                {Type.STOPPED, 0, 0}, {Type.LOADING, 1, 1}, {Type.STOPPED, 1, 0},
        };
        for (int[] step : steps) {
            int before = machine.getState();
            VideoPlayerEvent event = new VideoPlayerEvent(step[0], session, 0);
            // The message names the event and the state before it, so a failing row can be found
            // without counting rows.
            assertEquals(VideoPlayerEvent.typeAsString(step[0]) + " in " + VideoPlayerState.toString(before),
                    step[1] == 1, machine.updateState(event));
            assertEquals(step[2], machine.getState());
            // from and to are set on every event, accepted or not; a refused event has its to
            // state equal to its from state.
            assertEquals(before, event.getFromState());
            assertEquals(step[2], event.getToState());
        }
    }

    @Test
    public void dashIsPreferredInvalidUrlsAreSkippedLaterReferencesReplaceEarlier() throws Exception {
        String dash = server.getBaseUrl() + "/streams/dashvtt/manifest.mpd";
        String hls = server.getBaseUrl() + "/streams/hlsonly/master.m3u8";
        // DASH wins even when it is listed after HLS.
        assertTrue(loads(ref(hls, "HLS") + "," + ref(dash, "DASH")) instanceof DashManifest);
        // A DASH url with an unsupported scheme is skipped, so HLS is used.
        assertTrue(loads(ref("ftp://host/x.mpd", "DASH") + "," + ref(hls, "HLS")) instanceof HlsManifest);
        // The empty DASH url replaces the valid one before it, and since that replacement is
        // invalid, HLS is used.
        assertTrue(loads(ref(dash, "DASH") + "," + ref("", "DASH") + "," + ref(hls, "HLS")) instanceof HlsManifest);
        // Scheme matching ignores case, so "HTTP:" still counts as a valid DASH url.
        assertTrue(loads(ref(dash.replace("http:", "HTTP:"), "DASH")) instanceof DashManifest);

        // With no usable reference (a null url and an rtmp url), nothing plays and the error has
        // cause 1 rather than a playback failure.
        Events events = play(ref(null, "DASH") + "," + ref("rtmp://host/x", "HLS"));
        assertTrue(idleUntil(() -> events.count(Type.ERROR) > 0, 5000));
        assertEquals(1, ((VideoPlayerErrorEvent) events.first(Type.ERROR)).getErrorCause());
    }

    @Test
    public void manifestTheParserRejectsEndsInAPlaybackError() throws Exception {
        // Each reference points at the other format's manifest; the player tries it, the parser
        // rejects it, and the error has cause 2.
        for (String references : List.of(ref(server.getBaseUrl() + "/streams/hlsonly/master.m3u8", "DASH"),
                ref(server.getBaseUrl() + "/streams/dashvtt/manifest.mpd", "HLS"))) {
            Events events = play(references);
            // The references string is the failure message, so it names the case that failed.
            assertTrue(references, idleUntil(() -> events.count(Type.ERROR) > 0, 10000));
            assertEquals(2, ((VideoPlayerErrorEvent) events.first(Type.ERROR)).getErrorCause());
        }
    }

    @Test
    public void subtitleTracksWithoutOrWithAnUndeterminedLanguageAreListed() throws Exception {
        Events events = play(ref(server.getBaseUrl() + "/streams/nolang/manifest.mpd", "DASH"));
        assertTrue(idleUntil(() -> events.count(Type.PLAYING) > 0, 10000));
        List<String> codes = new ArrayList<>();
        for (SubtitleItem item : ((VideoPlayerSubtitleStatusEvent) events.first(Type.SUBTITLES_STATUS)).getSubtitles()) {
            codes.add(item.getLanguageCode());
        }
        // A track with no language gives a null code, and a track marked und keeps that code; both
        // are listed.
        assertEquals(Arrays.asList(null, "und"), codes);
    }

    @Test
    public void playbackParametersCompareEveryFieldAndBuildUponCopiesThem() {
        PlaybackParameters params = new PlaybackParametersBuilder().maxInitialBandwidth(500).maxBandwidth(3000)
                .playbackSpeed(1.5f).audioOnly(true).audioInBackground(true).useSpokenCaptionsAudioTrack(true)
                .useSubtitleLanguageCode("sv").build();
        PlaybackParameters copy = new PlaybackParametersBuilder().buildUpon(params).build();
        assertEquals(params, copy);
        // Defaults are in kbit/s, so 6000 becomes a 6 000 000 bit/s video cap in
        // TrackSelectorHelper.
        assertEquals(800, new PlaybackParametersBuilder().build().getMaxInitialBandwidth());
        assertEquals(6000, new PlaybackParametersBuilder().build().getMaxBandwidth());
        assertEquals(null, new PlaybackParametersBuilder().build().getSubtitleLanguageCode());
        // equals tells null and "" apart, although TrackSelectorHelper treats both as subtitles
        // off.
        assertNotEquals(new PlaybackParametersBuilder().build(), new PlaybackParametersBuilder().useSubtitleLanguageCode("").build());
        assertNotEquals(params, null);
        assertFalse(params.equals("sv"));
        // Each builder changes exactly one field from params, so each field must take part in
        // equals for every assertion to hold.
        List<PlaybackParametersBuilder> changes = List.of(
                new PlaybackParametersBuilder().buildUpon(params).maxInitialBandwidth(501),
                new PlaybackParametersBuilder().buildUpon(params).maxBandwidth(3001),
                new PlaybackParametersBuilder().buildUpon(params).playbackSpeed(1f),
                new PlaybackParametersBuilder().buildUpon(params).audioOnly(false),
                new PlaybackParametersBuilder().buildUpon(params).audioInBackground(false),
                new PlaybackParametersBuilder().buildUpon(params).useSpokenCaptionsAudioTrack(false),
                new PlaybackParametersBuilder().buildUpon(params).useSubtitleLanguageCode(""));
        for (PlaybackParametersBuilder changed : changes) {
            assertNotEquals(params, changed.build());
        }
        // buildUpon overwrites what was set before it.
        assertEquals(params, new PlaybackParametersBuilder().maxBandwidth(1).buildUpon(params).build());
    }

    private static String ref(String url, String type) {
        // Builds one videoReferences JSON object; a null url is written as JSON null rather than
        // as the text "null".
        return "{\"url\":" + (url == null ? "null" : "\"" + url + "\"") + ",\"type\":\"" + type + "\"}";
    }

    private Events play(String references) {
        Video video = new Gson().fromJson("{\"programVersionId\":\"v\",\"svtId\":\"s\",\"contentDuration\":30,"
                + "\"videoReferences\":[" + references + "]}", Video.class);
        Events events = new Events();
        if (player != null) player.release();
        // The registry stub answers lookup at once with the inline Video, so only the stream
        // requests reach the server.
        player = new VideoPlayerBuilder(RuntimeEnvironment.getApplication())
                .setVideoRegistry(new VideoRegistry() {
                    @Override
                    public void lookup(String videoId, Result result) {
                        result.onResult(video);
                    }

                    @Override
                    public void preload(String videoId) {
                    }
                })
                .registerEventListener(events)
                .build();
        player.loadAndPlay("v", 0);
        return events;
    }

    /** The manifest the player loaded with these references. */
    private Object loads(String references) throws Exception {
        Events events = play(references);
        // Waits up to 10 s for LOADED, then returns the first LOADED event's manifest so callers
        // can check its class.
        assertTrue(idleUntil(() -> events.count(Type.LOADED) > 0, 10000));
        return ((VideoPlayerLoadedEvent) events.first(Type.LOADED)).getManifest();
    }
}
