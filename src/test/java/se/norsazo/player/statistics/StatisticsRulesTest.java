/*
 * Checks the player statistics rules under Robolectric. It covers the label map built for a clip,
 * the mms values JSON, the media type codes chosen from duration and liveness, and how a client id
 * reaches the reporter's mms values. It also checks when the stats events provider sends started,
 * completed and heart beat events. Every video comes from one Gson helper, so cases differ only in
 * duration, live flag and ns_st_cl. Reporter labels are read back through a chain of private
 * fields, and provider output is compared as lists of integer event types.
 */
package se.norsazo.player.statistics;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.event.VideoPlayerEvent.Type;
import se.norsazo.player.event.VideoPlayerPositionUpdatedEvent;
import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.Video;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatisticsRulesTest {

    /**
     * Parses JSON with Gson so that a test sets only contentDuration, live and the ns_st_cl
     * string. The label assertions rely on the fixed values here: ns_st_pr Prog, ns_st_ep Ep,
     * mms_tid 7 and svt_content_type barn.
     */
    private static Video video(int duration, boolean live, String clipLength) {
        return new Gson().fromJson("{\"programVersionId\":\"p1\",\"svtId\":\"s1\",\"contentDuration\":" + duration
                + ",\"live\":" + live + ",\"mmsStatistics\":{\"ns_st_pr\":\"Prog\",\"ns_st_ep\":\"Ep\",\"ns_st_cl\":\""
                + clipLength + "\",\"mms_tid\":\"7\",\"svt_content_type\":\"barn\"}}", Video.class);
    }

    @Test
    public void comscoreLabelsAndMediaTypes() throws Exception {
        // A mutable copy of the custom labels. The assertions show that ns_st_mp is kept as given,
        // while mms_values is replaced by the constructor's last argument, "{}".
        Map<String, String> custom = new HashMap<>(Map.of("ns_st_mp", "custom", "mms_values", "x"));
        // ns_st_cl is empty and the duration is 90, so ns_st_cl comes out as 90000: the duration
        // in seconds times 1000. With both boolean flags true, the labels report audio and
        // mms_auto yes.
        Map<String, String> labels = new ComscoreClipLabels(video(90, false, ""), true, true, "player",
                "123", "sub", custom, "{}").get();
        assertEquals("Prog", labels.get("ns_st_pr"));
        assertEquals("Ep", labels.get("ns_st_ep"));
        // A non-live video gives ns_st_li 0.
        assertEquals("0", labels.get("ns_st_li"));
        assertEquals("audio", labels.get("ns_st_ty"));
        assertEquals("90000", labels.get("ns_st_cl"));
        assertEquals("7", labels.get("mms_tid"));
        assertEquals("yes", labels.get("mms_auto"));
        assertEquals("custom", labels.get("ns_st_mp"));
        assertEquals("{}", labels.get("mms_values"));

        // A non-empty ns_st_cl of 40000 is passed through instead of being derived from the
        // duration. With both flags false, the type is video and mms_auto is no.
        labels = new ComscoreClipLabels(video(90, false, "40000"), false, false, "p", "1", "s", Map.of(), "").get();
        assertEquals("40000", labels.get("ns_st_cl"));
        assertEquals("video", labels.get("ns_st_ty"));
        assertEquals("no", labels.get("mms_auto"));
        labels = new ComscoreClipLabels(video(90, true, "40000"), false, false, "p", "1", "s", Map.of(), "").get();
        // For a live video ns_st_li becomes 1 and ns_st_cl becomes 0, even though a clip length of
        // 40000 was given.
        assertEquals("1", labels.get("ns_st_li"));
        assertEquals("0", labels.get("ns_st_cl"));

        // content_type comes from the second argument, session_id from the fourth and cc from the
        // fifth. Entries of the map, such as svt_app, are merged into the same JSON object.
        JSONObject values = new JSONObject(new ComscoreMmsValues("client", "barn", "domain", "s9", "cc1",
                Map.of("svt_app", "barnplay")).getJson());
        assertEquals("barn", values.getString("content_type"));
        assertEquals("s9", values.getString("session_id"));
        assertEquals("cc1", values.getString("cc"));
        assertEquals("barnplay", values.getString("svt_app"));

        DefaultComscoreStatisticsReporter reporter = new DefaultComscoreStatisticsReporter(
                "c", "n", "nr", "p", "d", null, Map.of(), false);
        // 599 seconds non-live gives 111 and 600 gives 112, so 600 is the first length in the
        // longer class. A live video gives 113, here with a duration of 60.
        assertEquals(111, reporter.getMediaTypeForMms(video(599, false, "")));
        assertEquals(112, reporter.getMediaTypeForMms(video(600, false, "")));
        assertEquals(113, reporter.getMediaTypeForMms(video(60, true, "")));
    }

    @Test
    public void clientIdGivenToTheReporterIsTheMmsValuesCc() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each pair is the client id handed to the reporter and the cc expected in the mms_values
        // JSON. A null client id comes out as unset.
        for (String[] given : new String[][]{{"cc7", "cc7"}, {null, "unset"}}) {
            DefaultComscoreStatisticsReporter reporter = new DefaultComscoreStatisticsReporter(app, Map.of(), given[0]);
            // The labels are read after a LOADED event for a 90-second non-live video, from the
            // private chain streamingAnalytics, metadata, customLabels.
            reporter.handleEvent(new VideoPlayerEvent(Type.LOADED, new VideoSession(video(90, false, ""), "s1"), 0));
            Map<?, ?> labels = (Map<?, ?>) field(reporter, "streamingAnalytics", "metadata", "customLabels");
            assertEquals(given[1], new JSONObject((String) labels.get("mms_values")).getString("cc"));
        }
    }

    /** What the reporter told the Comscore stand-in, which keeps it to itself. */
    private static Object field(Object object, String... names) throws Exception {
        // Each name is looked up with getDeclaredField on the runtime class of the previous value.
        // Only fields declared on that class itself are found, not inherited ones, and a missing
        // name throws NoSuchFieldException.
        for (String name : names) {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            object = field.get(object);
        }
        return object;
    }

    @Test
    public void providerSendsStartedAndCompletedOncePerVideoAndHeartBeats() {
        List<VideoPlayerStatsEvent> sent = new ArrayList<>();
        VideoPlayerStatsEventsProvider provider = new VideoPlayerStatsEventsProvider(60000);
        provider.addListener(sent::add);
        VideoSession session = new VideoSession(video(100, false, ""), "s1");

        // Before any PLAYING event, the first position update already sends a heart beat. Event
        // type 2 is HEART_BEAT, as the next assertion shows.
        provider.handle(position(session, 95000));
        assertEquals(List.of(VideoPlayerStatsEvent.Type.HEART_BEAT), types(sent));
        provider.handle(new VideoPlayerEvent(Type.PLAYING, session, 0));
        provider.handle(new VideoPlayerEvent(Type.PLAYING, session, 0));
        provider.handle(position(session, 90000));
        provider.handle(position(session, 95000));
        provider.handle(position(session, 99000));
        // Started (0) is sent once despite two PLAYING events. The positions 90000 and 95000 add
        // nothing. 99000 of 100000 sends completed (1).
        assertEquals(List.of(2, 0, 1), types(sent));
        assertEquals("s1", sent.get(2).getSessionId());

        // After a new LOADED event, started and completed are sent again for the same session.
        // This time 96000 already completes, whereas 95000 did not above.
        provider.handle(new VideoPlayerEvent(Type.LOADED, session, 0));
        provider.handle(new VideoPlayerEvent(Type.PLAYING, session, 0));
        provider.handle(position(session, 96000));
        assertEquals(List.of(2, 0, 1, 0, 1), types(sent));

        sent.clear();
        VideoSession live = new VideoSession(video(100, true, ""), "s2");
        // With -1 each position update in this run sends a heart beat. For the live session none
        // of them completes, even at 99500 of 100000.
        VideoPlayerStatsEventsProvider everyTime = new VideoPlayerStatsEventsProvider(-1);
        everyTime.addListener(sent::add);
        everyTime.handle(new VideoPlayerEvent(Type.PLAYING, live, 0));
        everyTime.handle(position(live, 99000));
        everyTime.handle(position(live, 99500));
        assertEquals(List.of(0, 2, 2), types(sent));
    }

    /**
     * The second argument of update is 100000 for every event built here, the same as the
     * 100-second video duration.
     */
    private static VideoPlayerEvent position(VideoSession session, long positionInMillis) {
        VideoPlayerPositionUpdatedEvent event = new VideoPlayerPositionUpdatedEvent(session);
        event.update(positionInMillis, 100000);
        return event;
    }

    private static List<Integer> types(List<VideoPlayerStatsEvent> events) {
        List<Integer> types = new ArrayList<>();
        for (VideoPlayerStatsEvent e : events) types.add(e.getType());
        return types;
    }
}
