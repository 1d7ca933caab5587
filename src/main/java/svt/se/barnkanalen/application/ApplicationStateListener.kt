/*
 * Callback that ApplicationState invokes synchronously with each state-change Event.
 */
package svt.se.barnkanalen.application

open interface ApplicationStateListener {
    fun handle(event: ApplicationState.Event)
}
