/*
 * Keeps player progress counters and sends the ping events listed in remote config, each one once
 * per install unless it is marked repeatable. The initializer runs loadState, which reads the
 * disable flag, restores counters and sent events from UserPrefs and parses the event list into
 * threshold lists. Each tracker bumps a counter, persists it and offers event names to trackEvent,
 * which forwards only listed names.
 */
package pellevan.saykit.skip

import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.launch

object UserStateService {
    private const val adSpentSecondsKey = "SAYKIT_US_AD_SPENT_SECONDS"
    private const val attemptCountKey = "SAYKIT_US_ATTEMPT_COUNT"
    private const val sessionStartCountKey = "SAYKIT_US_START_SESSION_COUNT"
    private const val minLevelCountKey = "SAYKIT_US_MIN_LEVEL_COUNT"
    private const val tutorialFinishKey = "SAYKIT_US_G_TUTORIAL_FINISH"
    private const val sentEventsKey = "SAYKIT_US_SENT_EVENTS"

    /**
     * Set by loadState; while false, every public tracker returns at once and the counters keep
     * their defaults.
     */
    private var enabled = false

    private var levelCompletedCount = 0
    private var attemptCount = 0
    private var sessionStartCount = 0
    private var adSpentSeconds = 0

    /**
     * One-time events already sent, saved as JSON under sentEventsKey so a restart does not resend
     * them.
     */
    private var sentEventsState: SentEventsData = SentEventsData()
    private var pingEvents = mutableListOf<String>()

    private val levelCompletedEvery = mutableListOf<Int>()
    private val sessionDayThresholds = mutableListOf<Int>()
    private val adTimeThresholds = mutableListOf<Int>()
    private val levelAttemptEvery = mutableListOf<Int>()

    private var pingTimeThresholds: List<Int> = listOf()
    private var secondLaunchThresholds: List<Int> = listOf()

    init {
        loadState()
    }

    /**
     * Spaces are stripped and the string is split on commas, so "level_attempt_every_5,
     * ad_time_10" adds 5 to levelAttemptEvery and 10 to adTimeThresholds.
     */
    fun parsePingEvents() {
        val remoteEvents = RemoteConfigHolder.config.settings.ping_events.replace(" ", "")
        pingEvents = remoteEvents.split(",").toMutableList()
        SayKitLog.debug("UserStateService: remoteEvents:$remoteEvents")

        pingTimeThresholds = PingEventParser.parseSuffixes(pingEvents, "ptime_")
        secondLaunchThresholds = PingEventParser.parseSuffixes(pingEvents, "second_launch_")

        pingEvents.forEach { event ->
            val eventParts = event.split("_")
            if (eventParts.size < 3) return@forEach

            if (eventParts[0] == "level" && eventParts[1] == "completed" && eventParts[2] == "every" && eventParts.size > 3) levelCompletedEvery.add(eventParts[3].toInt())
            if (eventParts[0] == "level" && eventParts[1] == "attempt" && eventParts[2] == "every" && eventParts.size > 3) levelAttemptEvery.add(eventParts[3].toInt())
            if (eventParts[0] == "session" && eventParts[1] == "day") sessionDayThresholds.add(eventParts[2].toInt())
            if (eventParts[0] == "ad" && eventParts[1] == "time") adTimeThresholds.add(eventParts[2].toInt())
        }
    }

    fun sendEvent(eventName: String) {
        SayKitLog.debug("UserStateService: SendEvent: $eventName")
        // Each event goes to Firebase Analytics with one empty extra string, then to the forwarder
        // and the reporter.
        val bundle = Bundle().apply {
            putString("extra", "")
        }
        ServiceLocator.analyticsLogger.value.firebaseAnalytics.logEvent(eventName, bundle)
        EventForwarder.forward(eventName)
        EventReporter.report(eventName)
    }

    // Repeatable events are sent every time, the others only once per install
    @Synchronized
    fun trackEvent(event: String, repeatable: Boolean) {
        // Names absent from the configured list are dropped, so config decides which events can
        // fire at all.
        if (pingEvents.contains(event)) {
            if (repeatable) {
                sendEvent(event)
                return
            }
            if (sentEventsState.sentEvents.contains(event).not()) {
                // The lock plus this contains check let each one-time name go out once; the
                // updated set is saved after sending.
                sentEventsState.sentEvents.add(event)
                sendEvent(event)

                val json = JsonSerializer.toJson(sentEventsState, SentEventsType().type)
                UserPrefs.putString(sentEventsKey, json)
                SayKitLog.debug("UserStateService: Events JSON: $json")
            }
        }
    }

    fun addAdSpentSeconds(seconds: Int) {
        if (enabled.not()) return

        // Each call adds 0 to 40 seconds: 95 becomes 40, and -3 becomes 0.
        var newSeconds: Int = minOf(seconds, 40)
        newSeconds = newSeconds.coerceAtLeast(0)
        // Nothing is added if the total would come within 5 of Int.MAX_VALUE.
        if (Int.MAX_VALUE - adSpentSeconds < newSeconds + 5) return
        adSpentSeconds += newSeconds

        UserPrefs.putInt(adSpentSecondsKey, adSpentSeconds)

        for (time in adTimeThresholds) {
            // Thresholds are minutes: ad_time_10 fires once 600 seconds are reached.
            if (adSpentSeconds >= time * 60) {
                trackEvent("ad_time_$time", false)
            }
        }
    }

    fun trackLevelAttempt() {
        if (enabled.not()) return

        if (attemptCount > Int.MAX_VALUE - 5) return
        attemptCount += 1

        UserPrefs.putInt(attemptCountKey, attemptCount)
        // Each attempt number has its own one-time event, while the every-N events repeat: with 5
        // configured, attempts 5, 10 and 15 each send level_attempt_every_5.
        trackEvent("level_attempt_$attemptCount", false)

        for (every in levelAttemptEvery) {
            if (attemptCount % every == 0) {
                trackEvent("level_attempt_every_$every", true)
            }
        }
    }

    fun trackLevelCompleted(level: Int) {
        if (enabled.not()) return

        var i = levelCompletedCount
        // Tries level_completed_i from the stored count up to level inclusive, e.g. 3 to 6 tries
        // 3, 4, 5 and 6; names already sent are skipped by trackEvent.
        while (i <= level) {
            trackEvent("level_completed_$i", false)
            i++
        }
        levelCompletedCount = level

        UserPrefs.putInt(minLevelCountKey, level)
        for (every in levelCompletedEvery) {
            if (level % every == 0) {
                trackEvent("level_completed_every_$every", true)
            }
        }
    }

    fun trackSessionStart() {
        if (enabled.not()) return

        if (sessionStartCount > Int.MAX_VALUE - 5) return
        sessionStartCount += 1

        UserPrefs.putInt(sessionStartCountKey, sessionStartCount)
        trackEvent("session_started_$sessionStartCount", false)

        // Playtime thresholds are scheduled only once per process
        val scheduler = ServiceLocator.playtimeScheduler.value
        synchronized(scheduler) {
            // The started flag on the shared scheduler, checked and set under its lock, stops
            // later session starts from launching a second dispatcher.
            if (!scheduler.started) {
                scheduler.started = true
                // Duplicates are removed and the list is sorted ascending, because the dispatcher
                // takes thresholds from the front.
                val pending = pingTimeThresholds.distinct().sorted().toMutableList()
                if (pending.isNotEmpty()) {
                    scheduler.dependencies.defaultScope().launch {
                        DelayedEventDispatcher(pending, scheduler, ::trackPingTime).run()
                    }
                }
            }
        }

        val installTime = ServiceLocator.installTimeProvider.value.installDuration()
        // A zero install time skips all day and second-launch events.
        if (installTime != Duration.ZERO) {
            for (days in sessionDayThresholds) {
                val delta = ServiceLocator.component.value.platform.currentDuration.value - installTime
                if (delta >= days.toDuration(DurationUnit.DAYS)) trackEvent("session_day_$days", false)
            }

            val now = ServiceLocator.component.value.platform.currentDuration.value
            val secondLaunches: List<Int> = if (installTime == Duration.ZERO) {
                emptyList()
            } else {
                val sinceInstall = now - installTime
                // Needs at least SecondLaunchConfig.minDelay since install; then each hour
                // threshold not yet passed fires, e.g. 5 hours after install, thresholds 4 and 24
                // send only second_launch_24.
                if (sinceInstall < SecondLaunchConfig.minDelay) {
                    emptyList()
                } else {
                    secondLaunchThresholds.filter { hours ->
                        sinceInstall <= hours.toDuration(DurationUnit.HOURS)
                    }
                }
            }
            for (hours in secondLaunches) {
                trackEvent("second_launch_$hours", false)
            }
        }
    }

    /**
     * Dispatcher callback: each playtime threshold in minutes becomes a one-time ptime event.
     */
    private fun trackPingTime(minutes: Int) {
        trackEvent("ptime_$minutes", false)
    }

    fun loadState() {
        // A reload starts from no listed events, so thresholds are not added twice.
        pingEvents.clear()
        listOf(levelCompletedEvery, sessionDayThresholds, adTimeThresholds, levelAttemptEvery).forEach { it.clear() }
        val disablePingEvents = RemoteConfigHolder.config.runtime.disable_settings_ping_events
        // Only the value 1 disables tracking.
        enabled = disablePingEvents != 1

        if (enabled.not()) return

        attemptCount = UserPrefs.getInt(attemptCountKey)
        adSpentSeconds = UserPrefs.getInt(adSpentSecondsKey)
        sessionStartCount = UserPrefs.getInt(sessionStartCountKey)
        levelCompletedCount = UserPrefs.getInt(minLevelCountKey)

        val jsonString = synchronized(UserPrefs) {
            UserPrefs.values[sentEventsKey] as String? ?: ""
        }
        // If parsing throws, an empty SentEventsData is used, so no event counts as sent.
        sentEventsState = try {
            JsonSerializer.fromJson(jsonString, SentEventsType().type)
        } catch (e: Throwable) {
            SentEventsData()
        }
        // Runs only when enabled, so otherwise the threshold lists stay empty.
        parsePingEvents()

        SayKitLog.debug("UserStateService: SentEvents: $jsonString")
    }
}
