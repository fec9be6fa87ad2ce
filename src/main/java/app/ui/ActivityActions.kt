/*
 * Runs one of five small actions picked by kind: it formats the page background colour as hex,
 * leaves fullscreen, returns the brand config, returns the config's host or creates a
 * BrandRepository.
 */
package app.ui

import android.content.ContextWrapper
import android.net.Uri
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import app.brand.BrandRepository
import com.aura.kabooklink.KabooklinkApp
import com.aura.kabooklink.MainActivity
import com.aura.kabooklink.R

class ActivityActions(val context: ContextWrapper, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // The mask drops the alpha byte so exactly six hex digits remain, e.g. 0xFF336699 gives
        // "#336699".
        0 -> String.format("#%06X", ContextCompat.getColor(context, R.color.page_background) and 0xFFFFFF)
        1 -> { val activity = context as MainActivity
            activity.fullscreenContainer.removeAllViews(); activity.fullscreenContainer.setVisibility(View.GONE); activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); activity.restoreSystemBars(); Unit }
        2 -> (context as MainActivity).brandConfig
        // Gives an empty string when there is no config or the parsed URL has no host.
        3 -> { val activity = context as MainActivity
            (activity.brandConfig?.let { Uri.parse(it.withTrailingSlash()).host ?: "" } ?: "") }
        else -> BrandRepository(context as KabooklinkApp)
    }
}
