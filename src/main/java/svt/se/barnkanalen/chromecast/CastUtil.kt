/*
 * Groups constants and lookups shared by the cast code: receiver app ids, Comscore names, a
 * fallback poster image, player and device state enums, and internal event names. The two lookup
 * functions map a raw id or name back to an enum constant. connectionStateToChromecastStatus
 * reduces the state flags of a CastSession to a single DeviceStatus.
 */
package svt.se.barnkanalen.chromecast

import com.google.android.gms.cast.framework.CastSession

object CastUtil {

        //Google chromecast receiver app ids

        object ReceiverId {
                val PROD = "YOUR_PROD_RECEIVER_APP_ID"
                val STAGE = "YOUR_STAGE_RECEIVER_APP_ID"
                val TEST = "YOUR_TEST_RECEIVER_APP_ID"
                val SVTPLAY_PROD = "YOUR_PLAY_PROD_RECEIVER_APP_ID"
                val SVTPLAY_TEST = "YOUR_PLAY_TEST_RECEIVER_APP_ID"
        }

        object Comscore {

                val Client: String
                /**
                 * SubSite is a var, so other code may change it after the init block sets it;
                 * Client stays fixed.
                 */
                var SubSite: String

                init {
                        Client = "barnplay"
                        SubSite = "barnplay.android"
                }
        }


        val defaultPosterImage = "https://cdn.example/images/chromecast-poster-default.png"

        /**
         * Each constant pairs a numeric id with a lowercase text value; all five constants
         * override value, so none of them reaches the base getter below.
         */
        enum class PlayerState(  val id: Int) {
                PLAYER_STATE_UNKNOWN(0) {
                         override val value: String
                                get() =  "unknown"
                },
                PLAYER_STATE_IDLE(1) {
                         override val value: String
                                get() =  "idle"
                },
                PLAYER_STATE_PLAYING(2) {
                         override val value: String
                                get() =  "playing"
                },
                PLAYER_STATE_PAUSED(3) {
                         override val value: String
                                get() =  "paused"
                },
                PLAYER_STATE_BUFFERING(4) {
                         override val value: String
                                get() =  "buffering"
                };

                open val value: String
                        get() = "unknown"


                companion object {

                        /**
                         * Scans the constants in order and returns the first one with a matching
                         * id; an id outside 0 to 4, such as 7, gives null.
                         */
                        fun fromId(id: Int): PlayerState? {
                                for (f in values()) {
                                        if (f.id == id) return f
                                }
                                return null
                        }
                }

        }

        enum class ChromecastInternalEvent {
                PRESENT_EXPANDED_ACTIVITY,
                HIDE_PRELOAD_SCREEN,
                SHOW_PRELOAD_SCREEN,
                LOADING_PLAYLIST,
                Connecting,
                Connected;


                companion object {

                        /**
                         * Matches the exact, case-sensitive constant name, so "Connected" finds
                         * Connected while "CONNECTED" or "connected" returns null.
                         */
                        fun fromString(text: String): ChromecastInternalEvent? {
                                for (b in ChromecastInternalEvent.values()) {
                                        if (b.name == text) {
                                                return b
                                        }
                                }
                                return null
                        }
                }


        }

        /**
         * The order of the checks matters: a connected session wins over any other flag, resuming
         * counts as Connecting, and suspended counts as Disconnected. When no flag is set, the
         * fallback is also Disconnected, so every path returns a constant and the result is never
         * null.
         */
        fun connectionStateToChromecastStatus(castSession: CastSession): DeviceStatus? {
                if (castSession.isConnected()) {
                        return DeviceStatus.Connected
                } else if (castSession.isConnecting() || castSession.isResuming()) {
                        return DeviceStatus.Connecting
                } else if (castSession.isDisconnecting()) {
                        return DeviceStatus.Disconnecting
                } else if (castSession.isDisconnected() || castSession.isSuspended()) {
                        return DeviceStatus.Disconnected
                }

                return DeviceStatus.Disconnected
        }

        enum class DeviceStatus {
                Connecting,
                Connected,
                Disconnecting,
                Disconnected
        }


}
