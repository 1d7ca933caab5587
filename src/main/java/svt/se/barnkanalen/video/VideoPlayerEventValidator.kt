/*
 * Checks each player event against a table of event types allowed from each player state, and only
 * logs an error when an event is unexpected, never blocking it. init must run first to fill the
 * table; before that, every event is logged as unexpected.
 */
package svt.se.barnkanalen.video

import android.util.Log

import se.norsazo.player.VideoPlayer
import se.norsazo.player.VideoPlayerState
import se.norsazo.player.event.VideoPlayerEvent

class VideoPlayerEventValidator {

    private val eventStateMap = mutableMapOf<Int, Set<Int>>()
    private var currentState = VideoPlayerState.IDLE

    // Allowed event types for each player state
    fun init() {
        eventStateMap[VideoPlayerState.IDLE] = mutableSetOf(VideoPlayerEvent.Type.LOADING)
        eventStateMap[VideoPlayerState.LOADING] = mutableSetOf(VideoPlayerEvent.Type.LOADED)
        eventStateMap[VideoPlayerState.LOADED] = mutableSetOf(
                VideoPlayerEvent.Type.PAUSED,
                VideoPlayerEvent.Type.PLAYING,
                VideoPlayerEvent.Type.BUFFERING,
                VideoPlayerEvent.Type.SUBTITLES_STATUS,
                VideoPlayerEvent.Type.SPOKEN_CAPTIONS_STATUS
        )
        // These event types are allowed from each of the playing, paused and buffering states.
        val playOrPauseEvents = mutableSetOf(
                VideoPlayerEvent.Type.ENDED,
                VideoPlayerEvent.Type.ERROR,
                VideoPlayerEvent.Type.STOPPED,
                VideoPlayerEvent.Type.POSITION_UPDATED,
                VideoPlayerEvent.Type.AUDIO_ONLY_STATUS)
        eventStateMap[VideoPlayerState.PLAYING] = mutableSetOf(
                VideoPlayerEvent.Type.PAUSED,
                VideoPlayerEvent.Type.BUFFERING
        ).also { it.addAll(playOrPauseEvents) }
        eventStateMap[VideoPlayerState.PAUSED] = mutableSetOf(
                VideoPlayerEvent.Type.PLAYING,
                VideoPlayerEvent.Type.BUFFERING
        ).also { it.addAll(playOrPauseEvents) }
        eventStateMap[VideoPlayerState.BUFFERING] = mutableSetOf(
                VideoPlayerEvent.Type.PAUSED,
                VideoPlayerEvent.Type.PLAYING
        ).also { it.addAll(playOrPauseEvents) }
    }

    fun validateEvent(videoPlayerEvent: VideoPlayerEvent, videoPlayer: VideoPlayer) {
        // The allowed set is chosen by the event's own fromState, not by the stored currentState.
        val newEventState = videoPlayerEvent.fromState
        val stateSet = eventStateMap[newEventState]
        // A state missing from the table logs "stateSet ok?false"; a known state with a disallowed
        // type logs "true", for example a LOADED event from IDLE, where only LOADING is allowed.
        if (stateSet == null || !stateSet.contains(videoPlayerEvent.type)) {
            Log.e("PlayerEventValidator", "unexpected event. stateSet ok?${stateSet != null} " + videoPlayerEvent.toString())
        }
        currentState = newEventState
    }
}
