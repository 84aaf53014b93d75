package net.welvoza.actibook

import android.content.Intent

import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.bugsnag.android.Bugsnag

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as SubApp

    @Test
    fun appStartSetsUpTheSdks() {
        assertTrue(Bugsnag.isStarted())
        assertNotNull(Braze.getInstance(app).deviceId)
        assertNotNull(AppsFlyerLib.getInstance().getAppsFlyerUID(app))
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
        val (_, webView) = startShell()
        assertEquals(app.getString(R.string.main_url), shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"))
    }
}
