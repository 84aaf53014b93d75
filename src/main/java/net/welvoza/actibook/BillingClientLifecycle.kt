package net.welvoza.actibook

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Connects to Google Play Billing when an observed lifecycle is created, and publishes what Play
 * reports: the ProductDetails of the subscriptions, the subscription purchases and the state of a
 * billing flow.
 */
class BillingClientLifecycle private constructor(
    applicationContext: Context
) : DefaultLifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * ProductDetails of every [GooglePlaySubscriptionProduct] that Play knows, keyed by productId.
     */
    val productsWithProductDetails = MutableStateFlow<Map<String, ProductDetails>>(emptyMap())

    /**
     * Subscription purchases from each query and each purchase update; the last list is replayed
     * to a new collector.
     */
    private val _subscriptionPurchases =
        MutableSharedFlow<List<Purchase>>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val subscriptionPurchases: SharedFlow<List<Purchase>> = _subscriptionPurchases

    private val _billingProcessingState = MutableStateFlow<BillingProcessingState>(BillingProcessingState.Initial)
    internal val billingProcessingState: StateFlow<BillingProcessingState> = _billingProcessingState

    private val billingClient = BillingClient.newBuilder(applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    override fun onCreate(owner: LifecycleOwner) {
        if (!billingClient.isReady) {
            Log.d(TAG, "BillingClient: Start connection...")
            billingClient.startConnection(this)
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            queryProductDetails()
            querySubscriptionPurchases()
        }
    }

    /**
     * The connection is tried again when the next observed lifecycle is created.
     */
    override fun onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected")
    }

    private fun queryProductDetails() {
        val productList = GooglePlaySubscriptionProduct.values().map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it.productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            Log.d(TAG, "onProductDetailsResponse: ${billingResult.responseCode} ${billingResult.debugMessage}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                productsWithProductDetails.value = productDetailsList.associateBy { it.productId }
            }
        }
    }

    /**
     * Queries the subscription purchases; those that Play answers with OK are published.
     *
     * @param onQueried Callback with Play's result and the purchases (empty on an error).
     */
    fun querySubscriptionPurchases(onQueried: (BillingResult, List<Purchase>) -> Unit = { _, _ -> }) {
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            Log.d(TAG, "onQueryPurchasesResponse: ${billingResult.responseCode} ${billingResult.debugMessage}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                _subscriptionPurchases.tryEmit(purchases)
            }
            onQueried(billingResult, purchases)
        }
    }

    /**
     * Launches the billing flow; its result comes to [onPurchasesUpdated], unless it fails to start.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams) {
        _billingProcessingState.value = BillingProcessingState.Started
        val billingResult = billingClient.launchBillingFlow(activity, params)
        Log.d(TAG, "launchBillingFlow: ${billingResult.responseCode} ${billingResult.debugMessage}")
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            _billingProcessingState.value = BillingProcessingState.Finished(billingResult)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.d(TAG, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            _subscriptionPurchases.tryEmit(purchases)
        }
        _billingProcessingState.value = BillingProcessingState.Finished(billingResult)
    }

    companion object {
        private const val TAG = "BillingLifecycle"

        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null

        fun getInstance(applicationContext: Context): BillingClientLifecycle =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingClientLifecycle(applicationContext).also { INSTANCE = it }
            }
    }
}
