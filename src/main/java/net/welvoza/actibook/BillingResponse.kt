/*
 * Wraps a Play Billing response code and sorts it into categories by comparing it against fixed
 * sets of BillingClient constants; each property is recomputed on every read.
 */
package net.welvoza.actibook

import com.android.billingclient.api.BillingClient

@JvmInline
internal value class BillingResponse private constructor(val code: Int) {
    /**
     * At most one of these flags is true for a given code, because the listed constant groups do
     * not overlap; a code that is in no group leaves all of them false.
     */
    val isOk: Boolean
        get() = code == BillingClient.BillingResponseCode.OK

    // 既に購入済みの場合はエラーを出さない
    val canFailGracefully: Boolean
        get() = code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED

    // アプリで回復できるエラー
    val isRecoverableError: Boolean
        get() = setOf(
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
        )
            .contains(code)

    // リクエスト内容に問題があり、再送してもエラーが回復されないエラー
    val isNonrecoverableError: Boolean
        get() = setOf(
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR
        )
            .contains(code)

    // ひどいエラー
    val isTerribleFailure: Boolean
        get() = setOf(
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            BillingClient.BillingResponseCode.USER_CANCELED
        )
            .contains(code)
}
