package net.welvoza.actibook

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import com.braze.Braze

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: SubApp = RuntimeEnvironment.getApplication() as SubApp

    @Test
    fun appStartConfiguresTheSdks() {
        assertNotNull(Braze.getInstance(app).deviceId)
    }

    @Test
    fun launchStartsInnerLinkActivityWithMainUrl() {
        val initial = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        val started = shadowOf(initial).nextStartedActivity
        assertEquals(InnerLinkActivity::class.java.name, started.component?.className)
        assertEquals(app.getString(R.string.main_url), started.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    }

    @Test
    fun webShellLoadsTheIntentUrl() {
        val intent = Intent(app, InnerLinkActivity::class.java).setData(Uri.parse(app.getString(R.string.main_url)))
        val activity = Robolectric.buildActivity(InnerLinkActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        assertEquals(app.getString(R.string.main_url), shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
    }
}
