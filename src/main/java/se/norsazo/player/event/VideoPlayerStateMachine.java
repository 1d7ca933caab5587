/*
 * Tracks the player's state and decides, for each event, whether that event is allowed from the
 * current state. updateState picks the allowed event types for the state. update then either moves
 * the state through doUpdateState or leaves it unchanged. Either way the event's fromState and
 * toState are filled in, so logs and listeners can see the transition. state is a plain field with
 * no synchronization.
 */
package se.norsazo.player.event;

import android.util.Log;

import se.norsazo.player.VideoPlayerState;

/**
 * Accepts or suppresses events by current state, one of {@link VideoPlayerState}.
 */
public class VideoPlayerStateMachine {
    private static final String TAG = "VideoPlayerStateMachine";
    /**
     * Starts at IDLE, so the first accepted event must be LOADING or ERROR.
     */
    private int state = VideoPlayerState.IDLE;


    // returns true if the event is valid in the current state, false otherwise
    public boolean updateState(VideoPlayerEvent event) {
        boolean valid = false;
        switch (state) {
            case VideoPlayerState.IDLE:
                // ERROR is accepted while idle and leaves the state idle.
                valid = update(event, VideoPlayerEvent.Type.LOADING, VideoPlayerEvent.Type.ERROR);
                break;
            case VideoPlayerState.LOADING:
                valid = update(event, VideoPlayerEvent.Type.LOADED,
                        VideoPlayerEvent.Type.STOPPED,
                        VideoPlayerEvent.Type.ERROR);
                break;
            case VideoPlayerState.LOADED:
                valid = update(event, VideoPlayerEvent.Type.PLAYING,
                        VideoPlayerEvent.Type.BUFFERING,
                        VideoPlayerEvent.Type.STOPPED,
                        VideoPlayerEvent.Type.ERROR,
                        VideoPlayerEvent.Type.SUBTITLES_STATUS,
                        VideoPlayerEvent.Type.SPOKEN_CAPTIONS_STATUS);
                break;
            // PLAYING is not in this list, so a repeated PLAYING event while playing is
            // suppressed.
            case VideoPlayerState.PLAYING:
                valid = update(event, VideoPlayerEvent.Type.PAUSED,
                        VideoPlayerEvent.Type.BUFFERING,
                        VideoPlayerEvent.Type.ENDED,
                        VideoPlayerEvent.Type.POSITION_UPDATED,
                        VideoPlayerEvent.Type.STOPPED,
                        VideoPlayerEvent.Type.ERROR,
                        VideoPlayerEvent.Type.AUDIO_ONLY_STATUS);
                break;
            case VideoPlayerState.PAUSED:
                valid = update(event, VideoPlayerEvent.Type.PLAYING,
                        VideoPlayerEvent.Type.BUFFERING,
                        VideoPlayerEvent.Type.POSITION_UPDATED,
                        VideoPlayerEvent.Type.STOPPED,
                        VideoPlayerEvent.Type.ERROR,
                        VideoPlayerEvent.Type.AUDIO_ONLY_STATUS);
                break;
            // While buffering, ENDED and POSITION_UPDATED are suppressed; only playing, pausing,
            // stopping or an error get through.
            case VideoPlayerState.BUFFERING:
                valid = update(event, VideoPlayerEvent.Type.PLAYING,
                               VideoPlayerEvent.Type.PAUSED,
                               VideoPlayerEvent.Type.STOPPED,
                               VideoPlayerEvent.Type.ERROR);
                break;
            // Reachable only through setState with a value that is no VideoPlayerState.
            default:
                Log.e(TAG, "Illegal state:" + VideoPlayerState.toString(state) + " suppressing event:" + event.toString());
                valid = false;
        }
        return valid;
    }

    private boolean update(VideoPlayerEvent event, int... validEvents) {
        boolean valid = isValid(event.getType(), validEvents);
        if (valid) {
            doUpdateState(event);
        } else {
            Log.d(TAG, "Suppressing event:" + event.toString() + " state:" + VideoPlayerState.toString(state));
            // A suppressed event gets fromState and toState both equal to the current state, so it
            // reads as no transition.
            event.toState = event.fromState = this.state;
        }
        return valid;
    }

    private boolean isValid(int event, int[] validEvents) {
        for (int e : validEvents) {
            if (event == e) {
                return true;
            }
        }
        return false;
    }

    private void doUpdateState(VideoPlayerEvent event) {
        event.fromState = state;

        // Only lifecycle types change the state. Accepted status events such as POSITION_UPDATED,
        // SUBTITLES_STATUS or AUDIO_ONLY_STATUS keep it, so their fromState equals their toState.
        if (event.getType() == VideoPlayerEvent.Type.LOADING) {
            state = VideoPlayerState.LOADING;
        } else if (event.getType() == VideoPlayerEvent.Type.LOADED) {
            state = VideoPlayerState.LOADED;
        } else if (event.getType() == VideoPlayerEvent.Type.PLAYING) {
            state = VideoPlayerState.PLAYING;
        } else if (event.getType() == VideoPlayerEvent.Type.BUFFERING) {
            state = VideoPlayerState.BUFFERING;
        } else if (event.getType() == VideoPlayerEvent.Type.PAUSED) {
            state = VideoPlayerState.PAUSED;
        } else if (event.getType() == VideoPlayerEvent.Type.STOPPED || event.getType() == VideoPlayerEvent.Type.ENDED || event.getType() == VideoPlayerEvent.Type.ERROR) {
            state = VideoPlayerState.IDLE;
        }
        event.toState = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Package-private and unchecked. A value outside the handled states makes every later
     * updateState call hit the default branch and reject the event.
     */
    void setState(int state) {
        this.state = state;
    }

}
