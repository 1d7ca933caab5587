package se.norsazo.player.exoplayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import se.norsazo.player.PlaybackParameters;

/**
 * Creates the player's track selector and turns PlaybackParameters into its parameters.
 */
class TrackSelectorHelper {

    private DefaultTrackSelector mTrackSelector;

    DefaultTrackSelector createTrackSelector(PlaybackParameters params) {
        mTrackSelector = new DefaultTrackSelector();
        selectTracks(params);
        return mTrackSelector;
    }

    /**
     * A subtitle language code selects that text track. Null or "" turns subtitles off, also
     * tracks flagged as default, since the app starts with subtitles off. The spoken captions
     * audio track is preferred when asked for. Audio only disables the video renderer once the
     * tracks are mapped. The max bandwidth is in kbit/s.
     */
    void selectTracks(PlaybackParameters params) {
        if (mTrackSelector == null) {
            return;
        }
        String subtitleLanguageCode = params.getSubtitleLanguageCode();
        boolean subtitlesOff = subtitleLanguageCode == null || subtitleLanguageCode.isEmpty();
        DefaultTrackSelector.ParametersBuilder builder = mTrackSelector.buildUponParameters()
                .setPreferredTextLanguage(subtitlesOff ? null : subtitleLanguageCode)
                .setDisabledTextTrackSelectionFlags(subtitlesOff ? C.SELECTION_FLAG_DEFAULT | C.SELECTION_FLAG_FORCED : 0)
                .setPreferredAudioLanguage(params.useSpokenCaptionsAudioTrack()
                        ? PlaybackParameters.SPOKEN_CAPTIONS_AUDIO_TRACK_LANGUAGE_CODE : null)
                .setMaxVideoBitrate(params.getMaxBandwidth() * 1000);
        MappingTrackSelector.MappedTrackInfo trackInfo = mTrackSelector.getCurrentMappedTrackInfo();
        if (trackInfo != null) {
            for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                if (trackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                    builder.setRendererDisabled(i, params.isAudioOnly());
                }
            }
        }
        mTrackSelector.setParameters(builder);
    }
}
