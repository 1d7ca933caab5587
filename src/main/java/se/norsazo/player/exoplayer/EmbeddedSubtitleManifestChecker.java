/*
 * Checks whether a streaming manifest offers a Swedish ("sv") subtitle track. The manifest is
 * downloaded asynchronously with the shared OkHttp client. The response body is handed to the DASH
 * or HLS parser according to the given streaming type. The parsed manifest is then scanned for a
 * text rendition or representation tagged "sv". The answer goes back through the Callback, which
 * is invoked on OkHttp's background callback thread rather than the caller's thread.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import se.norsazo.player.model.VideoReference;
import se.norsazo.player.util.HttpClient;

class EmbeddedSubtitleManifestChecker {
    private final DashManifestParser mDashManifestParser;
    private final HlsPlaylistParser mHlsPlaylistParser;
    /**
     * Client used to enqueue the manifest request; the Context constructor takes it from
     * HttpClient.instance.
     */
    private OkHttpClient mOkHttpClient;

    public interface Callback {
        void onResult(boolean isSubtitlePresent);

        void onFailure();
    }

    public EmbeddedSubtitleManifestChecker(Context context) {
        this(
                HttpClient.instance(context),
                new DashManifestParser(),
                new HlsPlaylistParser());
    }

    /**
     * Takes every collaborator explicitly, so a caller can supply its own client and parsers.
     */
    public EmbeddedSubtitleManifestChecker(
            OkHttpClient httpClient, DashManifestParser dashManifestParser,
            HlsPlaylistParser hlsPlaylistParser) {
        mOkHttpClient = httpClient;
        mDashManifestParser = dashManifestParser;
        mHlsPlaylistParser = hlsPlaylistParser;
    }

    /**
     * Returns at once; the outcome arrives later through the callback. A network error, a non-2xx
     * status or an IOException while parsing calls onFailure. A parsed manifest calls onResult
     * with whether an "sv" subtitle was found.
     */
    public void checkIfEmbeddedSubtitlesArePresent(VideoReference.StreamingType streamingType,
                                                   String manifestUrl,
                                                   final Callback callback) {
        // OkHttp rejects a malformed URL here with an IllegalArgumentException, on the caller's
        // thread and before any callback is queued.
        Request request = new Request.Builder().url(manifestUrl).build();

        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Uri uri = Uri.parse(manifestUrl);

                // The response is closed whatever the outcome, and a manifest the parser rejects
                // is reported as a failure, as a failed request is.
                try (response) {
                    if (!response.isSuccessful()) {
                        callback.onFailure();
                        return;
                    }

                    boolean isEmbeddedSubtitlePresent;

                    // Any streaming type other than DASH is treated as HLS.
                    if (streamingType == VideoReference.StreamingType.DASH) {
                        DashManifest dashManifest = mDashManifestParser.parse(uri, response.body().byteStream());

                        // Only the first period is inspected. A manifest with no periods passes
                        // null, which the scan turns into false.
                        Period period;
                        if (dashManifest.getPeriodCount() > 0){
                            period = dashManifest.getPeriod(0);
                        } else {
                            period = null;
                        }
                        isEmbeddedSubtitlePresent = findSwedishContentInDashPeriod(period);
                    } else {
                        HlsPlaylist hlsPlaylist = mHlsPlaylistParser.parse(uri,
                                                                           response.body()
                                                                                   .byteStream());
                        isEmbeddedSubtitlePresent = findSwedishContentInHlsPlaylist(hlsPlaylist);
                    }

                    callback.onResult(isEmbeddedSubtitlePresent);
                } catch (IOException e) {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Only a master playlist lists subtitle renditions, so a media playlist, or a master with a
     * null subtitles list, yields false. The language is compared case-insensitively, so "SV" also
     * matches.
     */
    private boolean findSwedishContentInHlsPlaylist(HlsPlaylist playlist) {

        if (playlist instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist)playlist;
            List<HlsMasterPlaylist.Rendition> subtitles = masterPlaylist.subtitles;

            if (subtitles != null) {
                for (HlsMasterPlaylist.Rendition subtitle : subtitles) {
                    if ("sv".equalsIgnoreCase(subtitle.format.language)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Looks only at adaptation sets whose type is text and matches any representation whose format
     * language is "sv", ignoring case. A null period gives false.
     */
    private boolean findSwedishContentInDashPeriod(Period period) {
        boolean isEmbeddedSubtitlePresent = false;

        if (period != null) {
            for (AdaptationSet adaptationSet : period.adaptationSets) {
                if (adaptationSet.type == C.TRACK_TYPE_TEXT) {
                    List<Representation> representations = adaptationSet.representations;

                    for (Representation representation : representations) {
                        if ("sv".equalsIgnoreCase(representation.format.language)) {
                            isEmbeddedSubtitlePresent = true;
                            // This break leaves only the representation loop. Later adaptation
                            // sets are still scanned, but the flag is never reset to false.
                            break;
                        }
                    }
                }
            }
        }
        return isEmbeddedSubtitlePresent;
    }
}
