/*
 * Stand-in for the billing service, which is not rebuilt here: the no-ads status is never paid
 * unless test code sets it.
 */
package pellevan.saykit.skip

enum class NoAdsStatus { NotPurchased, Purchased, Expired, Restored }

class BillingState {
    var status = NoAdsStatus.NotPurchased

    fun noAdsStatus() = status
}

class PurchaseServiceImpl(val dependencies: SayKitComponent) {
    private val billingState = BillingState()

    fun billingState() = billingState
}
