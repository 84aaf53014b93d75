/*
 * Handles Firebase messaging callbacks: each new token goes to Braze for push and to AppsFlyer for
 * uninstall tracking, and each message is offered to Braze first.
 */
package net.welvoza.actibook

import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.braze.Braze
import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.d("FCM", "new token: $token")

        Braze.getInstance(applicationContext).registeredPushToken = token

        AppsFlyerLib.getInstance()
            .updateServerUninstallToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The Braze helper returns whether this was a Braze push that it handled; other messages
        // are only logged.
        if (BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, message)) {
            Log.d("FCM", "braze message received.")
        } else {
            Log.d("FCM", "non braze message received.")
        }
    }
}
