package net.welvoza.actibook

import android.os.Bundle

import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.google.firebase.messaging.RemoteMessage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    @Test
    fun newTokenGoesToBrazeAndAppsFlyer() {
        AppsFlyerLib.getInstance().setDebugLog(true)
        service.onNewToken("token-1")
        assertEquals("token-1", Braze.getInstance(RuntimeEnvironment.getApplication()).registeredPushToken)
        assertTrue(waitFor { ShadowLog.getLogs().any { it.msg.contains("Firebase Refreshed Token = token-1") } })
    }

    @Test
    fun brazeMessagesAreToldFromOthers() {
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("_ab", "true"); putString("t", "Hello") }))
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", "Hello") }))
        assertEquals(
            listOf("braze message received.", "non braze message received."),
            ShadowLog.getLogsForTag("FCM").map { it.msg }.filter { it.contains("message received") }
        )
    }
}
