/*
 * Wraps one event (a name plus an optional parameter map) together with the backend that will
 * receive it. The companion factories build a backend from a Context, and `fire` logs the event,
 * then hands the name and parameters unchanged to that backend.
 */
package net.welvoza.actibook

import android.content.Context
import android.util.Log

class TrackEvent(
        private val name: String,
        private val params: Map<String, Any?>?,
        private val backend: TrackEventBackend
) {
    companion object {
        const val TAG = "TrackEvent"

        fun forAppsFlyer(ctx: Context, name: String, params: Map<String, Any?>?): TrackEvent {
            return TrackEvent(name, params, AppsFlyerBackend(ctx))
        }

        fun forBraze(ctx: Context, name: String, params: Map<String, Any?>?): TrackEvent {
            return TrackEvent(name, params, BrazeBackend(ctx))
        }
    }

    fun fire() {
        Log.d(TAG, "fire(" + backend.name + ") " + name + "; " + params)
        backend.fire(name, params)
    }

}
