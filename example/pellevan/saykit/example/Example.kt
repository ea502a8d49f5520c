/*
 * Plays the app's part: starts SayKit with a config built in code, runs each main job once and
 * prints what comes back. Saved data goes to the folder given as the first argument, else to a new
 * one, so each run starts as a first install.
 */
package pellevan.saykit.example

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import pellevan.saykit.SayKit
import pellevan.saykit.skip.*

fun main(args: Array<String>) {
    val config = RemoteConfig(
        settings = Settings("session_started_1, level_attempt_1, level_completed_1, ad_time_1, ptime_1"),
        places = listOf(AdsPlace("level_end", "default", AdsPlaceGrouped()), AdsPlace("shop", null, AdsPlaceOff())),
        groups = mapOf("default" to AdsGroup(skipAfterStart = DurationSetting(30.seconds))),
    )
    var now = Duration.ZERO
    val saykit = SayKit.init(args.firstOrNull()?.let(::File) ?: createTempDirectory("saykit-example").toFile(), config, AppConfig(), time = { now })
    UserPrefs.putInt("khan_skip_amount", 2)

    println("skip level_end at start: " + saykit.skipService.checkSkipForOnlineAds("level_end", Duration.ZERO, AdSkipCheckType.Show, false))
    println("skip shop: " + saykit.skipService.checkSkipForOnlineAds("shop", Duration.ZERO, AdSkipCheckType.Show, false))
    now = 40.seconds
    println("skip level_end after 40 s: " + saykit.skipService.checkSkipForOnlineAds("level_end", Duration.ZERO, AdSkipCheckType.Show, false))
    saykit.skipService.updatePlacementConfig(1, AdPlacementConfig(AdPlacementValues(levelStart = 3)))
    println("skip level_end by placement at level 0: " + saykit.skipService.checkSkipForOnlineAds("level_end", Duration.ZERO, AdSkipCheckType.Show, false))
    saykit.skipAmountManager.lastUpdate = 60.seconds
    println("skip spent: " + saykit.skipAmountManager.consumeSkip() + ", left: " + UserPrefs.getInt("khan_skip_amount"))
    println("session id: " + saykit.sessionTracker.getOrRenewSessionId())
    InterstitialOfferTracker("offer_1", "level_end").run()
    UserStateService.trackLevelAttempt()
    UserStateService.trackLevelCompleted(1)
    UserStateService.addAdSpentSeconds(40)
    UserStateService.addAdSpentSeconds(30)
    println("events:")
    saykit.eventTracker().events.forEach { println("  $it") }
}
