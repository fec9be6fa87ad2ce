/*
 * Builds the BrandRepository lazily on first access, through an ActivityActions call, and keeps
 * it.
 */
package com.aura.kabooklink

import android.app.Application
import app.brand.BrandRepository
import app.ui.ActivityActions

class KabooklinkApp : Application() {
    val brandRepository by lazy { ActivityActions(this, 4).invoke() as BrandRepository }
}
