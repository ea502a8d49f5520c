/*
 * Spends stored skips, persisted under khan_skip_amount, and reports each call. Within an open
 * window a call succeeds without spending. Once the window has passed, one skip is taken, a new
 * window of length lastUpdate opens while skips remain, and the ad indicator is refreshed.
 */
package pellevan.saykit.skip

import kotlin.time.Duration
import kotlinx.coroutines.launch

class SkipAmountManager(
    private val host: SayKitComponent,
) : SkipAmountController, DeadlineStore, SkipAmountDependencies by host {

    private var amount: Int by IntPreferenceDelegate(host.preferences.value, "khan_skip_amount")
    var lastUpdate: Duration = Duration.ZERO
    override var expiresAt: Duration? = null

    fun consumeSkip(): Boolean {
        val now = currentDuration.value
        val expiresAt = this.expiresAt
        if (expiresAt == null || now >= expiresAt) {
            val current = amount
            if (current <= 0) return false
            amount = current - 1
            // While skips remain, the next one unlocks lastUpdate later
            this.expiresAt = if (amount > 0) now + lastUpdate else null
            val indicator = adIndicator()
            indicator.dependencies.defaultScope().launch {
                indicator.update(2, 0, "", false)
            }
        }
        // Time left is reported as zero when no window is open, e.g. after the last skip.
        val remainingTime = this.expiresAt?.minus(now) ?: Duration.ZERO
        eventTracker().track(
            event = "ads_skip_khan",
            value = amount.toLong(),
            secondValue = remainingTime.inWholeSeconds,
        )
        return true
    }
}
