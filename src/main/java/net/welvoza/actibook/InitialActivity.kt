/*
 * Launch entry screen that shows nothing itself: it opens InnerLinkActivity on the main_url string
 * resource in a fresh task, then records the launch with AppLaunchChecker.
 */
package net.welvoza.actibook

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.AppLaunchChecker

class InitialActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        goInnerLinkActivity()

        AppLaunchChecker.onActivityCreate(this)
    }

    private fun goInnerLinkActivity() {
        val intent = Intent(this, InnerLinkActivity::class.java)
        val url = resources.getString(R.string.main_url)
        intent.data = Uri.parse(url)
        // NEW_TASK with CLEAR_TASK drops this activity and any others from the task, so back does
        // not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }
}
