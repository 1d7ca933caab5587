/*
 * Bridges Google Cast sessions to the app: a session listener registered at construction reports
 * every session transition, and media client callbacks bound on session start or resume report
 * player state, preload changes and playback progress. Each report becomes a device or player
 * status pushed to ApplicationState and to JavascriptController, together with a JSON string about
 * the current cast item built by getCurrentCastItemMetadata. loadPlaylistMedia turns a
 * CastPlaylist into a queue through CastMediaQueueBuilder and loads it on the receiver, and
 * forceDisconnect ends the session whenever loading cannot go ahead. Outside the session
 * callbacks, the current session is looked up through getCastSession on each use rather than kept
 * in a field.
 */
package svt.se.barnkanalen.chromecast

import android.content.Context

import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient

import org.json.JSONException
import org.json.JSONObject

import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.application.BarnplayApplication
import svt.se.barnkanalen.javascript.JavascriptController
import svt.se.barnkanalen.models.chromecast.CastPlaylist
import svt.se.barnkanalen.utils.Logger
import svt.se.barnkanalen.utils.logExceptionToSentry

/**
 * With a null appContext no session can ever be found and no session listener is registered.
 */
class CastController( private val appContext: Context?) {

    /**
     * Set only once a non-empty queue has been sent; it is read just to log whether this
     * controller started the current cast.
     */
    private var currentCastPlaylist: CastPlaylist? = null

    /**
     * Every session transition is forwarded with its callback name as eventMethod, so JavaScript
     * can tell which transition produced the status.
     */
    private var castSessionManagerListener: SessionManagerListener<CastSession>  = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession?) {
            onChromecastStatusChanged(session, "onSessionStarting")
        }

        override fun onSessionStarted(session: CastSession?, sessionId: String?) {
            this@CastController.onChromecastStatusChanged(session, "onSessionStarted")
            // Progress reaches JavaScript every 5000 ms. Media listeners are bound to this
            // session's client, here and in onSessionResumed, and removed again in onSessionEnded.
            session?.remoteMediaClient?.addProgressListener(remoteMediaClientProgressListener, 5000)
            session?.remoteMediaClient?.registerCallback(remoteMediaCallbacks)
        }

        override fun onSessionStartFailed(session: CastSession?, error: Int) {
            onChromecastStatusChanged(session, "onSessionStartFailed")
        }

        override fun onSessionEnding(session: CastSession?) {
            onChromecastStatusChanged(session, "onSessionEnding")
        }

        // The session is non-null here, so the media listeners bound on start or resume are
        // detached from its client whenever it has one.
        override fun onSessionEnded(session: CastSession, error: Int) {
            onChromecastStatusChanged(session, "onSessionEnded")
            session.remoteMediaClient?.unregisterCallback(remoteMediaCallbacks)
            session.remoteMediaClient?.removeProgressListener(remoteMediaClientProgressListener)
        }

        override fun onSessionResuming(session: CastSession?, sessionId: String?) {
            onChromecastStatusChanged(session, "onSessionResuming")
        }

        override fun onSessionResumed(session: CastSession?, wasSuspended: Boolean) {
            onChromecastStatusChanged(session, "onSessionResumed")
            session?.remoteMediaClient?.addProgressListener(remoteMediaClientProgressListener, 5000)
            session?.remoteMediaClient?.registerCallback(remoteMediaCallbacks)
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            onChromecastStatusChanged(session, "onSessionResumeFailed")
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            onChromecastStatusChanged(session, "onSessionSuspended")
        }
    }

    /**
     * Converts to whole seconds by integer division, e.g. 65500 ms gives 65; a progress of 0 is
     * not reported, so nothing is sent before playback has advanced.
     */
    private var remoteMediaClientProgressListener = RemoteMediaClient.ProgressListener { progressMs, _ ->
        if (progressMs > 0) {
            val position = progressMs / 1000
            // Passing the position keeps the JSON's currentPosition equal to the reported time
            // instead of re-reading the stream position.
            JavascriptController.getInstance().chromecastTimeUpdate(position, getCurrentCastItemMetadata("timeUpdate", position))
        }
    }

    private var remoteMediaCallbacks: RemoteMediaClient.Callback = object : RemoteMediaClient.Callback() {
        override fun onPreloadStatusUpdated() {
            getCastSession()?.remoteMediaClient?.run {
                // A missing media status counts as 0, the same as no preloaded item, and so hides
                // the preload screen.
                val preloadedItemId = mediaStatus?.preloadedItemId ?: 0
                if (preloadedItemId != 0) {
                    Logger.log(TAG, "onPreloadStatusUpdated: loading item: $preloadedItemId")
                    ApplicationState.getInstance().changeState(ApplicationState.Type.VIDEO_CHROMECAST, CastUtil.ChromecastInternalEvent.SHOW_PRELOAD_SCREEN.name, true)
                } else {
                    Logger.log(TAG, "onPreloadStatusUpdated: done with preloading")
                    ApplicationState.getInstance().changeState(ApplicationState.Type.VIDEO_CHROMECAST, CastUtil.ChromecastInternalEvent.HIDE_PRELOAD_SCREEN.name, true)
                }
            }
        }

        override fun onStatusUpdated() {
            onChromecastPlayerStateChanged("onStatusUpdated")
        }
    }

    /**
     * Resolves the session each time through the shared CastContext; null when appContext is null
     * or no cast session is current.
     */
    private fun getCastSession(): CastSession? {
        return appContext?.let { CastContext.getSharedInstance(it) }?.sessionManager?.currentCastSession
    }


    companion object {
        val TAG = CastController::class.java.simpleName
    }

    /**
     * Kotlin runs initializers in textual order, so the listener properties above are already set
     * when they are registered here; moving this block above them would register an uninitialised
     * listener.
     */
    init {
        setUpCastListeners()
    }

     fun setUpCastListeners() {
        val castContext = appContext?.let { CastContext.getSharedInstance(it) }
        castContext?.sessionManager
            ?.addSessionManagerListener(castSessionManagerListener, CastSession::class.java)
    }

    /**
     * Removes the same listener instance that setUpCastListeners added; until it is called, the
     * shared SessionManager keeps this controller registered.
     */
    fun cleanUpCastListeners() {
        val castContext = appContext?.let { CastContext.getSharedInstance(it) }
        castContext?.sessionManager
            ?.removeSessionManagerListener(castSessionManagerListener, CastSession::class.java)
    }

    /**
     * Returns early when the app reports it cannot use this Cast SDK or no CastContext exists;
     * endCurrentSession(true) also stops playback on the receiver.
     */
    fun forceDisconnect() {
        val app = appContext as BarnplayApplication
        if (app.isNotCompatibleWithCastSDKv3) {
            return
        }
        val castContext = CastContext.getSharedInstance(appContext) ?: return
        Logger.log(javaClass.simpleName, "forceDisconnect")
        castContext.sessionManager.endCurrentSession(true)
    }

    /**
     * Requests the playlist to be loaded on the cast device, or disconnects if that is not possible.
     *
     * @param castPlaylist
     * @return always false
     */
    fun loadPlaylistMedia(castPlaylist: CastPlaylist?): Boolean {
        // A missing context, playlist or media client all lead to a disconnect and a false result.
        if (appContext == null || castPlaylist == null || getCastSession()?.remoteMediaClient == null) {
            forceDisconnect()
            return false
        }
        val mediaQueueItems = CastMediaQueueBuilder.buildMediaQueueItems(castPlaylist)
        // Cleared first, so an empty queue leaves it null and only a queue actually sent marks
        // this controller as the one casting.
        currentCastPlaylist = null
        if (mediaQueueItems.isNotEmpty()) {
            Logger.log("loadPlaylistMedia", "Loading playlist of size " + mediaQueueItems.size)
            currentCastPlaylist = castPlaylist
            // The queue starts at index 0 with the playlist's repeat mode and custom data; the
            // outcome arrives later in the callback below, after this method has already returned
            // false.
            val result = getCastSession()?.remoteMediaClient
                ?.queueLoad(mediaQueueItems, 0, castPlaylist.repeatMode, castPlaylist.customDataJSON)
            result?.setResultCallback { res ->
                val status = res.status
                // Disconnects when the load failed, with or without a media error. A successful
                // load opens the expanded controls.
                if (!status.isSuccess) {
                    val mediaError = res.mediaError
                    // Example: a failure without a media error logs "Failed to load chromecast
                    // playlist: null, null".
                    val errorMessage = "Failed to load chromecast playlist: " +
                            mediaError?.detailedErrorCode.toString() + ", " + mediaError?.reason

                    Logger.error(TAG, errorMessage)
                    logExceptionToSentry(RuntimeException(errorMessage))
                    this@CastController.forceDisconnect()
                } else {
                    ApplicationState.getInstance().changeState(ApplicationState.Type.VIDEO_CHROMECAST, CastUtil.ChromecastInternalEvent.PRESENT_EXPANDED_ACTIVITY.name, true)
                }
            }
        } else {
            Logger.error("loadPlaylistMedia", "CastPlaylist is empty")
            forceDisconnect()
        }
        return false
    }

    /**
     * Loads a next video into remote media client.
     */
    fun loadNextQueueItem() {
        getCastSession()?.remoteMediaClient?.let {
            Logger.log("CastController", "loadNextQueueItem")
            // If the put throws, queueNext is still sent, with an empty object as custom data.
            val customData = JSONObject()
            try {
                customData.put("origin", "preload-next-click")
            } catch (e: JSONException) {
                Logger.error("CastController", "Could not put origin to customData", e)
            }

            it.queueNext(customData)
        }
    }

    /**
     * A null session, or a state CastUtil cannot map, is reported as Disconnected; the status name
     * goes to ApplicationState and the status with item metadata goes to JavaScript.
     */
    fun onChromecastStatusChanged(session: CastSession?, eventMethod: String) {
        var deviceStatus: CastUtil.DeviceStatus? = if (session != null) {
            CastUtil.connectionStateToChromecastStatus(session)
        } else {
            null
        }
        if (deviceStatus == null) {
            deviceStatus = CastUtil.DeviceStatus.Disconnected
        }
        ApplicationState.getInstance().changeState(ApplicationState.Type.VIDEO_CHROMECAST, deviceStatus.name, true)
        JavascriptController.getInstance().setChromecastStatus(deviceStatus, getCurrentCastItemMetadata(eventMethod))
    }

    private fun onChromecastPlayerStateChanged(eventMethod: String) {
        // With no session or client, id 0 is looked up; any id that fromId does not map becomes
        // PLAYER_STATE_UNKNOWN.
        val playerStateId = getCastSession()?.remoteMediaClient?.playerState ?: 0
        var playerState = CastUtil.PlayerState.fromId(playerStateId)
        if (playerState == null) {
            playerState = CastUtil.PlayerState.PLAYER_STATE_UNKNOWN
        }
        Logger.log(TAG, "onChromecastPlayerStateChanged: playerState=" + playerState + ", ownsCasting=" + (currentCastPlaylist != null))
        JavascriptController.getInstance().setChromecastPlayerState(playerState, getCurrentCastItemMetadata(eventMethod))
    }

    /**
     * Builds the JSON string sent with every device status, player state and time update.
     */
    private fun getCurrentCastItemMetadata(eventMethod: String, positionSeconds: Long? = null): String {
        // An explicit position wins; otherwise the receiver's stream position is converted from ms
        // to whole seconds, and with no media status the position is 0.
        val timePosition = positionSeconds ?: getCastSession()?.remoteMediaClient?.mediaStatus?.streamPosition?.div(1000)
        val position = timePosition ?: 0L
        val preloadedVideoId = getCastSession()?.remoteMediaClient?.preloadedItem?.media?.contentId
        val currentVideoId = getCastSession()?.remoteMediaClient?.currentItem?.media?.contentId
        val deviceName = getCastSession()?.castDevice?.friendlyName
        val customData = getCastSession()?.remoteMediaClient?.mediaInfo?.customData
        return try {
            val obj = JSONObject()
            obj.put("currentPosition", position)
            // putOpt leaves out keys whose value is null, so an absent device name or item id does
            // not appear at all.
            obj.putOpt("deviceName", deviceName)
            obj.putOpt("videoId", currentVideoId)
            obj.putOpt("eventMethod", eventMethod)
            obj.putOpt("preloadVideoId", preloadedVideoId)
            // The current media's custom data is copied last, so a key of the same name, such as
            // videoId, overwrites the value set above.
            customData?.keys()?.let { keys ->
                while (keys.hasNext()) {
                    val key = keys.next()
                    obj.put(key, customData.get(key))
                }
            }
            obj.toString()
        } catch (e: Exception) {
            logExceptionToSentry(e)
            "{}"
        }
    }
}
