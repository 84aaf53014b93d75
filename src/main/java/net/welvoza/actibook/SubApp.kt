/*
 * Application setup that starts Bugsnag, configures Braze, starts AppsFlyer with attribution and
 * deep-link listeners, then initialises Firebase and pushes the current messaging token to Braze
 * and AppsFlyer. Braze must be configured before AppsFlyer is set up, because the Braze device ID
 * is passed to AppsFlyer as additional data. Deep links from AppsFlyer end in showUrl, which opens
 * InnerLinkActivity in a new cleared task; links without a deep-link value go through Firebase
 * Dynamic Links when they are https. Non-organic first launches are reported to Braze as a custom
 * event.
 */
package net.welvoza.actibook

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult.Status
import com.braze.Braze
import com.braze.BrazeActivityLifecycleCallbackListener
import com.braze.configuration.BrazeConfig
import com.bugsnag.android.Bugsnag
import com.google.firebase.FirebaseApp
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

class SubApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // Bugsnag starts first so that failures in the setup steps below can be reported.
        Bugsnag.start(this)

        setupBraze()
        setupAppsFlyer()

        // Android's FirebaseInitProvider does this before onCreate; where it did not run, Firebase
        // would not be initialised for the calls below.
        FirebaseApp.initializeApp(this)
        // Sends the existing token to the same two SDKs that onNewToken in
        // MyFirebaseMessagingService updates, so both hold it from startup on.
        registerFcmTokenForSdks()
    }

    private fun setupBraze() {
        Braze.configure(
            this, BrazeConfig.Builder()
                .setApiKey(getString(R.string.braze_api_key))
                .setCustomEndpoint(getString(R.string.braze_custom_endpoint))
                .build()
        )

        // InitialActivity is passed in both class sets, which the listener uses to leave those
        // activities out of session and in-app message handling.
        registerActivityLifecycleCallbacks(
            BrazeActivityLifecycleCallbackListener(
                // call Braze#openSession
                true,
                true,
                // Activity to skip session logging in by class.
                setOf(InitialActivity::class.java),
                // Activity to customize in app messages by class.
                setOf(InitialActivity::class.java)
            )
        )
    }

    private fun setupAppsFlyer() {
        val conversionDataListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
                conversionData?.map { Log.i(LOG_TAG, "conversion_attribute:  ${it.key} = ${it.value}") }
                // Only non-organic installs are forwarded; organic ones and a null map stop after
                // logging.
                if (conversionData?.get("af_status") == "Non-organic") {
                    handleNonOrganicConversionData(conversionData)
                }
            }

            override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
                attributionData?.map { Log.d(LOG_TAG, "onAppOpen_attribute: ${it.key} = ${it.value}") }
            }

            override fun onAttributionFailure(errorMessage: String?) {
                Log.e(LOG_TAG, "error onAttributionFailure :  $errorMessage")
            }
            override fun onConversionDataFail(errorMessage: String?) {
                Log.e(LOG_TAG, "error onAttributionFailure :  $errorMessage")
            }
        }
        val appsFlyerDLListener: DeepLinkListener =
            DeepLinkListener { deepLinkResult ->
                when (deepLinkResult.status) {
                    Status.FOUND -> {
                        Log.d(LOG_TAG, "Deep link found")

                        val deepLinkObj = deepLinkResult.deepLink ?: return@DeepLinkListener
                        val deepLinkValue = deepLinkObj.deepLinkValue
                        // With a deep-link value the link is opened as a URL directly; without
                        // one, the click event's link is handled as a non-OneLink deep link.
                        if (deepLinkValue != null) {
                            Log.d(LOG_TAG, "Show $deepLinkValue")
                            showUrl(deepLinkValue)
                        } else {
                            Log.d(LOG_TAG, "No deeplink value")
                            handleNonOnelinkDeeplink(deepLinkObj)
                        }
                    }
                    Status.NOT_FOUND -> Log.d(LOG_TAG, "Deep link not found")
                    else -> {
                        val deepLinkError = deepLinkResult.error
                        Log.d(LOG_TAG, "There was an error getting Deep Link data: $deepLinkError")
                    }
                }
            }

        val customerUserId = Braze.getInstance(this).deviceId
        val additionalData = mapOf("brazeCustomerId" to customerUserId)

        val appsFlyer = AppsFlyerLib.getInstance()
        // Additional data and the deep-link listener are registered before init and start, so they
        // are in place when AppsFlyer begins reporting.
        appsFlyer.setAdditionalData(additionalData)
        appsFlyer.subscribeForDeepLink(appsFlyerDLListener)
        appsFlyer.init(getString(R.string.apps_flyer_dev_key), conversionDataListener, this)
        appsFlyer.start(this)
    }

    private fun showUrl(url: String) {
        val intent = Intent(this, InnerLinkActivity::class.java)
        intent.data = Uri.parse(url)
        // The flags are needed because startActivity is called from an Application context, not an
        // activity; CLEAR_TASK also replaces any screen already shown.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    private fun handleNonOnelinkDeeplink(deepLinkObj: DeepLink) {
        val clickEvent = deepLinkObj.clickEvent
        // AppsFlyer 以外の Deeplink の場合は link に URL が入っている
        val link = clickEvent["link"] as? String
            ?: return
        val uri = Uri.parse(link)
        // A click event without a string link has already returned. Only https links are tried as
        // Firebase Dynamic Links; any other scheme, such as a custom app scheme, is opened as it
        // is.
        if (uri.scheme == "https") {
            // Resolves asynchronously: a resolved dynamic link opens its target, while a null
            // result or a failure falls back to opening the original link.
            Firebase.dynamicLinks.getDynamicLink(Uri.parse(link))
                .addOnSuccessListener { pendingDynamicLinkData ->
                    if (pendingDynamicLinkData != null) {
                        val deepLink: Uri? = pendingDynamicLinkData.link
                        // ここのログが出れば Firebase Dynamic Links として動いていることになる
                        Log.i(LOG_TAG, "[dyn] open dynamic links; $deepLink")
                        showUrl(deepLink!!.toString())
                    } else {
                        Log.i(LOG_TAG, "[dyn] pendingDynamicLinkData is null")
                        showUrl(link)
                    }
                }
                .addOnFailureListener { e ->
                    Log.w(LOG_TAG, "[dyn] getDynamicLink:onFailure", e)
                    showUrl(link)
                }
        } else {
            showUrl(uri.toString())
        }
    }

    private fun handleNonOrganicConversionData(cvData: Map<String, Any>) {
        // 初回起動時のみ取得
        val isFirstLaunch = cvData["is_first_launch"] as? Boolean ?: false
        if (!isFirstLaunch) {
            return
        }
        val eventProperties = mapOf(
            "campaign" to cvData["campaign"],
            "adgroup" to cvData["adgroup"]
        )
        // イベント送信
        TrackEvent.forBraze(this, "first_launch_non_organic", eventProperties).fire()
    }

    private fun registerFcmTokenForSdks() {
        // Failed token requests are ignored here; onNewToken in MyFirebaseMessagingService passes
        // on tokens issued later.
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (it.isSuccessful) {
                val token = it.result
                Log.d("FCM", "current token: $token")
                Braze.getInstance(this).registeredPushToken = token
                AppsFlyerLib.getInstance().updateServerUninstallToken(this, token)
            }
        }
    }

    companion object {
        const val LOG_TAG = "WelvoZa"
    }
}
