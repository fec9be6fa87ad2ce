package app.ui

import android.view.View
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.aura.kabooklink.MainActivity

class FullscreenEnterCallback(val activity: MainActivity) : (View) -> Any? {
    override fun invoke(p1: View): Any? {
        // Flag 128 keeps the screen on while fullscreen video plays.
        with(activity) { fullscreenContainer.removeAllViews(); fullscreenContainer.addView(p1); fullscreenContainer.setVisibility(0); getWindow().addFlags(128)
                    val window = getWindow()
                    // picks the insets controller implementation for the running API level
                    val controller = WindowInsetsControllerCompat(window, window.decorView)
                    // Hides the system bars, then lets a swipe show them transiently.
                    controller.hide(WindowInsetsCompat.Type.systemBars()); controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE }
        return Unit
    }
}
