/*
 * Runs the splash overlay. onCreateView inflates the layout, caches its child views and calls
 * show, after which the host switches between a loading state (show), a message state
 * (showMessage) and a hidden state (hide). These methods only change the visibility and text of
 * the cached views. On API levels above Lollipop the loading state uses the Lottie animation;
 * older levels use the static splashIdo view. The retry button asks ApplicationState to go back to
 * LOADING.
 */
package svt.se.barnkanalen.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.RenderMode

import svt.se.barnkanalen.R
import svt.se.barnkanalen.application.ApplicationState

class SplashScreenFragment : Fragment() {

    /**
     * Every view field is null until onCreateView fills it.
     */
    private var fragmentView: View? = null
    private var splashIdo: View? = null
    private var loadingSpinner: View? = null
    private var loadingMessage: View? = null
    private var retryButton: View? = null
    private var splashAnimation: LottieAnimationView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_splash_screen,
                container, false)

        splashIdo = fragmentView!!.findViewById<View>(R.id.splashIdo)

        // Each later use checks for null, so a layout without this view still works.
        splashAnimation = fragmentView!!.findViewById(R.id.splashAnimation)
        if (splashAnimation != null) {
            splashAnimation!!.setRenderMode(RenderMode.AUTOMATIC)
        }

        loadingSpinner = fragmentView!!.findViewById<View>(R.id.splashSpinner)

        retryButton = fragmentView!!.findViewById<View>(R.id.splash_retry_button)
        // The layout must contain this button, or the assertion throws; a click requests the
        // LOADING state from ApplicationState.
        retryButton!!.setOnClickListener { ApplicationState.getInstance().changeState(ApplicationState.Type.LOADING, "") }

        loadingMessage = fragmentView!!.findViewById(R.id.splashText)

        show()

        return fragmentView

    }

    fun show() {

        // SDK above LOLLIPOP means API 22 or later, which gets the Lottie animation; API 21 and
        // older show the static splashIdo image instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (splashIdo != null) {
                splashIdo!!.setVisibility(View.GONE)
            }
            if (splashAnimation != null) {
                splashAnimation!!.setVisibility(View.VISIBLE)
            }

        } else {
            if (splashIdo != null) {
                splashIdo!!.setVisibility(View.VISIBLE)
            }

            if (splashAnimation != null) {
                splashAnimation!!.setVisibility(View.GONE)
            }
        }
        // The loading state shows the spinner and hides any message and retry button left behind
        // by showMessage.
        if (loadingSpinner != null) {
            loadingSpinner!!.setVisibility(View.VISIBLE)
        }
        if (loadingMessage != null) {
            loadingMessage!!.setVisibility(View.GONE)
        }
        if (retryButton != null) {
            retryButton!!.setVisibility(View.GONE)
        }

        if (fragmentView != null) {
            fragmentView!!.setVisibility(View.VISIBLE)
        }

    }

    fun hide(animation: Boolean) {
        // A view that is already gone needs no work; the non-null assertion requires onCreateView
        // to have run first.
        if (fragmentView!!.getVisibility() == View.GONE) {
            return
        }

        if (animation) {
            fadeOutAndHideImage(fragmentView!!)
        } else {
            if (fragmentView != null) {
                fragmentView!!.setVisibility(View.GONE)
            }
        }

    }

    fun showMessage(message: String, retryButtonVisibility: Boolean = false) {
        // Message mode always uses the static image, whatever the API level, and replaces the
        // spinner with the text.
        if (splashAnimation != null) {
            splashAnimation!!.setVisibility(View.GONE)
        }
        if (splashIdo != null) {
            splashIdo!!.setVisibility(View.VISIBLE)
        }

        if (loadingSpinner != null) {
            loadingSpinner!!.setVisibility(View.GONE)
        }
        if (loadingMessage != null) {
            (loadingMessage as TextView).setText(message)
            loadingMessage!!.setVisibility(View.VISIBLE)
        }
        if (retryButton != null) {
            // The retry button stays hidden unless the caller passes true.
            retryButton!!.setVisibility(if (retryButtonVisibility) View.VISIBLE else View.GONE)
        }

        if (fragmentView != null) {
            fragmentView!!.setVisibility(View.VISIBLE)
        }

    }

    private fun fadeOutAndHideImage(fadeView: View) {

        val fadeOut = AlphaAnimation(1.0f, 0.0f)
        fadeOut.setInterpolator(AccelerateInterpolator())
        fadeOut.setDuration(350) // Not quite a second

        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            // The view becomes GONE only when the 350 ms fade ends, so it stays in the layout
            // while fading; the Lottie view is hidden as well.
            override fun onAnimationEnd(animation: Animation) {
                animation.reset()
                fadeView.setVisibility(View.GONE)
                if (splashAnimation != null) {
                    splashAnimation!!.setVisibility(View.GONE)
                }

            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationStart(animation: Animation) {}
        })

        fadeView.startAnimation(fadeOut)

    }
}
