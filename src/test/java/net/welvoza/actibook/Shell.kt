package net.welvoza.actibook

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** InnerLinkActivity as Android starts it for [url], with its WebView. */
internal fun startShell(url: String = RuntimeEnvironment.getApplication().getString(R.string.main_url)): Pair<InnerLinkActivity, WebView> {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), InnerLinkActivity::class.java)
    val activity = Robolectric.buildActivity(InnerLinkActivity::class.java, intent).setup().get()
    return activity to activity.findViewById(R.id.webview)
}

/** The bridge that the activity registered on its WebView as "Android". */
internal fun WebView.bridge() = shadowOf(this).getJavascriptInterface("Android") as WebAppInterface

/** Runs the main looper until [done] holds, for work that SDKs finish on their own threads. */
internal fun waitFor(done: () -> Boolean): Boolean {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}
