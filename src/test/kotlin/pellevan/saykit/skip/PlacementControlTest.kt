/*
 * Checks placement control: how updatePlacementConfig accepts, rejects or merges updates, reports
 * each change as a before/after snapshot event, and swaps the group rules of named places for
 * level, interval and probability rules. Levels come from sessionState and timeLimits, and each
 * start() reuses the folder, so only globally saved levels reach the next run.
 */
package pellevan.saykit.skip

import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pellevan.saykit.SayKit

class PlacementControlTest {
    @TempDir
    lateinit var dir: File
    private var now = Duration.ZERO

    private val config = RemoteConfig(groups = mapOf("default" to AdsGroup(skipAfterStart = DurationSetting(30.seconds))))
    /**
     * "global" and "rare" take their own values first and default's for the rest; "rare" sets
     * zeros, which override default because only null falls through.
     */
    private val placement = AdPlacementConfig(
        default = AdPlacementValues(levelStart = 2, safeInterval = 10, levelEvery = 3, rewardedLevelSkip = 2),
        places = mapOf(
            "global" to AdPlacementValues(levelEveryGlobal = 1, probability = 100),
            "rare" to AdPlacementValues(levelStart = 0, safeInterval = 0, levelEvery = 0, rewardedLevelSkip = 0, probability = 0),
        ),
    )

    private fun start() = SayKit.init(dir, config, AppConfig(), { now })

    private fun SayKitComponent.check(place: String?) =
        skipService.checkSkipForOnlineAds(place, Duration.ZERO, AdSkipCheckType.Show, false)

    private fun SayKitComponent.configEvents() =
        eventTracker().events.filter { it.event == "sk_ad_placement_config" }.map { it.label to it.secondLabel }

    @Test
    fun `placement control replaces the group rules and reports the change`() {
        val saykit = start()
        saykit.skipService.updatePlacementConfig(1, AdPlacementConfig(AdPlacementValues(levelStart = 2)))
        // At level 0, below levelStart 2, a Show check skips, while an Availability check answers
        // AdAvailable and a null place keeps the group's after-start rule.
        assertEquals(AdSkipped(AdSkipReason.LevelStart), saykit.check("level_end"))
        assertEquals(AdAvailable, saykit.skipService.checkSkipForOnlineAds("level_end", Duration.ZERO, AdSkipCheckType.Availability, false))
        assertEquals(AdSkipped(AdSkipReason.AfterStart), saykit.check(null))
        // The label is the previous snapshot, null here, and the second label is the new one as
        // JSON.
        assertEquals(listOf(null to """{"controlEnabled":1,"config":{"default":{"levelStart":2},"places":{}}}"""), saykit.configEvents())
    }

    @Test
    fun `updates are ignored, rejected or merged field by field`() {
        val saykit = start()
        val service = saykit.skipService
        // A null config with null or 0 control changes nothing and logs nothing; 1 with a null
        // config logs sk_error and leaves controlEnabled null.
        service.updatePlacementConfig(null, null)
        service.updatePlacementConfig(0, null)
        assertEquals(emptyList<String>(), saykit.eventNames())
        service.updatePlacementConfig(1, null)
        assertEquals(TrackedEvent("sk_error", 0, 0, "Invalid ad placement settings", null), saykit.eventTracker().events.single())
        assertNull(service.controlEnabled)

        val small = AdPlacementConfig(AdPlacementValues(levelStart = 2))
        service.updatePlacementConfig(1, small)
        // Turning control off keeps the stored config but brings back the group rules, so
        // "level_end" is skipped AfterStart at 0 s.
        service.updatePlacementConfig(0, null)
        assertEquals(false, service.controlEnabled)
        assertEquals(small, service.placementConfig)
        assertEquals(AdSkipped(AdSkipReason.AfterStart), saykit.check("level_end"))
        // A config with null control replaces the stored one and leaves the flag off.
        service.updatePlacementConfig(null, placement)
        assertEquals(false, service.controlEnabled)
        assertEquals(placement, service.placementConfig)
        assertEquals(
            """{"controlEnabled":1,"config":{"default":{"levelStart":2},"places":{}}}""" to """{"controlEnabled":0}""",
            saykit.configEvents()[1],
        )
    }

    @Test
    fun `each placement rule skips on its own`() {
        // An interstitial at level 5 and 100 s: 105 s is inside safeInterval 10, 111 s is past it,
        // but level 5 is 0 levels on (under levelEvery 3), and level 8 is 3 on, which passes.
        now = 100.seconds
        var saykit = start()
        saykit.skipService.updatePlacementConfig(1, placement)
        assertEquals(AdSkipped(AdSkipReason.LevelStart), saykit.check("x"))
        saykit.sessionState.levelNumber = 5
        assertEquals(AdNotSkipped(), saykit.check("x"))
        saykit.timeLimits.onAdShown(AdFormat.Interstitial)
        now = 105.seconds
        assertEquals(AdSkipped(AdSkipReason.SafeInterval), saykit.check("x"))
        now = 111.seconds
        assertEquals(AdSkipped(AdSkipReason.LevelEvery), saykit.check("x"))
        saykit.sessionState.levelNumber = 8
        assertEquals(AdNotSkipped(), saykit.check("x"))

        // a new run keeps the global level record only
        saykit = start()
        saykit.skipService.updatePlacementConfig(1, placement)
        saykit.sessionState.levelNumber = 6
        assertEquals(AdNotSkipped(), saykit.check("x"))
        assertEquals(AdSkipped(AdSkipReason.LevelEvery, 100), saykit.check("global"))
        saykit.timeLimits.onAdShown(AdFormat.Rewarded)
        now = 122.seconds
        saykit.sessionState.levelNumber = 7
        // A rewarded ad at level 6, then level 7, is 1 level on, under rewardedLevelSkip 2; "rare"
        // with probability 0 is always skipped for Probability.
        assertEquals(AdSkipped(AdSkipReason.RwLevelSkip), saykit.check("x"))
        assertEquals(AdSkipped(AdSkipReason.Probability, 0), saykit.check("rare"))
        saykit.sessionState.levelNumber = 9
        assertEquals(AdNotSkipped(100), saykit.check("global"))
    }
}
