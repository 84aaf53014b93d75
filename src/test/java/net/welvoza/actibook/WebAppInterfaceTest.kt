package net.welvoza.actibook

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.widget.TextView

import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.braze.support.BrazeLogger

import net.welvoza.actibook.libs.BrazeApi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).count { it.msg.contains(text) }

    @Test
    fun eventsReachAppsFlyerAndBraze() {
        AppsFlyerLib.getInstance().setDebugLog(true)
        BrazeLogger.logLevel = Log.VERBOSE
        val bridge = startShell().second.bridge()
        bridge.trackEvent("both", """{"a":1}""")
        bridge.trackEventAF("af_only", null)
        bridge.trackEventBraze("braze_only", null)
        val logs = { ShadowLog.getLogs().map { it.msg } }
        assertTrue(waitFor { logs().count { it.contains("sendTrackingWithEvent: both") || it.contains("sendTrackingWithEvent: af_only") } == 2 })
        val braze = logs()
        for (event in listOf("both", "braze_only")) assertTrue(braze.any { it.contains("Logging custom event $event") })
        assertTrue(braze.none { it.contains("Logging custom event af_only") })
    }

    @Test
    fun brazeUserSkipsValuesAlreadySent() {
        val bridge = startShell().second.bridge()
        bridge.setUserId("user1")
        assertEquals("user1", Braze.getInstance(app).currentUser?.userId)
        bridge.setUserProfile("""{"premium_member_type":2}""")
        bridge.setUserProfile("""{"premium_member_type":2}""")
        assertEquals(1, logged(BrazeApi.TAG, "Update user attribute: { key: premium_member_type"))
        // A blank id is no user: the values cached for the previous one are sent again.
        bridge.setUserId(" ")
        bridge.setUserProfile("""{"premium_member_type":2}""")
        assertEquals(2, logged(BrazeApi.TAG, "Update user attribute: { key: premium_member_type"))
    }

    @Test
    fun firebaseAnalyticsGetsTheJsonAsBundle() {
        val bridge = startShell().second.bridge()
        bridge.logEventForFA("fa_event", """{"s":"x"}""")
        bridge.setUserPropertyForFA("member", "premium")
        val toBundle = WebAppInterface::class.java.getDeclaredMethod("bundleFromJson", String::class.java)
        toBundle.isAccessible = true
        val bundle = toBundle.invoke(bridge, """{"s":"x","i":1,"d":1.5,"n":null}""") as Bundle
        assertEquals(listOf("x", 1, 1.5), listOf(bundle.getString("s"), bundle.getInt("i"), bundle.getDouble("d")))
        assertEquals(setOf("s", "i", "d"), bundle.keySet())
        assertTrue((toBundle.invoke(bridge, "{not json") as Bundle).isEmpty)
    }

    @Test
    fun uiShowsTextSharesItAndAsksForReview() {
        val (activity, webView) = startShell()
        webView.bridge().showPopupMessage("Saved")
        shadowOf(Looper.getMainLooper()).idle()
        val snackbar = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Saved", snackbar.text.toString())
        shadowOf(activity).clearNextStartedActivities()
        webView.bridge().sendText("Read this")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Read this"), listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_TEXT)))
        // Without the Play Store the review flow fails quietly.
        webView.bridge().suggestInAppReview()
        waitFor { false }
    }
}
