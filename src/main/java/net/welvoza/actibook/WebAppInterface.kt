/*
 * Exposes native features to page script running in a WebView, with one `@JavascriptInterface`
 * method per action. The actions are the in-app review prompt, Google Play subscription purchases,
 * snackbar messages, event tracking, user identity and profile attributes, the share sheet and
 * Firebase Analytics. All methods share the activity for UI work, plus a billing singleton and an
 * analytics instance, both taken from the application context. Only `queryPurchasesAndCallbackTo`
 * sends data back to the page, by loading a `javascript:` URL. The file also defines the
 * `JSONObject.toMap` extension used to turn event parameters into Kotlin maps.
 */
package net.welvoza.actibook

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics

import net.welvoza.actibook.libs.BrazeApi

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WebAppInterface(private val activity: Activity, private val mWebView: WebView) {
    /**
     * Shared by both purchase-query methods, so their queries go through the same billing client
     * instance.
     */
    private val billingClientLifecycle: BillingClientLifecycle = BillingClientLifecycle.getInstance(activity.applicationContext)
    private val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(activity.applicationContext)

    @JavascriptInterface
    fun suggestInAppReview() {
        Log.d(TAG, "suggestInAppReview")
        val manager = ReviewManagerFactory.create(activity.applicationContext)
        val request = manager.requestReviewFlow()
        // The review flow launches only when the request task succeeds; a failed request ends here
        // without any message to the page.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                manager.launchReviewFlow(activity, reviewInfo)
            }
        }
    }

    @JavascriptInterface
    fun purchasePremiumServiceProduct() {
        Log.d(TAG, "purchasePremiumServiceProduct")
        GooglePlaySubscriptionProduct.PREMIUM_MONTHLY.launchBillingFlow(activity)
    }

    @JavascriptInterface
    fun purchaseProduct(productName: String) {
        Log.d(TAG, "purchaseProduct: $productName")
        // A product name that `fromProductName` does not recognise returns here, so no billing
        // flow starts.
        val product = GooglePlaySubscriptionProduct.fromProductName(productName) ?: return
        product.launchBillingFlow(activity)
    }

    @JavascriptInterface
    fun showPopupMessage(message: String) {
        Log.d(TAG, "showPopupMessage")
        Snackbar.make(mWebView, message, Snackbar.LENGTH_LONG).show()
    }

    @JavascriptInterface
    fun trackEvent(name: String, params: String?) {
        Log.d(TAG, "trackEvent $name")
        // Parsed once and reused, so both backends receive the same map. A null string gives a
        // null map, and malformed JSON throws from the `JSONObject` constructor before either
        // backend fires.
        val jsonOrNothing = normalizeTrackEventParams(params)
        TrackEvent.forAppsFlyer(ctx = activity, name = name, params = jsonOrNothing).fire()
        TrackEvent.forBraze(ctx = activity, name = name, params = jsonOrNothing).fire()
    }

    @JavascriptInterface
    fun trackEventAF(name: String, params: String?) {
        Log.d(TAG, "trackEventAF $name")
        val jsonOrNothing = normalizeTrackEventParams(params)
        TrackEvent.forAppsFlyer(ctx = activity, name = name, params = jsonOrNothing).fire()
    }

    @JavascriptInterface
    fun trackEventBraze(name: String, params: String?) {
        Log.d(TAG, "trackEventBraze $name")
        val jsonOrNothing = normalizeTrackEventParams(params)
        TrackEvent.forBraze(ctx = activity, name = name, params = jsonOrNothing).fire()
    }

    private fun normalizeTrackEventParams(params: String?): Map<String, Any?>? =
            if (params != null) JSONObject(params).toMap() else null

    @JavascriptInterface
    fun setUserId(userId: String) {
        Log.d(TAG, "setUserId")
        // A blank or whitespace-only id is passed as null instead of as the raw string.
        BrazeApi(activity).changeUser(if (userId.isBlank()) null else userId)
    }

    @JavascriptInterface
    fun setUserProfile(profile: String) {
        Log.d(TAG, "setUserProfile")
        val keysOfInteger = listOf<String>(
                "premium_member_type",
                "rest_reading_count_this_month",
        )
        val profileJson = JSONObject(profile)
        BrazeApi(activity).updateCustomAttributes(profileJson)
        // TODO: Have to bundle dates and numbers type respectively?
    }

    @JavascriptInterface
    fun queryPurchases() {
        Log.d(TAG, "queryPurchases")
        billingClientLifecycle.querySubscriptionPurchases()
    }

    @JavascriptInterface
    fun queryPurchasesAndCallbackTo(callback: String) {
        Log.d(TAG, "queryPurchasesAndCallbackTo $callback")
        // Flattens the product lists of all purchases into one list; for example, purchases
        // holding `["a"]` and `["b","c"]` give `["a","b","c"]`.
        billingClientLifecycle.querySubscriptionPurchases { billingResult, purchases ->
            val productIds = purchases.fold(listOf<String>()) { acc, purchase ->
                acc + purchase.products
            }
            val productIdsArray = JSONArray(productIds)
            // Posted to the main looper because WebView methods must run on the UI thread, while
            // the billing callback and JavaScript bridge calls may arrive on other threads.
            Handler(Looper.getMainLooper()).post {
                Log.d(TAG, "productIds $productIdsArray")
                // The page receives the call `window.MOBILE_APP.<callback>(<array of product ids>,
                // <billing response code>)`; `callback` must name a function on that object.
                mWebView.loadUrl("javascript:window.MOBILE_APP.$callback($productIdsArray, ${billingResult.responseCode})")
            }
        }
    }

    @JavascriptInterface
    fun sendText(text: String) {
        Log.d(TAG, "sendText")
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND

            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        // Wraps the send intent in a system chooser with no title, so the user picks the receiving
        // app.
        val shareIntent = Intent.createChooser(sendIntent, null)
        activity.startActivity(shareIntent)
    }

    @JavascriptInterface
    fun logEventForFA(name: String, jsonParams: String) {
        Log.d(TAG, "logEventForFA; name=$name")
        analytics.logEvent(name, bundleFromJson(jsonParams))
    }

    @JavascriptInterface
    fun setUserPropertyForFA(name: String, value: String) {
        Log.d(TAG, "setUserPropertyForFA; name=$name")
        analytics.setUserProperty(name, value)
    }

    /**
     * Copies only top-level String, Int and Double values into a Bundle. For example,
     * `{"a":"x","b":2,"c":1.5,"d":true}` yields a, b and c, while d is logged and skipped. An
     * empty string returns an empty Bundle.
     */
    private fun bundleFromJson(json: String): Bundle {
        if (TextUtils.isEmpty(json)) {
            return Bundle()
        }
        val bundle = Bundle()
        try {
            val jsonObject = JSONObject(json)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonObject[key]
                when (value) {
                    is String -> {
                        bundle.putString(key, value)
                    }
                    is Int -> {
                        bundle.putInt(key, value)
                    }
                    is Double -> {
                        bundle.putDouble(key, value)
                    }
                    else -> {
                        Log.w(TAG, "Value for key " + key + " not one of [String, Integer, Double]")
                    }
                }
            }
            return bundle
        } catch (e: JSONException) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e)
        }
        // Reached only after a JSON parse failure, so bad input always produces an empty Bundle.
        return Bundle()
    }

    companion object {
        const val TAG = "WebAppInterface"
    }
}

/**
 * Converts [JSONObject] to [Map] recursively (it assumes key of JSONObject is always string)
 */
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    when (val value = get(it)) {
        is JSONArray  -> {
            // Array elements are keyed by their index and wrapped in a `JSONObject`, so the same
            // recursion converts nested values; the converted values are then returned as a list.
            val map: Map<String, Any?> = (0 until value.length()).associate { Pair(it.toString(), value.get(it)) }
            JSONObject(map).toMap().values.toList()
        }
        is JSONObject -> value.toMap()
        // The `JSONObject.NULL` sentinel becomes a Kotlin null in the map.
        JSONObject.NULL       -> null
        else                  -> value
    }
}
