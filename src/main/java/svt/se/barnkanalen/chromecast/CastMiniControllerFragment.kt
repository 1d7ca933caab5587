/*
 * Declares the app's own subclass of the Cast SDK mini controller, adding no behaviour.
 */
package svt.se.barnkanalen.chromecast

import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment

class CastMiniControllerFragment : MiniControllerFragment()
