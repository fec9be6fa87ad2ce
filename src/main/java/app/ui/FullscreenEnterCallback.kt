package app.ui

import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.aura.kabooklink.MainActivity

class FullscreenEnterCallback(val activity: MainActivity) : (View) -> Any? {
    override fun invoke(view: View): Any? {
        // The screen stays on while fullscreen video plays.
        with(activity) { fullscreenContainer.removeAllViews(); fullscreenContainer.addView(view); fullscreenContainer.setVisibility(View.VISIBLE); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    // picks the insets controller implementation for the running API level
                    val controller = WindowInsetsControllerCompat(window, window.decorView)
                    // Hides the system bars, then lets a swipe show them transiently.
                    controller.hide(WindowInsetsCompat.Type.systemBars()); controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE }
        return Unit
    }
}
