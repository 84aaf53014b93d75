// Stand-in for the Xiaomi GetApps referrer listener, which no registry here serves. AppsFlyer's SDK
// implements it, so the JVM verifier needs it; its client class is left out, so AppsFlyer skips it.
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(responseCode: Int)
    fun onGetAppsServiceDisconnected()
}
