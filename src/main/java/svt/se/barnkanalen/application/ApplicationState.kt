/*
 * Holds one app-wide state value and its payload, and passes every change request to registered
 * listeners. Callers reach the shared instance through the companion object and call changeState.
 * Each call builds an Event from the previous state, the requested state and the payload before
 * anything is stored. Listeners therefore see the transition even when requestOnly leaves the
 * stored values unchanged. Listeners run synchronously on the caller's thread, in the order they
 * were registered.
 */
package svt.se.barnkanalen.application

import svt.se.barnkanalen.utils.Logger

class ApplicationState private constructor() {
    var currentState = Type.IDLE
        private set
    var currentEventPayload = EMPTY_PAYLOAD
        private set
    /**
     * Duplicates are allowed: a listener added twice is notified twice, and each removeListener
     * call drops only one occurrence.
     */
    private val listeners = ArrayList<ApplicationStateListener>()

    inner class Event(val oldState: Type, val currentState: Type, val payload: String) {
        fun hasValidPayload(): Boolean {
            // A payload equal to the empty string counts as no payload.
            return payload != EMPTY_PAYLOAD
        }
    }

    enum class Type {
        IDLE,
        LOADING,
        LOADING_EXTERNALLY,
        LOADING_FAILED,
        STARTUP_ERROR,
        NETWORK_DISCONNECT,
        MAIN,
        SEARCH,
        VIDEO_LOADING,
        VIDEO_NATIVE,
        VIDEO_NATIVE_CLOSE,
        VIDEO_CHROMECAST,
        PAUSED,
        NETWORK_CONNECTED,
        STOPPED,
        WEBVIEW_CRASHED
    }

    // With requestOnly set, listeners are notified but the stored state and payload stay unchanged
    @JvmOverloads
    fun changeState(nextState: Type, payload: String, requestOnly: Boolean = false) {
        // The event is built before the assignment below, so oldState is the state held before
        // this call.
        val event = Event(currentState, nextState, payload)
        Logger.log("ApplicationState", "changeState. From=${currentState.name} to=${nextState.name}")
        if (!requestOnly) {
            currentState = nextState
            currentEventPayload = payload
        }
        emitStateChanged(event)
    }

    private fun emitStateChanged(event: Event) {
        // A listener must not add or remove listeners inside handle, because changing the list
        // during this loop makes the ArrayList iterator throw ConcurrentModificationException.
        for (listener in listeners) {
            listener.handle(event)
        }
    }

    fun addListener(applicationStateListener: ApplicationStateListener) {
        listeners.add(applicationStateListener)
    }

    fun removeListener(applicationStateListener: ApplicationStateListener) {
        listeners.remove(applicationStateListener)
    }

    companion object {
        /**
         * The instance is created when the companion object initializes, and the private
         * constructor makes it the only one.
         */
        val instance = ApplicationState()

        @JvmName("sharedInstance")
        fun getInstance() = instance
        const val EMPTY_PAYLOAD = ""
    }
}
