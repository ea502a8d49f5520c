/*
 * Drives the skip service through real SayKit.init calls on a temp folder with a clock moved by
 * hand, checking each skip result and the ads events it logs. The rules covered are place status,
 * groups and offline groups, purchases, login, smart interstitials, intervals after start and
 * after the first start, impressions, and fallback intervals. Every start() within one test reuses
 * the folder, so saved prefs carry over and the session number climbs by one per start.
 */
package pellevan.saykit.skip

import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pellevan.saykit.SayKit

class AdFullscreenSkipServiceTest {
    @TempDir
    lateinit var dir: File
    /**
     * Handed to every init as the time source; each test sets it before or between checks to step
     * time.
     */
    private var now = Duration.ZERO

    private val defaultGroup = AdsGroup(
        skipAfterStart = DurationSetting(30.seconds),
        skipAfterInterstitial = DurationSetting(20.seconds),
        skipAfterRewarded = DurationSetting(10.seconds),
    )
    private val config = RemoteConfig(
        places = listOf(
            AdsPlace("level_end", "default", AdsPlaceGrouped()),
            AdsPlace("shop", null, AdsPlaceOff()),
            AdsPlace("bonus", null, AdsPlaceOn()),
            AdsPlace("broken", null, null),
            AdsPlace("lost", "missing", AdsPlaceGrouped()),
        ),
        groups = mapOf("default" to defaultGroup),
    )

    /**
     * Each call replaces the global component and config, so a component from an earlier start
     * still reads the newest config.
     */
    private fun start(config: RemoteConfig = this.config, app: AppConfig = AppConfig()) = SayKit.init(dir, config, app, { now })

    private fun SayKitComponent.check(place: String?, offline: Boolean = false) =
        skipService.checkSkipForOnlineAds(place, Duration.ZERO, AdSkipCheckType.Show, offline)

    private fun SayKitComponent.adsEvents() = eventTracker().events.map { Triple(it.event, it.label, it.secondLabel) }

    @Test
    fun `skips a grouped place until its interval after start has passed`() {
        val saykit = start()
        // At 0 s the default group's 30 s after-start interval holds; at 31 s it has passed, and
        // only the skip logged an event.
        assertEquals(AdSkipped(AdSkipReason.AfterStart), saykit.check("level_end"))
        now = 31.seconds
        assertEquals(AdNotSkipped(), saykit.check("level_end"))
        assertEquals(listOf(Triple("ads_skip_start", "level_end", null)), saykit.adsEvents())
    }

    @Test
    fun `resolves place status, unknown places and the default group`() {
        val saykit = start()
        // At 0 s this unknown place is not skipped even though the default group's 30 s has not
        // passed.
        assertEquals(AdNotSkipped(), saykit.skipService.checkSkipForPlace("unknown", true, Duration.ZERO, AdSkipCheckType.Show, false))
        now = 31.seconds
        assertEquals(AdSkipped(AdSkipReason.PlaceOff), saykit.check("shop"))
        assertEquals(AdNotSkipped(), saykit.check("bonus"))
        // "broken" (null status) skips with PlaceNotFound yet logs nothing, and "lost" logs its
        // missing group's name rather than its place.
        assertEquals(AdSkipped(AdSkipReason.PlaceNotFound), saykit.check("broken"))
        assertEquals(AdSkipped(AdSkipReason.GroupNotFound), saykit.check("lost"))
        assertEquals(AdNotSkipped(), saykit.check("unknown"))
        assertEquals(AdNotSkipped(), saykit.check(null))
        assertEquals(
            listOf(
                Triple("ads_place_not_found", "unknown", null),
                Triple("ads_off", "shop", null),
                Triple("ads_group_not_found", "missing", null),
                Triple("ads_place_not_found", "unknown", null),
            ),
            saykit.adsEvents(),
        )
        // No re-init here: with no "default" group left, a null place now skips with
        // GroupNotFound.
        RemoteConfigHolder.config = RemoteConfig()
        assertEquals(AdSkipped(AdSkipReason.GroupNotFound), saykit.check(null))
    }

    @Test
    fun `offline requests prefer the offline group`() {
        now = 5.seconds
        // At 5 s the offline group's 1 s interval has passed; without that group, the default
        // group's 30 s applies and the event's second label is "offline".
        val withOffline = start(config.copy(groups = config.groups + ("offline" to AdsGroup(skipAfterStart = DurationSetting(1.seconds)))))
        assertEquals(AdNotSkipped(), withOffline.check("level_end", offline = true))
        val without = start()
        assertEquals(AdSkipped(AdSkipReason.AfterStart), without.check("level_end", offline = true))
        assertEquals(listOf(Triple("ads_skip_start", "level_end", "offline")), without.adsEvents())
    }

    @Test
    fun `purchase, login and skip-disabled states come before the place`() {
        // With this flag, Purchased and Restored skip with OfflinePurchase while Expired does not;
        // without it, Purchased alone skips nothing.
        val paid = start(config.copy(feature_flags = listOf("no_online_ads_expiry_ms")))
        paid.purchases.billingState().status = NoAdsStatus.Purchased
        assertEquals(AdSkipped(AdSkipReason.OfflinePurchase), paid.check("bonus"))
        paid.purchases.billingState().status = NoAdsStatus.Restored
        assertEquals(AdSkipped(AdSkipReason.OfflinePurchase), paid.check("bonus"))
        paid.purchases.billingState().status = NoAdsStatus.Expired
        assertEquals(AdNotSkipped(), paid.check("bonus"))

        val saykit = start()
        saykit.purchases.billingState().status = NoAdsStatus.Purchased
        assertEquals(AdNotSkipped(), saykit.check("bonus"))
        saykit.adsState.state().value = AdsStatus(skipDisabled = true)
        // Even the Off place "shop" passes while skipping is disabled, yet a login in progress
        // still skips it with LoggingIn.
        assertEquals(AdNotSkipped(), saykit.check("shop"))
        saykit.remoteConfig.state.value = LoginState(loggingIn = true)
        assertEquals(AdSkipped(AdSkipReason.LoggingIn), saykit.check("shop"))
    }

    @Test
    fun `smart interstitials hold within the delay and the first sessions`() {
        val smartConfig = config.copy(
            ads_settings = AdsSettings(smart_interstitial_delay = 60, smart_interstitial_max_sessions = 2),
            groups = mapOf("default" to defaultGroup.copy(smartEnabled = BooleanSetting(true))),
        )
        val smartApp = AppConfig(enableSmartInterstitials = true)
        // 31 s is past the 30 s after-start interval, so only the smart rule, with its 60 s delay
        // and 2 sessions, can hold the ad.
        now = 31.seconds
        val saykit = start(smartConfig, smartApp)
        assertEquals(AdSkipped(AdSkipReason.Smart), saykit.check("level_end"))
        assertEquals(listOf(Triple("ads_skip_smart", "level_end", null)), saykit.adsEvents())
        assertEquals(AdNotSkipped(), start(smartConfig, AppConfig()).check("level_end"))
        assertEquals(AdNotSkipped(), start(smartConfig.copy(runtime = RuntimeConfig(disable_smart = 1)), smartApp).check("level_end"))
        now = 61.seconds
        // At 61 s, past the 60 s delay and by now the fourth session in this folder, the ad is not
        // held.
        assertEquals(AdNotSkipped(), start(smartConfig, smartApp).check("level_end"))
    }

    @Test
    fun `first app start interval holds in the first session until the first interstitial`() {
        val firstStart = config.copy(groups = mapOf("default" to defaultGroup.copy(skipAfterFirstAppStart = DurationSetting(60.seconds))))
        now = 45.seconds
        val saykit = start(firstStart)
        // A 60 s first-start interval at 45 s in session 1 skips with reason AfterStart; at 61 s
        // it passes and tracks sk_first_inter_shown with value 60 and second value 1.
        assertEquals(AdSkipped(AdSkipReason.AfterStart), saykit.check("level_end"))
        now = 61.seconds
        assertEquals(AdNotSkipped(), saykit.check("level_end"))
        assertEquals(TrackedEvent("sk_first_inter_shown", 60, 1, null, null), saykit.eventTracker().events.last())

        now = 45.seconds
        // The second start is session 2, so at 45 s only the default 30 s applies, which has
        // passed, and nothing is logged.
        val second = start(firstStart)
        assertEquals(AdNotSkipped(), second.check("level_end"))
        assertEquals(emptyList<String>(), second.eventNames())
    }

    @Test
    fun `skips after a recent interstitial or rewarded ad`() {
        now = 100.seconds
        val saykit = start()
        saykit.timeLimits.onAdShown(AdFormat.Interstitial)
        now = 110.seconds
        // An interstitial shown at 100 s with a 20 s interval holds until 120 s, so 110 s skips
        // and 121 s does not.
        assertEquals(AdSkipped(AdSkipReason.AfterImpression), saykit.check("level_end"))
        now = 121.seconds
        assertEquals(AdNotSkipped(), saykit.check("level_end"))
        saykit.timeLimits.onAdShown(AdFormat.Rewarded)
        now = 125.seconds
        assertEquals(AdSkipped(AdSkipReason.AfterImpression), saykit.check("level_end"))
        // The rewarded ad shown at 121 s holds until 131 s; a 7 s load overhead at 125 s checks as
        // 132 s, so it is not skipped.
        assertEquals(AdNotSkipped(), saykit.skipService.checkSkipForOnlineAds("level_end", 7.seconds, AdSkipCheckType.Show, false))
        assertEquals(listOf("ads_skip", "ads_skip"), saykit.eventNames())
    }

    @Test
    fun `set fallback intervals replace the group's and unset ones keep them`() {
        now = 31.seconds
        val saykit = start()
        // The 100 s fallback replaces the 30 s after-start interval, and "lost" then follows it
        // instead of failing with GroupNotFound.
        saykit.skipService.fallbackConfig = AdSkipFallbackConfig(100, null, null, null)
        assertEquals(AdSkipped(AdSkipReason.AfterStart), saykit.check("level_end"))
        assertEquals(AdSkipped(AdSkipReason.AfterStart), saykit.check("lost"))
        now = 101.seconds
        assertEquals(AdNotSkipped(), saykit.check("lost"))
        // The unset interstitial fallback keeps the group's 20 s, so a show at 101 s still skips
        // at 110 s.
        saykit.timeLimits.onAdShown(AdFormat.Interstitial)
        now = 110.seconds
        assertEquals(AdSkipped(AdSkipReason.AfterImpression), saykit.check("level_end"))
    }
}
