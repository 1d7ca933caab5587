/*
 * Groups app-wide constant values: web hosts and app parameters, user-facing messages, the action
 * names shared by NetworkReceiver and NetworkManager, a request code and the environment kinds
 * that Logger checks.
 */
package svt.se.barnkanalen.utils

import svt.se.barnkanalen.BuildConfig

object Constants {

    object App {
        val APP_WEB_HOST = listOf("kidsweb.example", "tvchannel.example", "norsazo.se", "app-host.example")
        val APP_PARAM = "android"

        /**
         * Taken from the build's version code and turned into text.
         */
        val APP_VERSION = BuildConfig.VERSION_CODE.toString()
    }

    object Strings {
        val NO_NETWORK_MESSAGE = "Oj då!\nDu verkar inte ha Internet just nu.\nKolla inställningarna."
        val NO_NETWORK_GUEST = "Lekkanal-appen kan inte öppna programmet. Det verkar som att du inte loggat in på ditt nätverk."
    }

    object Network {
        val BROADCAST_NETWORK_CONNECTED = "network-connected"
        val BROADCAST_NETWORK_DISCONNECTED = "network-disconnected"
    }

    object RequestCode {
        var videoPlayerActivity = 1
    }

    enum class Environment {
        DEV,
        STAGING,
        PRODUCTION
    }
}
