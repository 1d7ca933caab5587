package se.norsazo.player;

/**
 * Value object read by the player. Its constructor is package-private, so callers outside the
 * package get instances from PlaybackParametersBuilder, and no setters exist.
 */
public class PlaybackParameters {

    /**
     * A language code that indicates which of the available audio tracks is the spoken subtitles one.
     *
     * <p>The spoken subtitles track is a dedicated accessibility audio track where only commentaries are
     * spoken
     */
    public static final String SPOKEN_CAPTIONS_AUDIO_TRACK_LANGUAGE_CODE = "sv-x-tal";

    /**
     * Playback speed that indicates that we're playing at normal or default speed.
     */
    public static final long PLAYBACK_SPEED_NORMAL = 1;

    // Bit-rate options
    public static int DEFAULT_MAX_BITRATE = 6000;
    /**
     * These defaults are not final. PlaybackParametersBuilder reads them when a builder is
     * created, so a change affects only builders created afterwards.
     */
    public static int DEFAULT_START_BITRATE = 800;
    public static int DEFAULT_MIN_BITRATE = 0;

    /**
     * The only constructor overwrites all of these initial values, so the defaults that apply come
     * from PlaybackParametersBuilder.
     */
    private int mMaxInitialBandwidth = DEFAULT_START_BITRATE;
    private int mMaxBandwidth = DEFAULT_MAX_BITRATE;
    private float mPlaybackSpeed = PLAYBACK_SPEED_NORMAL;
    private boolean mAudioOnly = false;
    private boolean mAudioInBackground = false;
    private boolean mUseSpokenCaptionsAudioTrack = false;
    private String mSubtitleLanguageCode= "";

    PlaybackParameters(int maxInitBandwidth, int maxBandwidth, float playbackSpeed, boolean audioOnly,
                       boolean audioInBackground, boolean useSpokenCaptionsAudioTrack,
                       String subtitleLanguageCode) {
        mMaxInitialBandwidth = maxInitBandwidth;
        mMaxBandwidth = maxBandwidth;
        mPlaybackSpeed = playbackSpeed;
        mAudioOnly = audioOnly;
        mAudioInBackground = audioInBackground;
        mUseSpokenCaptionsAudioTrack = useSpokenCaptionsAudioTrack;
        mSubtitleLanguageCode = subtitleLanguageCode;
    }

    /** Returns the playback speed. */
    public float getPlaybackSpeed() {
        return mPlaybackSpeed;
    }

    /** Returns max startup bandwidth. */
    public int getMaxInitialBandwidth() {
        return mMaxInitialBandwidth;
    }

    /** Returns max bandwidth.  */
    public int getMaxBandwidth() {
        return mMaxBandwidth;
    }

    /** Returns true if we're playing audio only, false if both video and audio should be included. */
    public boolean isAudioOnly() {
        return mAudioOnly;
    }

    /** Returns true if audio should play in background, false otherwise. */
    public boolean isAudioInBackground() {
        return mAudioInBackground;
    }

    /**
     * Returns true if the spoken captions audio track should be used.
     *
     * <p>Tells the system to use the spoken captions accessibility audio track, instead of the normally
     * selected audio track. The language code "sv-x-tal" is used to
     * figure out which of the audio tracks is the spoken captions one.
     */
    public boolean useSpokenCaptionsAudioTrack() {
        return mUseSpokenCaptionsAudioTrack;
    }

    /** Returns selected subtitle language code. */
    public String getSubtitleLanguageCode() {
        return mSubtitleLanguageCode;
    }

    @Override
    public boolean equals(Object o) {
        // Also rejects null, since instanceof is false for it.
        if (o instanceof PlaybackParameters) {
            return equals((PlaybackParameters) o);
        }
        return false;
    }

    /**
     * Compares every field. The speed is a float compared with ==, so a NaN speed never equals
     * itself and 0.0f equals -0.0f. Two null subtitle codes count as equal, but null and "" do
     * not.
     */
    private boolean equals(PlaybackParameters o) {
        return mMaxInitialBandwidth == o.mMaxInitialBandwidth &&
                mMaxBandwidth == o.mMaxBandwidth &&
                mPlaybackSpeed == o.mPlaybackSpeed &&
                mAudioOnly == o.mAudioOnly &&
                mAudioInBackground == o.mAudioInBackground &&
                mUseSpokenCaptionsAudioTrack == o.mUseSpokenCaptionsAudioTrack &&
                (mSubtitleLanguageCode == null
                        ? o.mSubtitleLanguageCode == null
                        : mSubtitleLanguageCode.equals(o.mSubtitleLanguageCode));
    }

}
