/*
 * Keeps the host activity's window in immersive fullscreen for a Capacitor app. load applies the
 * mode once, then re-applies it whenever the system UI visibility listener reports that the
 * fullscreen flag was cleared. Below Android P it also watches global layout and re-applies the
 * mode once the soft keyboard has closed. fullscreen reads the decor view's current flags and does
 * nothing when SYSTEM_UI_FLAG_FULLSCREEN is already set, so both listeners can call it repeatedly.
 */
package uk.co.quarator.uap.mobilefullscreen

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "MobileFullscreen")
class UapMobileFullscreen : Plugin() {
    override fun load() {
        super.load()
        fullscreen()
        // The keyboard observer is registered only on SDK levels below P; on newer devices only
        // the visibility listener re-applies fullscreen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            this.observeKeyboard()
        // This fires when the system bars come back, for example after a swipe, and restores
        // fullscreen whenever the fullscreen bit is off.
        activity.window.decorView.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                fullscreen()
            }
        }
    }

    private fun fullscreen() {
        val uiOptions = activity.window.decorView.systemUiVisibility
        // Despite the name, only the FULLSCREEN bit is tested, not IMMERSIVE_STICKY.
        val isImmersiveStickyMode = (uiOptions and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0

        if (!isImmersiveStickyMode) {
            activity.window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // The assignment replaces every existing flag. The layout flags lay content out behind
            // the bars, the HIDE flags hide them, and IMMERSIVE_STICKY lets a swipe show the bars
            // only for a moment.
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun observeKeyboard() {
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // Holds the last keyboard state seen by this listener, starting as hidden.
                var isShowing: Boolean = false

                override fun onGlobalLayout() {
                    val rect = Rect()
                    activity.window.decorView.getWindowVisibleDisplayFrame(rect)
                    // Example: a root height of 2000 and a visible bottom of 1200 give 800, which
                    // means the keyboard is showing.
                    val heightDiff =
                        activity.window.decorView.rootView.height - rect.bottom

                    // The keyboard is considered visible when it takes up more than 10px
                    val keyboardShowing = heightDiff > 10

                    // Check if the state has changed
                    if (keyboardShowing != isShowing) {
                        isShowing = keyboardShowing
                        // Only the change to hidden re-applies fullscreen; a change to showing is
                        // just recorded.
                        if (!isShowing) {
                            fullscreen()
                        }
                    }
                }
            })
    }
}
