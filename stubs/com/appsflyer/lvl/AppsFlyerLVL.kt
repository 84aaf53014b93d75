// Stand-in for AppsFlyer's licence-verification library, which no registry here serves. AppsFlyer's
// SDK links against it, so the JVM verifier needs it; as a licence check it always refuses.
package com.appsflyer.lvl

import android.content.Context

class AppsFlyerLVL {
    /** The callback that AppsFlyer hands in. */
    interface resultListener {
        fun onLvlResult(response: String?, signature: String?)
        fun onLvlFailure(e: Exception?)
    }

    companion object {
        @JvmStatic
        fun checkLicense(nonce: Long, context: Context, listener: resultListener) {
            listener.onLvlFailure(IllegalStateException("licence verification is not available"))
        }
    }
}
