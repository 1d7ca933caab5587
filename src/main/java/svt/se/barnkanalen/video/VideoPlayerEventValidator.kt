package svt.se.barnkanalen.video

import android.util.Log

import se.norsazo.player.VideoPlayer
import se.norsazo.player.event.VideoPlayerEvent

class VideoPlayerEventValidator {

    /**
     * Stays empty until init() runs, so every event before that is logged as unexpected.
     */
    private val eventStateMap = mutableMapOf<Int, Set<Int>>()
    private var currentState = 0

    // Allowed event types for each player state
    fun init() {
        eventStateMap[0] = mutableSetOf(0)
        eventStateMap[1] = mutableSetOf(1)
        eventStateMap[2] = mutableSetOf(
                4,
                3,
                2,
                8,
                11
        )
        // These event types are allowed from each of states 3, 4 and 5.
        val playOrPauseEvents = mutableSetOf(
                5,
                10,
                6,
                7,
                9)
        eventStateMap[3] = mutableSetOf(
                4,
                2
        ).also { it.addAll(playOrPauseEvents) }
        eventStateMap[4] = mutableSetOf(
                3,
                2
        ).also { it.addAll(playOrPauseEvents) }
        eventStateMap[5] = mutableSetOf(
                4,
                3
        ).also { it.addAll(playOrPauseEvents) }
    }

    fun validateEvent(videoPlayerEvent: VideoPlayerEvent, videoPlayer: VideoPlayer) {
        val newEventState = videoPlayerEvent.fromState
        val stateSet = eventStateMap[newEventState]
        // Unexpected events are only logged; nothing is rejected and the state still updates.
        if (stateSet == null || !stateSet.contains(videoPlayerEvent.type)) {
            Log.e("PlayerEventValidator", "unexpected event. stateSet ok?${stateSet != null} " + videoPlayerEvent.toString())
        }
        currentState = newEventState
    }
}
