/*
 * Tracks a billing step as not begun, begun, or finished carrying its BillingResult.
 */
package net.welvoza.actibook

import com.android.billingclient.api.BillingResult

internal sealed class BillingProcessingState {
    object Initial : BillingProcessingState()
    object Started : BillingProcessingState()
    data class Finished(val billingResult: BillingResult) : BillingProcessingState()
}
