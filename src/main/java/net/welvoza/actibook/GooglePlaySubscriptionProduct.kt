/*
 * Lists the Play subscription products with a name, store product ID and price, starts a purchase
 * for one through the shared BillingClientLifecycle, and maps names or IDs back to an entry. A
 * purchase needs the product's ProductDetails to be loaded into that lifecycle's
 * productsWithProductDetails map beforehand; otherwise the attempt is only logged and reported to
 * Bugsnag.
 */
package net.welvoza.actibook

import android.app.Activity
import android.util.Log

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.bugsnag.android.Bugsnag

/**
 * Defines the product IDs for subscriptions.
 */
enum class GooglePlaySubscriptionProduct(
    val productName: String,
    val productId: String,
    val price: Int
) {
    PREMIUM_MONTHLY("premium_monthly", "premium.android.001", 400),
    PREMIUM_YEARLY("premium_yearly", "premium.android.002", 4000),
    PREMIUM_MONTHLY_202204("premium_monthly_202204", "premium.android.003", 580),
    PREMIUM_YEARLY_202204("premium_yearly_202204", "premium.android.004", 5800);

    fun launchBillingFlow(activity: Activity) {
        val billingClientLifecycle = BillingClientLifecycle.getInstance(activity.applicationContext)
        // Looks up this entry's productId in the loaded details map; both a map that is not yet
        // set and a missing key give null and fall to the error branch.
        val productDetails = billingClientLifecycle.productsWithProductDetails.value?.get(productId)
        if (productDetails != null) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                    listOf(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken("")
                            .build()
                    )
                )
                .build()
            billingClientLifecycle.launchBillingFlow(activity, billingFlowParams)
        } else {
            val errorMessage = "Could not find ProductDetails to make purchase: $productId"
            Log.e("Billing", errorMessage)
            Bugsnag.notify(RuntimeException(errorMessage))
        }
    }

    companion object {
        /**
         * Linear scan over all entries that returns the first match, or null when none matches;
         * for example "premium_yearly" gives PREMIUM_YEARLY.
         */
        fun fromProductName(productName: String): GooglePlaySubscriptionProduct? {
            for (e in values()) {
                if (e.productName == productName) {
                    return e
                }
            }
            return null
        }

        fun fromProductId(productId: String): GooglePlaySubscriptionProduct? {
            for (e in values()) {
                if (e.productId == productId) {
                    return e
                }
            }
            return null
        }
    }
}
