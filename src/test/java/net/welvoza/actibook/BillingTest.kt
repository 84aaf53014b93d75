package net.welvoza.actibook

import android.os.Looper

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val billing = BillingClientLifecycle.getInstance(RuntimeEnvironment.getApplication())
    private val mainUrl = RuntimeEnvironment.getApplication().getString(R.string.main_url)

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    @Test
    fun purchaseThatPlayReportsReachesThePage() {
        val (_, webView) = startShell()
        val purchase = Purchase("""{"purchaseToken":"tok1","productIds":["premium.android.001","premium.android.003"]}""", "sig")
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "javascript:window.MOBILE_APP.receive_google_play_purchase_token_with_product_id('tok1', 'premium.android.003')",
            shadowOf(webView).lastLoadedUrl
        )
    }

    @Test
    fun failedBillingHidesTheSpinner() {
        val (_, webView) = startShell()
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), listOf())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mainUrl, shadowOf(webView).lastLoadedUrl)
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("javascript:window.MOBILE_APP.hideSpinner()", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun queryPurchasesCallsBackWithPlaysAnswer() {
        val (_, webView) = startShell()
        webView.bridge().queryPurchasesAndCallbackTo("cb")
        assertTrue(waitFor { shadowOf(webView).lastLoadedUrl != mainUrl })
        // Without Play the client is not connected.
        assertEquals("javascript:window.MOBILE_APP.cb([], ${BillingResponseCode.SERVICE_DISCONNECTED})", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun purchaseStartsNoBillingFlowWithoutProductDetails() {
        val (_, webView) = startShell()
        val before = billing.billingProcessingState.value
        webView.bridge().purchaseProduct("premium_yearly")
        webView.bridge().purchaseProduct("no_such_product")
        webView.bridge().purchasePremiumServiceProduct()
        // A launched flow would have changed the state, to Started and then Finished.
        assertSame(before, billing.billingProcessingState.value)
    }
}
