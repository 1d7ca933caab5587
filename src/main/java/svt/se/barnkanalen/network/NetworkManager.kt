/*
 * Keeps one shared manager that reports whether the device has a network and turns local connected
 * or disconnected broadcasts into application state changes. The receiver is created once and
 * reused, so startListening and stopListening register and unregister the same object with the
 * activity's LocalBroadcastManager. The broadcasts are sent elsewhere in the app; this class only
 * reacts to them by moving ApplicationState between loading, failure and disconnect states.
 */
package svt.se.barnkanalen.network

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import svt.se.barnkanalen.application.ApplicationState
import svt.se.barnkanalen.utils.Constants
import svt.se.barnkanalen.utils.Logger

class NetworkManager private constructor() {
    private var mBroadcastReceiver: BroadcastReceiver? = null

    fun isConnected(context: Context?): Boolean {
        if (context == null) {
            return false
        }

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo

        // A null activeNetworkInfo means there is no default network; a network that is still
        // connecting already counts as connected.
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    fun startListening(activity: Activity?) {
        if (activity == null) {
            return
        }

        // The receiver is created only on the first call, so later calls reuse it and
        // stopListening can unregister the exact instance that was registered.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == Constants.Network.BROADCAST_NETWORK_CONNECTED) {
                        Logger.log("NetworkManager", "BROADCAST_NETWORK_CONNECTED")
                        // A failed load is retried by going back to LOADING, while a plain
                        // disconnect becomes NETWORK_CONNECTED; any other state is left unchanged.
                        if (ApplicationState.instance.currentState == ApplicationState.Type.LOADING_FAILED) {
                            Logger.log("NetworkManager", "Recovered from LOADING_FAILED")
                            ApplicationState.instance.changeState(ApplicationState.Type.LOADING, "")
                        } else if (ApplicationState.instance.currentState == ApplicationState.Type.NETWORK_DISCONNECT) {
                            Logger.log("NetworkManager", "Recovered from NETWORK_DISCONNECT")
                            ApplicationState.instance.changeState(ApplicationState.Type.NETWORK_CONNECTED, "")
                        }
                    } else if (intent.action == Constants.Network.BROADCAST_NETWORK_DISCONNECTED) {
                        Logger.log("NetworkManager", "BROADCAST_NETWORK_DISCONNECTED")
                        // Losing the network while idle or loading counts as a failed load; in any
                        // other state it is recorded only as a disconnect.
                        if (ApplicationState.instance.currentState == ApplicationState.Type.IDLE || ApplicationState.instance.currentState == ApplicationState.Type.LOADING) {
                            ApplicationState.instance.changeState(ApplicationState.Type.LOADING_FAILED, "")
                        } else {
                            ApplicationState.instance.changeState(ApplicationState.Type.NETWORK_DISCONNECT, "")
                        }
                    }
                }
            }
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(activity)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Constants.Network.BROADCAST_NETWORK_CONNECTED)
        intentFilter.addAction(Constants.Network.BROADCAST_NETWORK_DISCONNECTED)
        // The filter takes only the two actions checked in onReceive, so other local broadcasts
        // never reach this receiver.
        localBroadcastManager.registerReceiver(mBroadcastReceiver!!, intentFilter)
    }

    fun stopListening(activity: Activity?) {
        // Without a prior startListening there is no receiver to unregister, so the call returns
        // without doing anything.
        if (activity == null || mBroadcastReceiver == null) {
            return
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(activity)
        localBroadcastManager.unregisterReceiver(mBroadcastReceiver!!)
    }

    companion object {
        var instance: NetworkManager = NetworkManager()

        @JvmName("sharedInstance")
        fun getInstance() = instance
    }
}
