/*
 * Bundles the brand config and HTTP client that LoginApi needs.
 */
package app.di

import app.remoteconfig.BrandConfig
import okhttp3.OkHttpClient

class LoginDeps(val appConfig: BrandConfig, val client: OkHttpClient)
