/*
 * Robolectric tests of PlayerView and thumbnail rules that need no playing video. One test covers
 * how the aspect_ratio attribute sets the video frame's measured ratio. The other covers how
 * ThumbnailSurface maps a position to a sprite tile and a snapped position once sheet metadata has
 * loaded, and how clearing it undoes this. ratio and idleUntil come from PlayerViewJobTest.
 */
package se.norsazo.player.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static se.norsazo.player.exoplayer.PlayerViewJobTest.idleUntil;
import static se.norsazo.player.exoplayer.PlayerViewJobTest.ratio;

import android.app.Application;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.player.R;
import se.norsazo.player.model.ThumbnailReference;
import se.norsazo.player.thumbnail.ThumbnailSprite;
import se.norsazo.player.thumbnail.ThumbnailSurface;
import videoapi.VideoApiServer;

/** The player view's rules: the aspect-ratio attribute, tile selection and clamping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerViewRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private float ratioOf(String aspectRatio) {
        // Builds the view from an attribute set that holds only aspect_ratio.
        PlayerView view = new PlayerView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect_ratio, aspectRatio).build());
        return ratio(view.findViewById(R.id.svp_player_video_frame));
    }

    @Test
    public void aspectRatioAttribute() {
        // Both "/" and ":" separate width and height. "automatic", "wide" and a missing attribute
        // all measure as 16:9, and non-numeric parts throw NumberFormatException.
        assertEquals(4f / 3f, ratioOf("4/3"), 0.01f);
        assertEquals(1f, ratioOf("1:1"), 0.01f);
        assertEquals(16f / 9f, ratioOf("automatic"), 0.01f);
        assertEquals(16f / 9f, ratioOf("wide"), 0.01f);
        assertEquals(16f / 9f, ratio(new PlayerView(app).findViewById(R.id.svp_player_video_frame)), 0.01f);
        assertThrows(NumberFormatException.class, () -> ratioOf("a:b"));
    }

    @Test
    public void tileSelectionAndClamping() throws Exception {
        // The server supplies the sprite image named in the sheet below.
        VideoApiServer server = VideoApiServer.start(0);
        try {
            ThumbnailSprite sprite = new ThumbnailSprite(app);
            ThumbnailSurface surface = new ThumbnailSurface(app);
            surface.setSpriteSheet(sprite);
            List<Boolean> requests = new ArrayList<>();
            // Each boolean the surface passes to its listener is recorded, and the whole sequence
            // is checked at the end.
            surface.setListener(requests::add);
            // Before any metadata arrives, progress returns the position unchanged.
            assertEquals(5000, surface.progress(5000));
            surface.setVisible(true);

            // 5 x 2 tiles, one every 4000 ms
            ThumbnailReference sheet = new Gson().fromJson("{spriteSheetUrl:'" + server.getBaseUrl()
                    + "/images/sprite.png',thumbnailWidth:64,thumbnailHeight:36,noOfColumns:5,noOfRows:2,"
                    + "timeBetweenThumbnailsInMillis:4000}", ThumbnailReference.class);
            surface.setThumbnailMetadata(sheet);
            // Once the sheet has loaded, 5000 / 4000 = 1 whole step, giving tile 1 and position
            // 4000.
            assertTrue(idleUntil(() -> surface.progress(5000) == 4000, 20000));
            assertEquals(1, sprite.getSelectedSpriteNo());
            // 29999 / 4000 = 7 whole steps gives 28000 and tile 7.
            assertEquals(28000, surface.progress(29999));
            assertEquals(7, sprite.getSelectedSpriteNo());
            // Past the last tile the tile is clamped, the returned position is not.
            assertEquals(48000, surface.progress(48500));
            // 48500 / 4000 = 12 whole steps gives 48000, but 5 × 2 = 10 tiles allow an index of 9
            // at most.
            assertEquals(9, sprite.getSelectedSpriteNo());
            // A negative position yields 0 for both the position and the tile.
            assertEquals(0, surface.progress(-100));
            assertEquals(0, sprite.getSelectedSpriteNo());
            surface.setVisible(true);

            // Clearing drops the loaded sheet, so positions are passed through again.
            surface.clear();
            assertEquals(5000, surface.progress(5000));
            surface.setVisible(true);
            // Null metadata leaves the surface passing positions through.
            surface.setThumbnailMetadata(null);
            assertEquals(5000, surface.progress(5000));
            // A sheet still on its way when the surface is cleared is dropped.
            surface.setThumbnailMetadata(sheet);
            surface.clear();
            // For the whole 5000 ms budget the dropped sheet never takes effect.
            assertFalse(idleUntil(() -> surface.progress(5000) != 5000, 5000));
            assertEquals(List.of(false, true, false), requests);
        } finally {
            server.stop();
        }
    }
}
