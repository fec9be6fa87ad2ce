package app.ui

import I.s0_2
import I.t0_2
import I.u0_2
import android.os.Build
import android.view.View
import com.aura.kabooklink.MainActivity

class FullscreenEnterCallback(val activity: MainActivity) : (View) -> Any? {
    override fun invoke(p1: View): Any? {
        // Flag 128 keeps the screen on while fullscreen video plays.
        with(activity) { fullscreenContainer.removeAllViews(); fullscreenContainer.addView(p1); fullscreenContainer.setVisibility(0); getWindow().addFlags(128)
                    val window = getWindow()
                    val keyboardController = l2.c_2(getWindow().decorView)
                    val sdkInt = Build.VERSION.SDK_INT
                    // picks the insets controller implementation for the running API level
                    val controller: X2.l_2
                    // API 30+ uses the platform insets controller, API 26–29 and older use the
                    // other implementations.
                    if (sdkInt >= 30) {
                        val impl = u0_2(window.insetsController, keyboardController)
                        controller = impl
                        impl.c = window
                    } else if (sdkInt >= 26) {
                        controller = t0_2(window, keyboardController)
                    } else {
                        controller = s0_2(window, keyboardController)
                    }
                    // G and q are called in this order once the controller is chosen, whatever the
                    // API level.
                    controller.G(); controller.q() }
        return Unit
    }
}
