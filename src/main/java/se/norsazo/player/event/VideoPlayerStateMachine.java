package se.norsazo.player.event;

import android.util.Log;

import se.norsazo.player.VideoPlayerState;

/**
 * Accepts or suppresses events by current state. States: 0 idle, 1 loading, 2 loaded, 3 playing, 4
 * paused, 5 buffering. Buffering is state 5 but event type 2.
 */
public class VideoPlayerStateMachine {
    private static final String TAG = "VideoPlayerStateMachine";
    private int state = 0;


    // returns true if the event is valid in the current state, false otherwise
    public boolean updateState(VideoPlayerEvent event) {
        boolean valid = false;
        switch (state) {
            case 0: // idle
                // ERROR is accepted while idle and leaves the state at 0.
                valid = update(event, VideoPlayerEvent.Type.LOADING, VideoPlayerEvent.Type.ERROR);
                break;
            case 1: // loading
                valid = update(event, VideoPlayerEvent.Type.LOADED,
                        VideoPlayerEvent.Type.STOPPED,
                        VideoPlayerEvent.Type.ERROR);
                break;
            case 2: // loaded
                // Subtitle and spoken-caption status are accepted only here; in playing or paused
                // they are suppressed.
                valid = update(event, VideoPlayerEvent.Type.PLAYING,
                        VideoPlayerEvent.Type.BUFFERING,
                        VideoPlayerEvent.Type.STOPPED,
                        VideoPlayerEvent.Type.ERROR,
                        VideoPlayerEvent.Type.SUBTITLES_STATUS,
                        VideoPlayerEvent.Type.SPOKEN_CAPTIONS_STATUS);
                break;
            case 3: // playing
                // POSITION_UPDATED and AUDIO_ONLY_STATUS pass without changing state, since
                // doUpdateState has no branch for them.
                valid = update(event, VideoPlayerEvent.Type.PAUSED,
                        VideoPlayerEvent.Type.BUFFERING,
                        VideoPlayerEvent.Type.ENDED,
                        VideoPlayerEvent.Type.POSITION_UPDATED,
                        VideoPlayerEvent.Type.STOPPED,
                        VideoPlayerEvent.Type.ERROR,
                        VideoPlayerEvent.Type.AUDIO_ONLY_STATUS);
                break;
            case 4: // paused
                valid = update(event, VideoPlayerEvent.Type.PLAYING,
                        VideoPlayerEvent.Type.BUFFERING,
                        VideoPlayerEvent.Type.POSITION_UPDATED,
                        VideoPlayerEvent.Type.STOPPED,
                        VideoPlayerEvent.Type.ERROR,
                        VideoPlayerEvent.Type.AUDIO_ONLY_STATUS);
                break;
            case 5: // buffering
                // While buffering, ENDED and POSITION_UPDATED are suppressed.
                valid = update(event, VideoPlayerEvent.Type.PLAYING,
                               VideoPlayerEvent.Type.PAUSED,
                               VideoPlayerEvent.Type.STOPPED,
                               VideoPlayerEvent.Type.ERROR);
                break;
            // Reachable only through setState with a value outside 0..5.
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
            // A suppressed event gets from and to equal to the current state, so its toString
            // shows no transition.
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
        // Recorded before the state changes so the event keeps the origin of the transition.
        event.fromState = state;

        if (event.getType() == VideoPlayerEvent.Type.LOADING) {
            state = 1;
        } else if (event.getType() == VideoPlayerEvent.Type.LOADED) {
            state = 2;
        } else if (event.getType() == VideoPlayerEvent.Type.PLAYING) {
            state = 3;
        } else if (event.getType() == VideoPlayerEvent.Type.BUFFERING) {
            state = 5;
        } else if (event.getType() == VideoPlayerEvent.Type.PAUSED) {
            state = 4;
        } else if (event.getType() == VideoPlayerEvent.Type.STOPPED || event.getType() == VideoPlayerEvent.Type.ENDED || event.getType() == VideoPlayerEvent.Type.ERROR) {
            // STOPPED, ENDED and ERROR all return to idle, so the next LOADING is accepted.
            state = 0;
        }
        event.toState = state;
    }

    public int getState() {
        return state;
    }

    /**
     * Bypasses validation and does no range check.
     */
    void setState(int state) {
        this.state = state;
    }

}
