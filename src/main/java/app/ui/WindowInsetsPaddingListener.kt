/*
 * Pads a view clear of the display cutout, the status bar and the navigation bar, and returns the
 * insets unconsumed.
 */
package app.ui

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class WindowInsetsPaddingListener : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
                // The top uses the larger of the status bar and the cutout, e.g. 24 and 80 give
                // 80.
                view.setPadding(cutout.left, maxOf(windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top, cutout.top), cutout.right, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom)
        return windowInsets
    }
}
