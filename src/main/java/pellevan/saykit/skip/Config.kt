/*
 * The config the app builds in code and hands to SayKit.init (no config server here), the app's own
 * config, and the placement and fallback settings the skip service reads.
 */
package pellevan.saykit.skip

import kotlin.time.Duration

/**
 * Read live through RemoteConfigHolder, so a swap there takes effect on the next check without a
 * new init; the tests show a null place using the "default" group.
 */
data class RemoteConfig(
    val runtime: RuntimeConfig = RuntimeConfig(),
    val ads_settings: AdsSettings = AdsSettings(),
    val settings: Settings = Settings(),
    val feature_flags: List<String> = emptyList(),
    val places: List<AdsPlace> = emptyList(),
    val groups: Map<String, AdsGroup> = emptyMap(),
) {
    /**
     * If names repeat, the first place with that name wins; null when none matches.
     */
    fun findAdsPlace(place: String) = places.find { it.place == place }

    /**
     * A null group name gives null without a lookup, and so does a key not in groups.
     */
    fun findAdsGroup(group: String?) = group?.let { groups[it] }

    fun findDefaultAdsGroup() = groups["default"]
}

/**
 * These are 0/1 flags read with isTrue; in the smart test, disable_smart = 1 turns smart skips
 * off.
 */
data class RuntimeConfig(
    val disable_smart: Int = 0,
    val context_menu_enabled: Int? = null,
    val disable_settings_ping_events: Int? = null,
)

/**
 * Whole seconds and a session count: with delay 60 and max sessions 2, the smart test is skipped
 * at 31 s in the first session.
 */
data class AdsSettings(val smart_interstitial_delay: Int = 0, val smart_interstitial_max_sessions: Int = 0)

data class Settings(val ping_events: String = "")

/**
 * Each SayKit.init replaces it, and it can be read from any thread; readers such as FeatureFlags
 * see a swap at once.
 */
object RemoteConfigHolder {
    @Volatile
    var config = RemoteConfig()
}

data class AppConfig(val enableSmartInterstitials: Boolean = false)

class AppSettings(val config: AppConfig)

/** A 0/1 config flag: only 1 is true. */
fun Int.isTrue() = this == 1

/**
 * Looks the name up, by exact match, in whatever config the holder has at the time of each call.
 */
object FeatureFlags {
    fun isEnabled(name: String) = name in RemoteConfigHolder.config.feature_flags
}

/**
 * Per AdFullscreenSkipServiceTest, On lets a place through without group rules, Off skips it with
 * PlaceOff, and Grouped sends it through its group; a null status skips with PlaceNotFound.
 */
sealed interface AdsPlaceStatus
class AdsPlaceOn : AdsPlaceStatus
class AdsPlaceOff : AdsPlaceStatus
class AdsPlaceGrouped : AdsPlaceStatus

data class AdsPlace(val place: String, val group: String?, val status: AdsPlaceStatus?)

data class DurationSetting(val duration: Duration)

data class BooleanSetting(val value: Boolean)

/**
 * Zero intervals, the defaults, hold nothing back; the tests show skipAfterFirstAppStart holding
 * only in the first session.
 */
data class AdsGroup(
    val skipAfterStart: DurationSetting = DurationSetting(Duration.ZERO),
    val skipAfterInterstitial: DurationSetting = DurationSetting(Duration.ZERO),
    val skipAfterRewarded: DurationSetting = DurationSetting(Duration.ZERO),
    val skipAfterFirstAppStart: DurationSetting = DurationSetting(Duration.ZERO),
    val smartEnabled: BooleanSetting = BooleanSetting(false),
)

/** Seconds; each one set replaces its interval in the groups that findAdsGroup hands on. */
data class AdSkipFallbackConfig(
    val skipAfterStart: Int?,
    val skipAfterInterstitial: Int?,
    val skipAfterRewarded: Int?,
    val skipAfterFirstAppStart: Int?,
)

/**
 * Null means unset and falls back to the config's default; 0 is a value, so it overrides the
 * default.
 */
data class AdPlacementValues(
    val levelStart: Int? = null,
    val safeInterval: Int? = null,
    val levelEveryGlobal: Int? = null,
    val levelEvery: Int? = null,
    val rewardedLevelSkip: Int? = null,
    val probability: Int? = null,
)

data class AdPlacementConfig(
    val default: AdPlacementValues = AdPlacementValues(),
    val places: Map<String, AdPlacementValues> = emptyMap(),
) {
    companion object {
        /**
         * A place without its own entry gets all-null values, so every getter falls through to
         * default; for example, "global", with only levelEveryGlobal and probability set, still
         * takes levelStart 2 from default.
         */
        fun placementFor(config: AdPlacementConfig, place: String) =
            AdPlacementSkip(config.places[place] ?: AdPlacementValues(), config.default)
    }
}

/** The place's own value, else the config's default. */
class AdPlacementSkip(private val own: AdPlacementValues, private val default: AdPlacementValues) {
    fun levelStart() = own.levelStart ?: default.levelStart
    fun safeInterval() = own.safeInterval ?: default.safeInterval
    fun levelEveryGlobal() = own.levelEveryGlobal ?: default.levelEveryGlobal
    fun levelEvery() = own.levelEvery ?: default.levelEvery
    fun rewardedLevelSkip() = own.rewardedLevelSkip ?: default.rewardedLevelSkip
    fun probability() = own.probability ?: default.probability
}

/**
 * Gson serializes it into the sk_ad_placement_config event and leaves out null fields, so an
 * update that only switches control off shows as {"controlEnabled":0}.
 */
data class AdPlacementConfigSnapshot(val controlEnabled: Int?, val config: AdPlacementConfig?)
