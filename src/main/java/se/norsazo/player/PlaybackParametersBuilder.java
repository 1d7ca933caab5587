/*
 * Collects the seven playback settings through chained setters and turns them into a new
 * PlaybackParameters with build(). buildUpon copies an existing instance first, so a caller can
 * change only some of its values.
 */
package se.norsazo.player;

public class PlaybackParametersBuilder {

    /**
     * These defaults mirror the constants in PlaybackParameters, so a builder that sets nothing
     * yields a start bitrate of 800 and a max of 6000.
     */
    private int mMaxInitialBandwidth = PlaybackParameters.DEFAULT_START_BITRATE;
    private int mMaxBandwidth = PlaybackParameters.DEFAULT_MAX_BITRATE;
    /**
     * PLAYBACK_SPEED_NORMAL is a long; it widens here to 1.0f.
     */
    private float mPlaybackSpeed = PlaybackParameters.PLAYBACK_SPEED_NORMAL;
    private boolean mAudioOnly = false;
    private boolean mAudioInBackground = false;
    private boolean mUseSpokenCaptionsAudioTrack = false;
    /**
     * Unlike the other fields this starts as null, so build() without useSubtitleLanguageCode or
     * buildUpon passes null on, and PlaybackParameters.equals treats two null codes as equal.
     */
    private String mSubtitleLanguageCode;

    public PlaybackParametersBuilder maxInitialBandwidth(int maxInitialBandwidth) {
        mMaxInitialBandwidth = maxInitialBandwidth;
        return this;
    }

    public PlaybackParametersBuilder maxBandwidth(int maxBandwidth) {
        mMaxBandwidth = maxBandwidth;
        return this;
    }

    public PlaybackParametersBuilder playbackSpeed(float playbackSpeed) {
        mPlaybackSpeed = playbackSpeed;
        return this;
    }

    public PlaybackParametersBuilder audioOnly(boolean audioOnly) {
        mAudioOnly = audioOnly;
        return this;
    }

    public PlaybackParametersBuilder audioInBackground(boolean audioInBackground) {
        mAudioInBackground = audioInBackground;
        return this;
    }

    public PlaybackParametersBuilder useSpokenCaptionsAudioTrack(boolean useSpokenCaptionsAudioTrack) {
        mUseSpokenCaptionsAudioTrack = useSpokenCaptionsAudioTrack;
        return this;
    }

    public PlaybackParametersBuilder useSubtitleLanguageCode(String useSubtitleCode) {
        mSubtitleLanguageCode = useSubtitleCode;
        return this;
    }

    /**
     * Overwrites every field with the values of params, replacing earlier setter calls; setters
     * called afterwards still override single values, e.g. buildUpon(p).playbackSpeed(2f).build()
     * differs from p only in speed.
     */
    public PlaybackParametersBuilder buildUpon(PlaybackParameters params) {
        mMaxBandwidth = params.getMaxBandwidth();
        mMaxInitialBandwidth = params.getMaxInitialBandwidth();
        mPlaybackSpeed = params.getPlaybackSpeed();
        mAudioOnly = params.isAudioOnly();
        mAudioInBackground = params.isAudioInBackground();
        mUseSpokenCaptionsAudioTrack = params.useSpokenCaptionsAudioTrack();
        mSubtitleLanguageCode = params.getSubtitleLanguageCode();

        return this;
    }

    /**
     * Each call makes a new instance from the current field values, so the builder can be reused,
     * changed and built again.
     */
    public PlaybackParameters build() {
        return new PlaybackParameters(mMaxInitialBandwidth,
                                      mMaxBandwidth,
                                      mPlaybackSpeed,
                                      mAudioOnly,
                                      mAudioInBackground,
                                      mUseSpokenCaptionsAudioTrack,
                                      mSubtitleLanguageCode);
    }

}
