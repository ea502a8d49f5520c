/*
 * Checks that interstitial offers are tracked once per place per interval. The event's value is 1
 * when the place is ready and 0 when it is skipped, its second value is 1 while a skip amount is
 * saved, and blank place names and labels become null.
 */
package pellevan.saykit.skip

import java.io.File
import kotlin.time.Duration.Companion.seconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pellevan.saykit.SayKit

class InterstitialOfferTrackerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `reports offers once per interval with ready and skip-button flags`() {
        // Before any init, adManager refuses calls, and an offer run reports nothing.
        assertFalse(SayKit.adManager.canCall("test"))
        InterstitialOfferTracker("a", "p0").run()

        var now = 1.seconds
        val config = RemoteConfig(
            places = listOf(AdsPlace("a", "default", AdsPlaceGrouped()), AdsPlace("b", null, AdsPlaceOff())),
            groups = mapOf("default" to AdsGroup()),
        )
        val saykit = SayKit.init(dir, config, AppConfig(), { now })
        UserPrefs.putInt("khan_skip_amount", 1)
        // " a " is trimmed to "a", the saved skip amount 1 sets the second value, and the repeat
        // for "a" at 1 s below is dropped.
        InterstitialOfferTracker(" a ", "p1").run()
        UserPrefs.putInt("khan_skip_amount", 0)
        InterstitialOfferTracker("b", " ").run()
        InterstitialOfferTracker("a", "p2").run()
        now += InterstitialOfferDefaults.minInterval
        InterstitialOfferTracker("a", "p3").run()
        // A blank place is reported with a null label and counts as ready.
        InterstitialOfferTracker("  ", "p4").run()

        assertEquals(
            listOf(
                TrackedEvent("interstitial_offer", 1, 1, "a", "p1"),
                TrackedEvent("interstitial_offer", 0, 0, "b", null),
                TrackedEvent("interstitial_offer", 1, 0, "a", "p3"),
                TrackedEvent("interstitial_offer", 1, 0, null, "p4"),
            ),
            saykit.eventTracker().events.filter { it.event == "interstitial_offer" },
        )
    }
}
