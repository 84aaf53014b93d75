package net.welvoza.actibook

import android.Manifest
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InnerLinkActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val appUrl = app.getString(R.string.app_url)

    private fun loaded(url: String) = shadowOf(startShell(url).second).lastLoadedUrl

    @Test
    fun deepLinksLoadOnlyInAppUrls() {
        assertEquals("$appUrl/books", loaded("$appUrl/books"))
        assertNotEquals("https://other.example.org/", loaded("https://other.example.org/"))
        assertNotEquals("https://share.example.org/?u=$appUrl", loaded("https://share.example.org/?u=$appUrl"))
        assertEquals("$appUrl/books/1", loaded("ehonnaviehonapp://open?deep_link_value=$appUrl/books/1"))
        assertEquals(
            "$appUrl/ehon_acti_books/launch_read/ehon_no/12?service_user_id=34",
            loaded("ehonactibook://host/read?ehon_no=12&service_user_id=34")
        )
    }

    @Test
    fun linksOutsideTheAppOpenOutside() {
        val (activity, webView) = startShell()
        val client = shadowOf(webView).webViewClient
        shadowOf(activity).clearNextStartedActivities() // the permission request
        assertTrue(client.shouldOverrideUrlLoading(webView, "repro://event"))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("https://other.example.org/", "https://share.example.org/?u=$appUrl", "mailto:info@example.com")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        assertFalse(client.shouldOverrideUrlLoading(webView, "blob:$appUrl/1234"))
        // In-app: the site itself and the URLs that the app config lists.
        for (url in listOf("$appUrl/books", "https://auth.example.com/login")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            assertEquals(url, shadowOf(webView).lastLoadedUrl)
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // A link that no installed app opens leaves the page as it is.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.example.reader"))
    }

    @Test
    fun pageChromeShowsProgressFullscreenAndGoesBack() {
        val (activity, webView) = startShell()
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        shadowOf(webView).webViewClient.onPageStarted(webView, "$appUrl/books", null)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE to 40, progressBar.visibility to progressBar.progress)
        shadowOf(webView).webViewClient.onPageFinished(webView, "$appUrl/books")
        assertEquals(View.GONE, progressBar.visibility)

        var hidden = false
        val video = View(activity)
        shadowOf(webView).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val fullscreen = activity.findViewById<FrameLayout>(R.id.fullscreenContainer)
        assertEquals(video, fullscreen.getChildAt(0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.webviewContainer).visibility)
        // Back leaves the custom view first.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(hidden)
        shadowOf(webView).webChromeClient.onHideCustomView()
        assertEquals(0, fullscreen.childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.webviewContainer).visibility)

        shadowOf(webView).setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun notificationPermissionIsAskedOnlyWhenMissing() {
        val (activity, _) = startShell()
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (granted, _) = startShell()
        assertNull(shadowOf(granted).lastRequestedPermission)
    }
}
