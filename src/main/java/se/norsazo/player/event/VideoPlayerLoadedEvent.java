/*
 * A LOADED event that also carries the loaded manifest and, optionally, UI statistics.
 * getAspectRatio derives the video's width-to-height ratio from a DASH or HLS manifest on its
 * first call and caches it. If no ratio can be found, it falls back to 16:9.
 */
package se.norsazo.player.event;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;

import se.norsazo.player.exoplayer.VideoSession;
import se.norsazo.player.model.MmsUiStatistics;

public class VideoPlayerLoadedEvent extends VideoPlayerEvent {

    /**
     * Typed as Object because it may be a DashManifest, an HlsManifest or something else; only the
     * first two kinds are inspected.
     */
    private Object manifest;

    /**
     * A negative value means not yet computed. The first getAspectRatio call overwrites it, and
     * later calls return the cached value.
     */
    private float aspectRatio = -1;

    private MmsUiStatistics mmsUiStatistics = null;

    public VideoPlayerLoadedEvent(VideoSession videoSession, long position, Object manifest) {
        super(VideoPlayerEvent.Type.LOADED, videoSession, position);
        this.manifest = manifest;
    }

    public VideoPlayerLoadedEvent(VideoSession videoSession, long position, Object manifest, MmsUiStatistics mmsUiStatistics) {
        this(videoSession, position, manifest);
        this.mmsUiStatistics = mmsUiStatistics;
    }

    public Object getManifest() {
        return manifest;
    }


    public float getAspectRatio() {
        if (aspectRatio < 0) {
            // Set before the manifest is inspected, so an unknown manifest type, several periods
            // or no video track all leave 16:9 as the result.
            aspectRatio = 16f / 9f;
       try {
           if (manifest instanceof DashManifest) {
               DashManifest dashManifest = (DashManifest) manifest;
               // Example: a single-period DASH manifest whose first video representation is
               // 1280x720 yields 1280/720 ≈ 1.778.
               if (dashManifest.getPeriodCount() == 1) {
                   Period period = dashManifest.getPeriod(0);
                   for (AdaptationSet adaptationSet : period.adaptationSets) {
                       if (adaptationSet.type == C.TRACK_TYPE_VIDEO) {
                           Representation representation = adaptationSet.representations.get(0);
                           //TODO: When the need arises this should be able to handle DashManifest with multiple periods
                           aspectRatio = (float) representation.format.width / (float) representation.format.height;
                           break;
                       }
                   }
               }
           } else if (manifest instanceof HlsManifest) {
               // Adaptive stream
               for (HlsMasterPlaylist.Variant video : ((HlsManifest) manifest).masterPlaylist.variants) {
                   // Variants whose width is not positive are skipped. If no variant has a width,
                   // 16:9 stays.
                   if (video.format.width > 0) {
                       // (Just pick the first variant with a known width for this purpose)
                       aspectRatio = (float) video.format.width / (float) video.format.height;
                       break;
                   }
               }
           }
       } catch (Exception e) {
           // Covers failures such as a video adaptation set with no representations, where get(0)
           // throws.
           aspectRatio = 16f / 9f;
       }
        }

        return aspectRatio;
    }

    public MmsUiStatistics getMmsUiStatistics() {
        return mmsUiStatistics;
    }

}
