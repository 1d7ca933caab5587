/*
 * Renders subtitle cues into an ExoPlayer SubtitleView with a fixed caption style. It also holds
 * the subtitle and spoken-caption availability set by its owner. Subtitle and spoken-caption
 * choices are applied by rebuilding the player's current playback parameters with one value
 * changed. Incoming cues are re-laid out to a common left-anchored position. Text size follows the
 * surface size: it scales with the video height in landscape and falls back to 24 sp otherwise.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.ArrayList;
import java.util.List;

import se.norsazo.player.PlaybackParametersBuilder;
import se.norsazo.player.SubtitlesControl;
import se.norsazo.player.VideoPlayerBase;
import se.norsazo.player.model.SubtitleItem;
import se.norsazo.player.util.TypefaceUtil;

public class ExoPlayerSubtitlesControl implements SubtitlesControl, CueListener {

    private static final String TAG = "ExoPlayerSubtitlesControl";
    private SubtitleView mSubtitleLayout;
    private List<SubtitleItem> mAvailableSubtitleItems = new ArrayList<>();
    private VideoPlayerBase mVideoPlayer;
    private int width;
    private boolean isSpokenCaptionsAvailable;
    private boolean isSpokenCaptionsEnabled;


    /**
     * In landscape, the text size in pixels is this fraction of the surface height. For example, a
     * height of 1080 gives (int)(1080 × 0.072) = 77 px.
     */
    public static final float TEXT_LINE_HEIGHT_FRACTION_OF_VIDEO_HEIGHT = 0.072f;

    /**
     * Caption style: white text on black with alpha 153 (about 60% opaque), a transparent window,
     * no edge effect, and the typeface from TypefaceUtil.
     */
    public ExoPlayerSubtitlesControl(SubtitleView subtitleLayout, Context context, VideoPlayerBase videoPlayer) {
        mSubtitleLayout = subtitleLayout;
        mVideoPlayer = videoPlayer;
        mSubtitleLayout.setStyle(
                new CaptionStyleCompat(
                        Color.WHITE,
                        Color.argb(153, 0, 0, 0),
                        Color.TRANSPARENT,
                        CaptionStyleCompat.EDGE_TYPE_NONE,
                        Color.WHITE,
                        TypefaceUtil.getSvtSubtitleTypeface(context)));
        // Default size until surfaceSizeChanged reports a landscape surface.
        mSubtitleLayout.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

    }

    @Override
    public void onCues(List<Cue> cues) {
        // A non-empty list is rebuilt with uniform placement. An empty list is passed straight
        // through, which clears the text on screen.
        if (cues.size() > 0) {
            List<Cue> styledCues = new ArrayList<>(cues.size());
            for (Cue cue : cues) {

                // ExoPlayer 2.14 hands cue text over as an immutable SpannedString, so a copy is
                // made. Clearing spans drops the cue's own styling.
                SpannableStringBuilder text = new SpannableStringBuilder(cue.text);
                text.clearSpans();
                // Keeps the cue's vertical line, line type, line anchor and size. Each line is
                // left-aligned, and its start edge is pinned at 0.18 of the view width.
                Cue cueCopy = new Cue(text,
                        Layout.Alignment.ALIGN_NORMAL,
                        cue.line,
                        cue.lineType,
                        cue.lineAnchor,
                        0.18f,
                        Cue.ANCHOR_TYPE_START,
                        cue.size
                );
                styledCues.add(cueCopy);
            }

            mSubtitleLayout.setCues(styledCues);
        } else {
            mSubtitleLayout.setCues(cues);
        }
    }

    @Override
    public boolean hasSubtitles() {
        return mAvailableSubtitleItems.size() > 0;
    }

    @Override
    public boolean hasSpokenCaptions() {
        return isSpokenCaptionsAvailable;
    }

    @Override
    public boolean isSpokenCaptionsEnabled() {
        return isSpokenCaptionsEnabled;
    }

    /**
     * Stores the flag, then copies the player's current parameters, changes only the
     * spoken-captions audio choice and applies them. Other settings, such as the subtitle
     * language, carry over.
     */
    @Override
    public void enableSpokenCaptions(boolean enabled) {
        isSpokenCaptionsEnabled = enabled;
        PlaybackParametersBuilder builder = new PlaybackParametersBuilder()
                .buildUpon(mVideoPlayer.getPlaybackParameters())
                .useSpokenCaptionsAudioTrack(isSpokenCaptionsEnabled);
        mVideoPlayer.setPlaybackParameters(builder.build());
    }

    /**
     * Returns the list instance given to setAvailableSubtitles, not a copy.
     */
    @Override
    public List<SubtitleItem> getAvailableSubtitleItems() {
        return mAvailableSubtitleItems;
    }

    /**
     * Same rebuild-and-apply pattern as enableSpokenCaptions, changing only the subtitle language
     * code.
     */
    @Override
    public void activateSubtitle(String subtitleLanguageCode) {
        PlaybackParametersBuilder builder = new PlaybackParametersBuilder()
                .buildUpon(mVideoPlayer.getPlaybackParameters())
                .useSubtitleLanguageCode(subtitleLanguageCode);
        mVideoPlayer.setPlaybackParameters(builder.build());
    }

    /**
     * hasSubtitles reads this list's size, so it must not be null.
     */
    public void setAvailableSubtitles(List<SubtitleItem> availableSubtitleItems) {
        mAvailableSubtitleItems = availableSubtitleItems;
    }

    public void setSpokenCaptionsStatus(boolean status) {
        isSpokenCaptionsAvailable = status;
    }

    /**
     * Pixel sizing applies only when both sides are positive and width > height. For example,
     * 1920×1080 gives 77 px, while a portrait 1080×1920 or a zero size gives 24 sp.
     */
    public void surfaceSizeChanged(int width, int height) {
        Log.d(TAG,"Surface surfaceChanged");
        int subtitleTextSize = 0;
        if ((width > 0) && (height > 0)) {
            if (width > height) {
                subtitleTextSize = (int) (height * TEXT_LINE_HEIGHT_FRACTION_OF_VIDEO_HEIGHT);
            }
        }
        if (subtitleTextSize > 0) {
            mSubtitleLayout.setFixedTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
        } else {
            mSubtitleLayout.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
        Log.d(TAG,"surfaceSizeChanged + width="+width+" height="+height+" size "+subtitleTextSize);
    }
}
