/*
 * Resolves a playable stream for a Video and hands back an ExoPlayer MediaSource through a
 * Callback. buildFor moves the work onto the supplied executor. There a valid reference is picked,
 * DASH first, and its stream URL is resolved. The matching DASH or HLS source is then built. The
 * manifest is checked for embedded subtitles, and if it has none, the first WebVTT subtitle is
 * loaded separately and merged in. Every source shares one OkHttp data source factory built in the
 * constructor. Registered MediaSourceEventListener callbacks are delivered on the main handler.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.concurrent.ExecutorService;

import okio.Buffer;

import se.norsazo.player.model.SubtitleReference;
import se.norsazo.player.model.Video;
import se.norsazo.player.model.VideoReference;
import se.norsazo.player.registry.VideoRegistry;
import se.norsazo.player.util.HttpClient;

/**
 * Holds no per-video state, so one instance can serve repeated buildFor calls.
 */
class MediaSourceBuilder {

    public static final String VIDEO_LOOKUP_ERROR = "video_lookup";

    public interface Callback {

        public void onResult(MediaSource mediaSource, Uri streamUri);
    }

    private Context mContext;
    private DataSource.Factory mOkHttpDataSourceFactory;
    private EmbeddedSubtitleManifestChecker mSubtitleManifestChecker;
    private MediaSourceEventListener mEventListener;
    private final ExecutorService mExecutor;
    private Handler mMainHandler;

    MediaSourceBuilder(Context context, MediaSourceEventListener eventListener, ExecutorService executor, Handler mainHandler) {
        // mContext must be assigned before getUserAgent runs a few lines below, because it reads
        // the app label through this field.
        this.mContext = context;
        mSubtitleManifestChecker = new EmbeddedSubtitleManifestChecker(context);

        mOkHttpDataSourceFactory = new OkHttpDataSourceFactory(HttpClient.instance(context), getUserAgent());
        mExecutor = executor;

        mMainHandler = mainHandler;
        mEventListener = eventListener;
    }

    /**
     * Replaces each code point at or below 0x1f or at or above 0x7f with '?', so "Åpp" becomes
     * "?pp". A supplementary character counts as one code point and yields one '?'. The first pass
     * only scans; a Buffer is built only from the first offending code point, and everything
     * before it is copied as is.
     */
    static private String toHumanReadableAscii(String s) {
        for (int i = 0, length = s.length(), c; i < length; i += Character.charCount(c)) {
            c = s.codePointAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                Buffer buffer = new Buffer();
                buffer.writeUtf8(s, 0, i);
                for (int j = i; j < length; j += Character.charCount(c)) {
                    c = s.codePointAt(j);
                    int substitute = c <= '\u001f' || c >= '\u007f' ? '?' : c;
                    buffer.writeUtf8CodePoint(substitute);
                }
                return buffer.readUtf8();
            }
        }
        return s; // No changes required to the string.
    }

    /**
     * Returns at once, and the callback fires later. A VideoLookupException is turned into a
     * remote ExoPlaybackException tagged VIDEO_LOOKUP_ERROR and passed to the player's error
     * handler instead of reaching the callback.
     */
    void buildFor(Video video, ExoVideoPlayer videoPlayer, Callback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    setupMediaSource(video, callback);
                } catch (VideoRegistry.VideoLookupException e) {
                    videoPlayer.onPlayerError(ExoPlaybackException.createForRemote(VIDEO_LOOKUP_ERROR));
                }
            }
        });
    }

    /**
     * The stream must be resolved and its source built before the subtitle check, because the
     * check needs the resolved URI and both callback paths reuse the same source.
     */
    private void setupMediaSource(Video video, Callback callback) {
        VideoReference videoReference = getSupportedVideoReference(video, VideoReference.StreamingType.DASH);

        Uri uri = getVideoStreamUri(videoReference);
        MediaSource source = createMediaSource(videoReference, uri);
        String subtitleUrl = getSubtitleUrl(video);

        mSubtitleManifestChecker.checkIfEmbeddedSubtitlesArePresent(videoReference.getType(), uri.toString(), new EmbeddedSubtitleManifestChecker.Callback() {
            @Override
            public void onResult(boolean hasEmbedded) {
                MediaSource finalSource = source;
                // A side-loaded subtitle is added only when the manifest has no embedded subtitles
                // and a WebVTT URL exists. Otherwise the plain source is returned.
                if (!hasEmbedded && subtitleUrl != null) {
                    Format textFormat = Format.createTextSampleFormat(
                            "",
                            MimeTypes.TEXT_VTT,
                            C.SELECTION_FLAG_DEFAULT,
                            "sv");

                    // The policy allows five load retries. The duration is multiplied by 1,000,000
                    // and passed as microseconds, so a content duration of 90 gives 90,000,000.
                    SingleSampleMediaSource subSource = new SingleSampleMediaSource.Factory(mOkHttpDataSourceFactory)
                            .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(5))
                            .createMediaSource(Uri.parse(subtitleUrl), textFormat, (video.getContentDuration() * 1000L) * 1000);
                    finalSource = new MergingMediaSource(source, subSource);
                }
                callback.onResult(finalSource, uri);
            }

            @Override
            public void onFailure() {
                // If the manifest check fails, playback still proceeds, without side-loaded
                // subtitles.
                callback.onResult(source, uri);
            }
        });

    }

    private Uri getVideoStreamUri(VideoReference videoReference) {
        VideoStreamUrlFinder videoStreamUrlFinder = new VideoStreamUrlFinder(VideoStreamUrlFinder.Companion.defaultHttpClient());
        String url = videoStreamUrlFinder.getVideoStreamUrlFrom(videoReference);
        return Uri.parse(url);
    }

    private MediaSource createMediaSource(VideoReference videoReference, Uri streamUri) {


        MediaSource mediaSource;
        // Any type other than DASH is treated as HLS.
        if (videoReference.getType() == VideoReference.StreamingType.DASH) {
            mediaSource = new DashMediaSource.Factory(
                    new DefaultDashChunkSource.Factory(mOkHttpDataSourceFactory),
                    mOkHttpDataSourceFactory)
                    .setManifestParser(new SVTDashManifestParser())
                    .createMediaSource(streamUri);
        } else {
            mediaSource = new HlsMediaSource.Factory(mOkHttpDataSourceFactory)
                    .createMediaSource(streamUri);
        }
        if (mEventListener != null) {
            mediaSource.addEventListener(mMainHandler, mEventListener);
        }
        return mediaSource;
    }

    /**
     * Returns the URL of the first WEB_VTT reference, or null when the list is null or holds no
     * such entry.
     */
    private String getSubtitleUrl(Video video) {
        String subtitleUrl;
        if (video.getSubtitleReferences() != null) {
            subtitleUrl = null;
            for (SubtitleReference sub : video.getSubtitleReferences()) {
                if (sub.getType() == SubtitleReference.SubtitleType.WEB_VTT) {
                    subtitleUrl = sub.getUrl();
                    break;
                }
            }
        } else {
            subtitleUrl = null;
        }
        return subtitleUrl;
    }


    /**
     * Each matching reference overwrites the previous one, even with null. A valid DASH entry
     * followed by an invalid DASH entry therefore leaves no DASH choice. The method throws when
     * neither type has a valid reference, so a non-null result is guaranteed. Otherwise it falls
     * back to the other type.
     */
    private VideoReference getSupportedVideoReference(Video video, VideoReference.StreamingType preferredType) {

        VideoReference dashReference = null;
        VideoReference hlsReference = null;
        for (VideoReference videoReference : video.getVideoReferences()) {
            if (videoReference.getType() == VideoReference.StreamingType.DASH) {
                dashReference = isVideoUrlValid(videoReference) ? videoReference : null;
            } else if (videoReference.getType() == VideoReference.StreamingType.HLS) {
                hlsReference = isVideoUrlValid(videoReference) ? videoReference : null;
            }
        }
        if (dashReference == null && hlsReference == null) {
            throw new VideoRegistry.VideoLookupException(video);
        }
        if (preferredType == VideoReference.StreamingType.DASH) {
            return dashReference != null ? dashReference : hlsReference;
        } else {
            return hlsReference != null ? hlsReference : dashReference;
        }
    }

    private boolean isVideoUrlValid(VideoReference videoReference) {
        String url = videoReference.getUrl();
        return url != null
                && !url.isEmpty()
                && url.toLowerCase().startsWith("http");
    }

    private String getUserAgent() {
        int appNameStringRes = mContext.getApplicationInfo().labelRes;
        String userAgent = Util.getUserAgent(mContext, mContext.getString(appNameStringRes));
        return toHumanReadableAscii(userAgent);
    }
}
