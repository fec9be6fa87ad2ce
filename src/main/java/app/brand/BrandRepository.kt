package app.brand

import app.remoteconfig.ConfigService
import com.aura.kabooklink.KabooklinkApp

/** The app-wide holder of the remote config service. */
class BrandRepository(app: KabooklinkApp) {
    val configService = ConfigService(app)
}
