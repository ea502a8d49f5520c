/*
 * Checks which ping events UserStateService sends, taken from the comma-separated names in
 * Settings. A trailing number is the count at which an event fires, every-entries fire at each
 * multiple, and one-time entries stay sent across runs. Names are read back from the event
 * tracker, and in the first test also from EventForwarder's listener and the Firebase stub. The
 * install-time test moves the stored install time back against the wall clock, while the playtime
 * test runs on a scheduler clock.
 */
package pellevan.saykit.skip

import java.io.File
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import pellevan.saykit.SayKit

class UserStateServiceTest {
    @TempDir
    lateinit var dir: File

    private val pings = "session_started_1, session_started_2, level_attempt_1, level_attempt_every_2, " +
        "level_completed_2, level_completed_every_2, ad_time_1, session_day_1, second_launch_24"

    private fun start(pingEvents: String = pings, disable: Int? = null) =
        SayKit.init(dir, RemoteConfig(RuntimeConfig(disable_settings_ping_events = disable), settings = Settings(pingEvents)), AppConfig())

    /**
     * Four attempts, completions of levels 2 and 4, and 110 ad seconds given in three parts.
     */
    private fun play() {
        repeat(4) { UserStateService.trackLevelAttempt() }
        UserStateService.trackLevelCompleted(2)
        UserStateService.trackLevelCompleted(4)
        listOf(40, 30, 40).forEach(UserStateService::addAdSpentSeconds)
    }

    @Test
    fun `sends the listed ping events at their counts, skipping an every-entry without one`() {
        val forwarded = mutableListOf<String>()
        EventForwarder.listener = { forwarded += it }
        // The logged list is cleared first so it holds only what this test logs.
        val firebase = ServiceLocator.analyticsLogger.value.firebaseAnalytics.loggedEvents.apply { clear() }
        val saykit = start("$pings, level_completed_every")
        play()
        // level_attempt_every_2 fires at attempts 2 and 4 and level_completed_every_2 at levels 2
        // and 4, while the bare level_completed_every adds nothing; session_day_1 and
        // second_launch_24 do not fire on a first run.
        val expected = listOf(
            "session_started_1", "level_attempt_1", "level_attempt_every_2", "level_attempt_every_2",
            "level_completed_2", "level_completed_every_2", "level_completed_every_2", "ad_time_1",
        )
        assertEquals(expected, saykit.eventNames())
        assertEquals(expected, forwarded)
        assertEquals(expected, firebase.map { it.first })
    }

    @Test
    fun `a new run resends no one-time event and the off flag sends none`() {
        start()
        play()
        val second = start()
        play()
        // The second run sends session_started_2 and the every-events again, but not
        // level_attempt_1, level_completed_2 or ad_time_1.
        assertEquals(
            listOf("session_started_2", "level_attempt_every_2", "level_attempt_every_2", "level_completed_every_2", "level_completed_every_2"),
            second.eventNames(),
        )
        val off = start(disable = 1)
        play()
        assertEquals(emptyList<String>(), off.eventNames())
    }

    @Test
    fun `day and second launch events follow the install time`() {
        assertEquals(listOf("session_started_1"), start().eventNames())
        // Writes the install time as epoch milliseconds that far behind the wall clock.
        fun installedAgo(ago: kotlin.time.Duration) =
            UserPrefs.putString(InstallTimeProviderImpl.INSTALL_KEY, (System.currentTimeMillis() - ago.inWholeMilliseconds).toString())
        installedAgo(30.seconds)
        assertEquals(listOf("session_started_2"), start().eventNames())
        installedAgo(2.hours)
        // With the install two hours back, the third start sends only second_launch_24; with it
        // two days back, the fourth start sends only session_day_1.
        assertEquals(listOf("second_launch_24"), start().eventNames())
        installedAgo(2.days)
        assertEquals(listOf("session_day_1"), start().eventNames())
    }

    @Test
    fun `playtime events fire as playtime reaches their minutes`() = runTest {
        val saykit = SayKit.init(
            dir, RemoteConfig(settings = Settings("ptime_2, ptime_1")), AppConfig(),
            { testScheduler.currentTime.milliseconds }, StandardTestDispatcher(testScheduler),
        )
        advanceTimeBy(59.seconds)
        assertEquals(emptyList<String>(), saykit.eventNames())
        advanceTimeBy(2.seconds)
        // ptime_1 fires between 59 and 61 seconds and ptime_2 by 121 seconds, whatever their order
        // in the settings.
        assertEquals(listOf("ptime_1"), saykit.eventNames())
        advanceTimeBy(60.seconds)
        assertEquals(listOf("ptime_1", "ptime_2"), saykit.eventNames())
    }
}
