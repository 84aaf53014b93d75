/*
 * Forwards each tracked event to the AppsFlyer SDK, acting as the "appsflyer" TrackEventBackend.
 */
package net.welvoza.actibook

import android.content.Context
import com.appsflyer.AppsFlyerLib

/**
 * AppsFlyer backend.
 */
class AppsFlyerBackend(private val ctx: Context) : TrackEventBackend {
    override val name = "appsflyer"

    override fun fire(name: String, params: Map<String, Any?>?) {
        // Event name and params go through unchanged, null map included.
        AppsFlyerLib.getInstance().logEvent(ctx, name, params)
    }
}
