/*
 * Reports an interstitial offer to the event tracker, throttled per offer id. The inputs are
 * trimmed, then, if the ad manager allows the call, the interstitial manager's last-offer map
 * decides whether enough time has passed; if it has, the time is stored and an event is sent with
 * ready and skip-button flags.
 */
package pellevan.saykit.skip

import kotlin.time.Duration
import pellevan.saykit.SayKit
import pellevan.shared.util.trimOrNullIfBlank

class InterstitialOfferTracker(
    private val offerId: String?,
    private val offerPlacement: String?,
) {
    fun run() {
        // Blank ids become null, and null is a valid key in lastOfferTimes, so all blank offers
        // share one throttle slot.
        val offerId = offerId.trimOrNullIfBlank
        val placement = offerPlacement.trimOrNullIfBlank

        val manager = SayKit.adManager
        if (manager.canCall("trackInterstitialOffer")) {
            val interstitialManager = manager.dependencies.interstitialManager()
            val now = interstitialManager.dependencies.currentDuration.value
            val lastOfferTime = interstitialManager.lastOfferTimes[offerId]
            // The same offer is reported at most once per throttle interval
            if (lastOfferTime == null || now - lastOfferTime >= InterstitialOfferDefaults.minInterval) {
                interstitialManager.lastOfferTimes[offerId] = now
                val isReady = interstitialManager.isReady(offerId, Duration.ZERO)
                interstitialManager.dependencies.eventTracker().track(
                    event = "interstitial_offer",
                    value = if (isReady) 1L else 0L,
                    secondValue = if (interstitialManager.dependencies.skipButtonSettings().shouldDisplaySkipButton()) 1L else 0L,
                    label = offerId,
                    secondLabel = placement,
                )
            }
        }
    }
}
