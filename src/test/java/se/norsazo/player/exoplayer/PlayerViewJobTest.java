/*
 * Robolectric test of VideoPlayerFragment and PlayerView as hosted in a FragmentActivity, run
 * against a VideoApiServer that reads a temporary copy of the API data. setUp copies the data
 * tree, rewrites the dashvtt manifest's frame size to 960x720, and sets the videoapi.data property
 * to the copy before starting the server; tearDown undoes all three. The single test follows one
 * player through the activity lifecycle: view attachment, insets, the buffering spinner, the
 * shutter, the aspect ratio taken from the manifest, thumbnail scrubbing, and detachment on
 * destroy. idleUntil and ratio are static so that PlayerViewRulesTest can reuse them.
 */
package se.norsazo.player.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import se.norsazo.player.R;
import se.norsazo.player.VideoPlayer;
import se.norsazo.player.VideoPlayerBuilder;
import se.norsazo.player.VideoPlayerFragment;
import se.norsazo.player.VideoPlayerFragmentBuilder;
import se.norsazo.player.VideoPlayerState;
import se.norsazo.player.event.VideoPlayerEvent;
import se.norsazo.player.registry.DefaultVideoRegistry;
import se.norsazo.player.thumbnail.ThumbnailSurface;
import videoapi.VideoApiServer;

/** The player view as VideoPlayerActivity builds it, against the stand-in video API. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewJobTest {

    private VideoApiServer server;
    private VideoPlayer player;
    private Path data;

    @Before
    public void setUp() throws Exception {
        // A copy of the stand-in data whose dashvtt video is 4:3, so its ratio differs from the
        // 16:9 the view starts with.
        Path src = Paths.get("stubs/videoapi/data");
        data = Files.createTempDirectory("videoapi");
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk visits a directory before its contents, so each directory is created
            // before its files are copied into it. The root resolves to data itself, which
            // REPLACE_EXISTING accepts because it is still empty.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, data.resolve(src.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path mpd = data.resolve("streams/dashvtt/manifest.mpd");
        // 960 / 720 gives 4:3, about 1.333, against the 16:9, about 1.778, of the original 1024 by
        // 576.
        Files.writeString(mpd, Files.readString(mpd).replace("width=\"1024\" height=\"576\"", "width=\"960\" height=\"720\""));
        // Cleared again in tearDown, so it does not carry over to other tests in the same JVM.
        System.setProperty("videoapi.data", data.toString());
        server = VideoApiServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        if (player != null) player.release();
        server.stop();
        System.clearProperty("videoapi.data");
        try (Stream<Path> files = Files.walk(data)) {
            // Reverse order deletes files before the directories that hold them, since File.delete
            // cannot remove a directory that is not empty.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * Same stepping as PlayerTestSupport.idleUntil: 10 ms of looper time per step, with a fixed 1
     * ms sleep.
     */
    static boolean idleUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        return done.getAsBoolean();
    }

    /** The ratio the video frame takes in a 1600x900 box. */
    static float ratio(View frame) {
        // Both specs are EXACTLY with 1600 / 900 = 16:9, so any other measured ratio must come
        // from the frame's own measuring.
        frame.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        return (float) frame.getMeasuredWidth() / frame.getMeasuredHeight();
    }

    @Test
    public void fragmentShowsPlayerViewThatFollowsPlayerAndLifecycle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> types = new CopyOnWriteArrayList<>();
        player = new VideoPlayerBuilder(app)
                .setVideoRegistry(new DefaultVideoRegistry(server.getBaseUrl() + "/video/", app))
                .registerEventListener(e -> types.add(e.getType()))
                .build();
        VideoPlayerFragment fragment = new VideoPlayerFragmentBuilder(player)
                .setShowsDialog(false)
                .setToggleFullscreenOnTouch(false)
                .setEnableThumbnailScrolling(true)
                .build();
        // With setShowsDialog(false) and no frame style, the fragment is added as an ordinary
        // content view rather than a dialog.
        fragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        ActivityController<FragmentActivity> activity = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment at once, so getView below is already set.
        activity.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();

        PlayerView view = (PlayerView) fragment.getView();
        assertTrue(fragment.isVisible());
        assertTrue(view.hasPlayer());
        assertNotNull(fragment.getSubtitlesControl());
        ThumbnailSurface thumbnails = ((ExoVideoPlayerFragment) fragment).getThumbnailView();
        assertSame(view.getThumbnailSurface(), thumbnails);
        View spinner = view.findViewById(R.id.svp_player_progress_buffering);
        View shutter = view.findViewById(R.id.svp_shutter);
        View frame = view.findViewById(R.id.svp_player_video_frame);
        // Before anything loads, the shutter becomes visible within 100 ms of looper time.
        assertTrue(idleUntil(() -> shutter.getVisibility() == View.VISIBLE, 100));
        assertEquals(16f / 9f, ratio(frame), 0.01f);

        // The Rect is left, top, right, bottom, and each side becomes the matching padding of the
        // view.
        fragment.setInsets(new Rect(10, 20, 30, 40));
        assertEquals(List.of(10, 20, 30, 40), List.of(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom()));

        // Posted after the view's own update of the same event, so it sees the spinner as left by it.
        List<Boolean> spinnerAfterBuffering = new CopyOnWriteArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        // One entry is added per BUFFERING event, so List.of(true) below means exactly one
        // BUFFERING was seen, and it left the spinner visible.
        player.addListener(e -> main.post(() -> {
            if (e.getType() == VideoPlayerEvent.Type.BUFFERING) spinnerAfterBuffering.add(spinner.getVisibility() == View.VISIBLE);
        }));
        player.loadAndPlay("dashvtt", 0);
        // Waits for a PLAYING after the first BUFFERING. When neither has happened, both indexes
        // are -1 and the comparison is false.
        assertTrue(idleUntil(() -> types.lastIndexOf(VideoPlayerEvent.Type.PLAYING) > types.indexOf(VideoPlayerEvent.Type.BUFFERING)
                && !spinnerAfterBuffering.isEmpty(), 20000));
        assertEquals(List.of(true), spinnerAfterBuffering);
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, shutter.getVisibility());
        // automatic: the ratio of the loaded manifest's video
        assertEquals(4f / 3f, ratio(frame), 0.01f);

        // dashvtt's sprite has a tile every 3000 ms
        assertTrue(idleUntil(() -> thumbnails.progress(7000) == 6000, 20000));
        // The wait above ends only once sprite metadata has arrived, since from then on progress
        // rounds down to a tile start: 7000 / 3000 = 2 whole tiles, and 2 × 3000 = 6000. Showing
        // the thumbnails makes the video surface INVISIBLE; hiding them sets it back to VISIBLE.
        thumbnails.setVisible(true);
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        assertEquals(View.INVISIBLE, view.getVideoSurfaceView().getVisibility());
        thumbnails.setVisible(false);
        assertEquals(View.GONE, thumbnails.getVisibility());
        assertEquals(View.VISIBLE, view.getVideoSurfaceView().getVisibility());

        // Pausing the activity pauses the player.
        activity.pause();
        assertTrue(idleUntil(() -> player.getState() == VideoPlayerState.PAUSED, 5000));
        // Destroying the activity detaches the player from the view. After that, progress returns
        // its input unchanged, as it does before metadata has loaded.
        activity.stop().destroy();
        assertFalse(view.hasPlayer());
        assertEquals(7000, thumbnails.progress(7000));
    }
}
