package app.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class WindowInsetsPaddingListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        // Type masks: 128 is display cutout, 1 status bars, 2 navigation bars.
        val cutout = windowInsets.getInsets(128)
                // Top padding uses the larger of status bar and cutout, so a notch taller than the
                // status bar is still cleared.
                view.setPadding(cutout.left, maxOf(windowInsets.getInsets(1).top, cutout.top), cutout.right, windowInsets.getInsets(2).bottom)
        return windowInsets
    }
}
