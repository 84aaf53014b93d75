package net.welvoza.actibook

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way Android does, on Robolectric (not a test: the test run skips it). SubApp
 * comes from the manifest, then the launcher activity InitialActivity, then the activity that it
 * starts; with -Dapp.url=URL, InnerLinkActivity gets that URL as a link from another app instead.
 * Prints the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val intent = System.getProperty("app.url")?.let {
            Intent(Intent.ACTION_VIEW, Uri.parse(it), RuntimeEnvironment.getApplication(), InnerLinkActivity::class.java)
        } ?: shadowOf(Robolectric.buildActivity(InitialActivity::class.java).setup().get()).nextStartedActivity
        val activity = Robolectric.buildActivity(InnerLinkActivity::class.java, intent).setup().get()
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
