/*
 * Checks SkipAmountManager: the skip count stored under khan_skip_amount in UserPrefs, spending
 * skips through consumeSkip, the expiresAt deadline, and a CountdownTimer built on that deadline.
 * start sets the count and lastUpdate before each test, on a clock read from the test scheduler,
 * so advanceTimeBy moves deadlines. Spends are checked through ads_skip_khan events, the ad
 * indicator state and SkipButtonSettings.
 */
package pellevan.saykit.skip

import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pellevan.saykit.SayKit

class SkipAmountTest {
    @TempDir
    lateinit var dir: File

    private fun TestScope.start(skips: Int): SkipAmountManager {
        val saykit = SayKit.init(dir, RemoteConfig(), AppConfig(), { testScheduler.currentTime.milliseconds }, StandardTestDispatcher(testScheduler))
        UserPrefs.putInt("khan_skip_amount", skips)
        return saykit.skipAmountManager.apply { lastUpdate = 60.seconds }
    }

    /**
     * Each ads_skip_khan event as its value and secondValue pair, in the order tracked.
     */
    private fun SkipAmountManager.khanEvents() =
        eventTracker().events.filter { it.event == "ads_skip_khan" }.map { it.value to it.secondValue }

    @Test
    fun `spends one stored skip per window`() = runTest {
        val manager = start(2)
        assertTrue(manager.consumeSkip())
        runCurrent()
        // runCurrent runs first so that the queued indicator update has landed.
        assertEquals(AdIndicatorState(2, 0, "", false), manager.adIndicator().state.value)
        advanceTimeBy(30.seconds)
        assertTrue(manager.consumeSkip())
        advanceTimeBy(31.seconds)
        assertTrue(manager.consumeSkip())
        assertNull(manager.expiresAt)
        assertFalse(manager.consumeSkip())
        // With 2 stored, the first call logs 1 and 60, the call 30 seconds later logs 1 and 30,
        // and the call at 61 seconds, past the 60-second deadline, logs 0 and 0.
        assertEquals(listOf(1L to 60L, 1L to 30L, 0L to 0L), manager.khanEvents())
        assertFalse(SkipButtonSettings.shouldDisplaySkipButton())
    }

    @Test
    fun `the stored amount survives a new run`() = runTest {
        start(3).consumeSkip()
        // A second init with no clock reads the 2 skips left in UserPrefs; its first consumeSkip
        // spends one, leaving 1.
        val manager = SayKit.init(dir, RemoteConfig(), AppConfig()).skipAmountManager
        assertTrue(SkipButtonSettings.shouldDisplaySkipButton())
        assertTrue(manager.consumeSkip())
        assertEquals(1, UserPrefs.getInt("khan_skip_amount"))
    }

    @Test
    fun `a countdown on the manager's deadline ends when time passes it`() = runTest {
        val manager = start(2)
        manager.consumeSkip()
        var expired = 0
        val timer = CountdownTimer(manager, manager.currentDuration, backgroundScope) { expired++ }
        assertTrue(timer.active.value)
        advanceTimeBy(59.seconds)
        assertEquals(0, expired)
        advanceTimeBy(2.seconds)
        // The skip spent at 0 sets a deadline between 59 and 61 seconds; the callback fires once
        // when that deadline passes and clears expiresAt.
        assertEquals(1, expired)
        assertFalse(timer.active.value)
        assertNull(manager.expiresAt)
    }

    @Test
    fun `extend never shortens, a past deadline expires at once, none calls back only when set`() = runTest {
        val manager = start(0)
        var expired = 0
        val timer = CountdownTimer(manager, manager.currentDuration, backgroundScope) { expired++ }
        assertFalse(timer.active.value)
        timer.extend(30.seconds)
        // Deadlines only grow: extending to 30 and then to 10 leaves 30.
        timer.extend(10.seconds)
        assertEquals(30.seconds, manager.expiresAt)
        timer.extend(60.seconds)
        advanceTimeBy(59.seconds)
        assertEquals(0, expired)
        // Extending with zero stops the timer without a callback, even after the old 60-second
        // deadline has passed.
        timer.extend(Duration.ZERO)
        assertFalse(timer.active.value)
        advanceTimeBy(10.seconds)
        assertEquals(0, expired)

        manager.expiresAt = Duration.ZERO
        // A deadline already behind the clock fires during reschedule itself, before any time
        // advances.
        timer.reschedule()
        assertEquals(1, expired)
        assertNull(manager.expiresAt)
    }
}
