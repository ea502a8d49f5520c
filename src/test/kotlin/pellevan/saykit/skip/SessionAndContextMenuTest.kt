/*
 * Checks how SayKit opens and renews session ids and how the context menu flag is resolved. Each
 * test builds SayKit through start, which gives it a clock read from the test scheduler and a
 * StandardTestDispatcher on that scheduler. advanceTimeBy therefore moves the session clock, and
 * runCurrent runs work SayKit has queued. The session test counts sessionEvents emissions and
 * reads the Crashlytics custom keys; the menu tests unlock the tester tools before applying the
 * setting.
 */
package pellevan.saykit.skip

import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pellevan.saykit.SayKit

class SessionAndContextMenuTest {
    @TempDir
    lateinit var dir: File

    /**
     * A null contextMenu leaves context_menu_enabled unset in the runtime config, which the last
     * test treats as an absent flag.
     */
    private fun TestScope.start(contextMenu: Int? = null) = SayKit.init(
        dir, RemoteConfig(runtime = RuntimeConfig(context_menu_enabled = contextMenu)), AppConfig(),
        { testScheduler.currentTime.milliseconds }, StandardTestDispatcher(testScheduler),
    )

    @Test
    fun `the first call opens a session that renews after two idle minutes`() = runTest {
        val saykit = start()
        var signals = 0
        // The unconfined collector counts each emission as it happens, and backgroundScope cancels
        // it when the test ends.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) { saykit.sessionTracker.sessionEvents.collect { signals++ } }
        val keys = saykit.crashReporter().crashlytics.customKeys

        val first = saykit.sessionTracker.getOrRenewSessionId()
        assertTrue(first.matches(Regex("[a-zA-Z0-9]{16}")))
        assertEquals(first, keys["session"])
        advanceTimeBy(2.minutes)
        assertEquals(first, saykit.sessionTracker.getOrRenewSessionId())
        // The id was kept at two minutes; two minutes and one second after that call it is
        // replaced.
        advanceTimeBy(2.minutes + 1.seconds)
        val renewed = saykit.sessionTracker.getOrRenewSessionId()
        assertNotEquals(first, renewed)
        assertEquals(renewed, keys["session"])
        // Two signals, one for the opening and one for the renewal; the call that kept the id
        // added none.
        assertEquals(2, signals)
    }

    @Test
    fun `the context menu follows the config flag`() = runTest {
        val saykit = start(contextMenu = 1)
        runCurrent()
        assertTrue(saykit.contextMenu.contextMenuEnabled.value)
    }

    @Test
    fun `a set flag wins over the tester tools, which decide when it is absent`() = runTest {
        val off = start(contextMenu = 0)
        off.testerTools().testerToolsUnlocked.value = true
        runBlocking { off.contextMenu.applyContextMenuSetting() }
        runCurrent()
        assertFalse(off.contextMenu.contextMenuEnabled.value)

        val absent = start()
        absent.testerTools().testerToolsUnlocked.value = true
        runBlocking { absent.contextMenu.applyContextMenuSetting() }
        // With the flag absent, the unlocked tools turn the menu on, but only once runCurrent runs
        // the queued update.
        assertFalse(absent.contextMenu.contextMenuEnabled.value)
        runCurrent()
        assertTrue(absent.contextMenu.contextMenuEnabled.value)
    }
}
