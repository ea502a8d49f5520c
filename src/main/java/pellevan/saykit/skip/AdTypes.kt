/*
 * The skip check's result and reason types and the enums it takes. A check answers skipped with a
 * reason, not skipped, or available; the tests show AdAvailable only for Availability checks under
 * placement control.
 */
package pellevan.saykit.skip

import kotlin.time.Duration

interface AdFullscreenSkip
interface ContextMenuController
interface SessionIdProvider
interface SkipAmountController

interface DeadlineStore {
    var expiresAt: Duration?
}

sealed interface AdSkipResult
/**
 * probability carries the placement's probability when one was set, as AdNotSkipped(100) and
 * AdSkipped(Probability, 0) in the placement test.
 */
data class AdNotSkipped(val probability: Int? = null) : AdSkipResult
data class AdSkipped(val reason: AdSkipReason, val probability: Int? = null) : AdSkipResult
data object AdAvailable : AdSkipResult

enum class AdSkipReason {
    OfflinePurchase, LoggingIn, GroupNotFound, PlaceNotFound, PlaceOff, Smart, AfterStart, AfterImpression,
    LevelStart, SafeInterval, LevelEvery, RwLevelSkip, Probability,
}

enum class AdFormat { Interstitial, Rewarded }

enum class AdLimitScope { Global, Session }

enum class AdSkipCheckType { Availability, Show }
