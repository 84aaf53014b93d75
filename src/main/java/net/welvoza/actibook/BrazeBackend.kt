/*
 * Sends tracked events to Braze as custom events, attaching params as event properties only when a
 * map is given; the Braze singleton is looked up on every fire.
 */
package net.welvoza.actibook

import android.content.Context

import com.braze.Braze
import com.braze.models.outgoing.BrazeProperties

import org.json.JSONObject

class BrazeBackend(private val ctx: Context) : TrackEventBackend {
    override val name = "braze"

    override fun fire(name: String, params: Map<String, Any?>?) {
        if (params == null) {
            brazeInstance().logCustomEvent(name)
        } else {
            brazeInstance().logCustomEvent(name, BrazeProperties(JSONObject(params)))
        }
    }

    private fun brazeInstance(): Braze {
        return Braze.getInstance(ctx)
    }
}
