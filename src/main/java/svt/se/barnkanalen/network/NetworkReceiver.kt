/*
 * Relays any broadcast it receives as an in-app local broadcast whose action says whether the
 * device is connected, which is what NetworkManager's receiver listens for.
 */
package svt.se.barnkanalen.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import svt.se.barnkanalen.activity.MainActivity
import svt.se.barnkanalen.utils.Constants

class NetworkReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val activityIntent = Intent(context, MainActivity::class.java)
        // Connectivity is read again here instead of from the incoming intent, so every broadcast
        // received triggers a fresh check.
        if (NetworkManager.instance.isConnected(context)) {
            activityIntent.action = Constants.Network.BROADCAST_NETWORK_CONNECTED
        } else {
            activityIntent.action = Constants.Network.BROADCAST_NETWORK_DISCONNECTED
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(context)
        localBroadcastManager.sendBroadcast(activityIntent)
    }
}
