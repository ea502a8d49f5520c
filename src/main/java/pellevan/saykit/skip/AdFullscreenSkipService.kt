/*
 * Decides whether a fullscreen ad may be shown now, returning AdSkipped with a reason or
 * AdNotSkipped/AdAvailable. Callers enter through checkSkipForOnlineAds or checkSkipForPlace,
 * which resolve a place to an ads group and hand it to checkSkipForGroup. When placement control
 * is switched on and a placement config exists, that method diverts to checkSkipByPlacement
 * instead of the group time rules. updatePlacementConfig owns the mutable controlEnabled and
 * placementConfig state. lastAdTime and fallbackConfig are read by the group rules and
 * findAdsGroup.
 */
package pellevan.saykit.skip

import com.google.gson.reflect.TypeToken
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

internal class AdFullscreenSkipService(
    dependencies: AdFullscreenSkipDependencies
) : AdFullscreenSkip, AdFullscreenSkipDependencies by dependencies {
    /**
     * Null until updatePlacementConfig receives a control value; only true (not null) turns on the
     * placement path in checkSkipForGroup.
     */
    var controlEnabled: Boolean? = null
    var placementConfig: AdPlacementConfig? = null
    var lastAdTime: Duration = Duration.ZERO
    /**
     * All-null by default, which makes findAdsGroup return remote groups unchanged.
     */
    var fallbackConfig = AdSkipFallbackConfig(null, null, null, null)

    //#region skip check

    fun checkSkipByPlacement(place: String): AdSkipResult {
        logger.debug("[AdFullscreenSkipService][checkSkipByPlacements] place=$place")

        // Without a placement config nothing can be checked, so the ad is allowed.
        val config = placementConfig ?: return AdNotSkipped()

        // skip settings of this placement
        val placementSkip = AdPlacementConfig.placementFor(config, place)

        // check level start offset
        if (sessionState.levelNumber < (placementSkip.levelStart() ?: 0)) return skipWithReason(placementSkip, AdSkipReason.LevelStart)

        // check safe ads interval
        val safeInterval = placementSkip.safeInterval()?.seconds ?: Duration.ZERO
        // A missing last-shown time counts as zero, so an ad format that was never shown does not
        // block the safe interval on its own.
        val lastInterstitialShownAt = timeLimits.lastShownAt(AdFormat.Interstitial) ?: Duration.ZERO
        val lastRewardedShownAt = timeLimits.lastShownAt(AdFormat.Rewarded) ?: Duration.ZERO
        // A zero safe interval disables this check; otherwise the later of the two last-shown
        // times goes to timeDiffer.getDiff and a result below the interval skips.
        if (safeInterval != Duration.ZERO
            && timeDiffer.getDiff(maxOf(lastInterstitialShownAt, lastRewardedShownAt)) < safeInterval
        ) {
            return skipWithReason(placementSkip, AdSkipReason.SafeInterval)
        }

        // A value of 1 makes the level-every check use the global interstitial record; any other
        // value, null included, uses the session record.
        val levelEveryGlobal = placementSkip.levelEveryGlobal()

        // check level every
        val lastInterstitialLevel = timeLimits.lastShownLevel(AdFormat.Interstitial, if (levelEveryGlobal == 1) AdLimitScope.Global else AdLimitScope.Session)
        if (isEveryLevelSkipDue(lastInterstitialLevel, placementSkip.levelEvery())) return skipWithReason(placementSkip, AdSkipReason.LevelEvery)

        // check level skip for rewarded
        val lastRewardedLevel = timeLimits.lastShownLevel(AdFormat.Rewarded, AdLimitScope.Session)
        if (isEveryLevelSkipDue(lastRewardedLevel, placementSkip.rewardedLevelSkip())) return skipWithReason(placementSkip, AdSkipReason.RwLevelSkip)

        // check show probability
        val probability = (placementSkip.probability() ?: 100).coerceIn(0, 100)
        if (probability == 0) return skipWithReason(placementSkip, AdSkipReason.Probability)
        // nextInt(101) yields 0..100 and only values above the probability skip; with probability
        // 30, the 70 draws from 31 to 100 skip, so about 70 of 101 calls skip. Values 0 and 100
        // are handled without drawing.
        if (probability != 100 && Random.Default.nextInt(101) > probability) {
            return skipWithReason(placementSkip, AdSkipReason.Probability)
        }

        // Passes the raw configured probability, which may be null, not the clamped value.
        return AdNotSkipped(placementSkip.probability())
    }

    fun checkSkipForOnlineAds(place: String?, loadOverhead: Duration, checkType: AdSkipCheckType, offline: Boolean): AdSkipResult {
        // with the expiry flag enabled, some purchase states block online ads
        val purchaseService = purchases as PurchaseServiceImpl
        // Only when this feature flag is on do no-ads status ordinals 1 and 3 block the ad;
        // otherwise purchases have no effect here.
        if (purchaseService.dependencies.featureFlags.isEnabled("no_online_ads_expiry_ms")) {
            val ordinal = purchaseService.billingState().noAdsStatus().ordinal
            if (ordinal == 1 || ordinal == 3) {
                return AdSkipped(AdSkipReason.OfflinePurchase)
            }
        }

        // The second argument fixes isDefaultGroupActive to false.
        return checkSkipForPlace(place, false, loadOverhead, checkType, offline)
    }

    fun checkSkipForPlace(place: String?, isDefaultGroupActive: Boolean, loadOverhead: Duration, checkType: AdSkipCheckType, offline: Boolean): AdSkipResult {
        // A login in progress blocks every ad before the skip-disabled override is even consulted.
        if (remoteConfig.state.value?.loggingIn == true) return AdSkipped(AdSkipReason.LoggingIn)
        // With skipping disabled every request is allowed, regardless of place or group.
        if (adsState.state().value.skipDisabled) return AdNotSkipped()

        when (place) {
            null -> {
                val group = RemoteConfigHolder.config.findDefaultAdsGroup() ?: return AdSkipped(AdSkipReason.GroupNotFound)
                return checkSkipForGroup(group, loadOverhead, null, checkType, offline)
            }
            else -> {
                var placeConfig = RemoteConfigHolder.config.findAdsPlace(place)
                // An unknown place gets a stub in the default group: fully on when
                // isDefaultGroupActive is true, otherwise subject to the group rules.
                if (placeConfig == null) {
                    // Place to ads group mapping not found, using stub for default or interstitial ads group
                    eventLogger.logAdsEvent(place, "ads_place_not_found", suffix = if (offline) "offline" else null)
                    placeConfig = AdsPlace(place, "default",
                        if (isDefaultGroupActive) AdsPlaceOn()
                        else AdsPlaceGrouped()
                    )
                }

                when (val status = placeConfig.status) {
                    is AdsPlaceGrouped -> {
                        // check if global offline ads group is available
                        var group = if (offline) findAdsGroup("offline") else null

                        // fallback to ads group declared for current place
                        if (group == null) {
                            // Offline requests prefer the global offline group and fall back to
                            // the place's own group only when no offline group is found.
                            group = findAdsGroup(placeConfig.group)
                        }

                        if (group == null) {
                            eventLogger.logAdsEvent(placeConfig.group ?: "", "ads_group_not_found", suffix = if (offline) "offline" else null)
                            return AdSkipped(AdSkipReason.GroupNotFound)
                        }

                        return checkSkipForGroup(group, loadOverhead, place, checkType, offline)
                    }
                    is AdsPlaceOff -> {
                        // Show placement explicitly disabled
                        eventLogger.logAdsEvent(place, "ads_off")
                        return AdSkipped(AdSkipReason.PlaceOff)
                    }
                    is AdsPlaceOn -> {
                        return AdNotSkipped()
                    }
                    // A place config without a status is treated as not found and skipped.
                    null -> {
                        return AdSkipped(AdSkipReason.PlaceNotFound)
                    }
                }
            }
        }
    }

    fun checkSkipForGroup(
        group: AdsGroup,
        loadOverhead: Duration, // subtracted from the skip intervals
        place: String?,
        checkType: AdSkipCheckType,
        offline: Boolean
    ): AdSkipResult {
        // With placement control active, an availability check succeeds without applying any skip
        // rule.
        if (controlEnabled == true && placementConfig != null && checkType == AdSkipCheckType.Availability) {
            return AdAvailable
        }
        // Placement rules replace the group rules only for named places; a null place continues to
        // the group checks below.
        if (controlEnabled == true && placementConfig != null && place != null) {
            return checkSkipByPlacement(place)
        }

        if (group.smartEnabled.value && appSettings.config.enableSmartInterstitials) {
            // smart interstitials: skip while the delay and session limits from the remote config are not reached
            val cfg = RemoteConfigHolder.config
            if (!cfg.runtime.disable_smart.isTrue() && sessionState.isSmartEligible()) {
                val smartDelay = cfg.ads_settings.smart_interstitial_delay
                val maxSessions = cfg.ads_settings.smart_interstitial_max_sessions

                // Smart skipping holds only while elapsed time is within the delay and the session
                // number is within the limit; example: delay 60 and max sessions 2 skip in
                // sessions 1 and 2 until 60 seconds have passed.
                if (clock.elapsedTime() <= smartDelay.seconds && sessionState.sessionNumber <= maxSessions) {
                    place?.let { placeId ->
                        eventLogger.logAdsEvent(placeId, "ads_skip_smart", suffix = if (offline) "offline" else null)
                    }
                    return AdSkipped(AdSkipReason.Smart)
                }
            }
        }

        val impressionInterval = timeDiffer.getDiff(lastAdTime)
        // The first-app-start interval applies only in the first session, when it is positive and
        // before the first interstitial is recorded; otherwise the normal after-start interval is
        // used. loadOverhead is subtracted, so 30 seconds with 5 seconds overhead gives 25
        // seconds.
        val afterStartInterval = (if (sessionState.sessionNumber <= 1 && group.skipAfterFirstAppStart.duration > Duration.ZERO && !sessionState.isFirstInterstitialShown) {
            group.skipAfterFirstAppStart.duration
        } else {
            group.skipAfterStart.duration
        }) - loadOverhead

        // The boundary is inclusive: an interval exactly equal to the threshold still skips.
        if (impressionInterval <= afterStartInterval) {
            place?.let { placeId ->
                eventLogger.logAdsEvent(placeId, "ads_skip_start", suffix = if (offline) "offline" else null)
            }
            return AdSkipped(AdSkipReason.AfterStart)
        }

        // The first-interstitial flag is set once, on the first named request that passes the
        // after-start check, so later calls in the session use skipAfterStart. The event is
        // tracked only in the first session with a positive first-start interval.
        if (place != null && !sessionState.isFirstInterstitialShown) {
            sessionState.isFirstInterstitialShown = true
            val afterStartIntervalRaw = group.skipAfterFirstAppStart.duration
            if (sessionState.sessionNumber <= 1 && afterStartIntervalRaw > Duration.ZERO) {
                analytics.trackSkipEvent(
                    "sk_first_inter_shown",
                    inter_skip = afterStartIntervalRaw.inWholeSeconds,
                    sess = sessionState.sessionNumber
                )
            }
        }

        val sessionDuration = currentDuration.value
        // Time since each format was last shown is measured against the current session duration;
        // a never-shown format counts as shown at zero.
        val lastInterstitialInterval = sessionDuration - (timeLimits.lastShownAt(AdFormat.Interstitial) ?: Duration.ZERO)
        val skipAfterInter = group.skipAfterInterstitial.duration - loadOverhead

        val lastRewardedInterval = sessionDuration - (timeLimits.lastShownAt(AdFormat.Rewarded) ?: Duration.ZERO)
        val skipAfterRw = group.skipAfterRewarded.duration - loadOverhead

        // Both intervals must be strictly exceeded; a recent interstitial or a recent rewarded ad
        // alone causes the after-impression skip.
        if (lastInterstitialInterval > skipAfterInter && lastRewardedInterval > skipAfterRw) {
            return AdNotSkipped()
        }

        place?.let { placeId ->
            eventLogger.logAdsEvent(placeId, "ads_skip", suffix = if (offline) "offline" else null)
        }
        return AdSkipped(AdSkipReason.AfterImpression)
    }

    //#endregion

    //#region helpers

    fun skipWithReason(placementSkip: AdPlacementSkip, reason: AdSkipReason): AdSkipped {
        logger.debug("[AdFullscreenSkipService][checkSkipByPlacements] skip reason=$reason")
        return AdSkipped(reason, placementSkip.probability())
    }

    fun isEveryLevelSkipDue(lastLevel: Int?, skipInterval: Int?): Boolean {
        val skipLevel = (skipInterval ?: 0).coerceAtLeast(0)
        // Zero, negative or null intervals and a missing last level disable the check. Example:
        // interval 3, last shown at level 5: level 7 gives 2 < 3 and skips, level 8 gives 3 and
        // does not. A level going backwards is clamped to a difference of 0, which skips.
        return skipLevel != 0 && lastLevel != null && (sessionState.levelNumber - lastLevel).coerceAtLeast(0) < skipLevel
    }

    fun findAdsGroup(group: String?): AdsGroup? {
        val remote = RemoteConfigHolder.config.findAdsGroup(group)

        val fallback = fallbackConfig

        // With every fallback field null the remote group is returned as is, including null when
        // it is missing.
        if (fallback.skipAfterStart == null && fallback.skipAfterFirstAppStart == null && fallback.skipAfterInterstitial == null && fallback.skipAfterRewarded == null) {
            return remote
        }

        // No remote group but some fallback set: a group is built from the fallback alone, with
        // unset fields as zero.
        if (remote == null) {
            return AdsGroup(
                skipAfterStart = DurationSetting(fallback.skipAfterStart?.seconds ?: Duration.ZERO),
                skipAfterInterstitial = DurationSetting(fallback.skipAfterInterstitial?.seconds ?: Duration.ZERO),
                skipAfterRewarded = DurationSetting(fallback.skipAfterRewarded?.seconds ?: Duration.ZERO),
                skipAfterFirstAppStart = DurationSetting(fallback.skipAfterFirstAppStart?.seconds ?: Duration.ZERO)
            )
        }

        // Each set fallback field replaces its remote skip interval, and unset fallback fields keep
        // the remote ones; example: only skipAfterStart=10 leaves the other three as they are.
        return remote.copy(
            skipAfterStart = fallback.skipAfterStart?.let { DurationSetting(it.seconds) } ?: remote.skipAfterStart,
            skipAfterInterstitial = fallback.skipAfterInterstitial?.let { DurationSetting(it.seconds) } ?: remote.skipAfterInterstitial,
            skipAfterRewarded = fallback.skipAfterRewarded?.let { DurationSetting(it.seconds) } ?: remote.skipAfterRewarded,
            skipAfterFirstAppStart = fallback.skipAfterFirstAppStart?.let { DurationSetting(it.seconds) } ?: remote.skipAfterFirstAppStart
        )
    }

    //#endregion

    //#region update

    fun updatePlacementConfig(controlEnabledInput: Int?, placementConfigInput: AdPlacementConfig?) {
        // A call with neither input is ignored, keeping the current state.
        if (controlEnabledInput == null && placementConfigInput == null) return

        logger.debug("[AdFullscreenSkipService][updatePlacementConfig] controlEnabled=$controlEnabledInput, config=$placementConfigInput")

        val prevControlEnabled = controlEnabled
        val prevPlacementConfig = placementConfig

        // Enabling control without a config is rejected and logged as an error, and no state
        // changes.
        if (controlEnabledInput != null && controlEnabledInput.isTrue() && placementConfigInput == null) {
            logger.error("[AdFullscreenSkipService][updatePlacementConfig] Invalid ad placement settings")
            analytics.trackEvent("sk_error", message = "Invalid ad placement settings")
            return
        }

        // When no config has ever been stored and none arrives, a control value alone is not
        // stored.
        if (prevPlacementConfig == null && placementConfigInput == null) return

        // Each field is updated only when its input is non-null, so a partial update keeps the
        // other field.
        if (controlEnabledInput != null) controlEnabled = controlEnabledInput.isTrue()
        if (placementConfigInput != null) placementConfig = placementConfigInput
        // The previous snapshot encodes the stored Boolean back to 1 or 0 and stays null if
        // nothing was stored before.
        val prevConfig = if (prevControlEnabled != null || prevPlacementConfig != null) AdPlacementConfigSnapshot(
            prevControlEnabled?.let { if (it) 1 else 0 },
            prevPlacementConfig
        ) else null
        // The new snapshot holds the raw inputs, nulls included, not the merged state, so a
        // partial update always differs from a fully populated previous snapshot.
        val newConfig = AdPlacementConfigSnapshot(controlEnabledInput, placementConfigInput)

        // The change event is sent only when the snapshots differ; both are serialized to JSON as
        // message and message_2.
        if (prevConfig != newConfig) {
            analytics.trackEvent(
                "sk_ad_placement_config",
                message = prevConfig?.let { JsonSerializer.toJson(it, object : TypeToken<AdPlacementConfigSnapshot>() {}.type) },
                message_2 = JsonSerializer.toJson(newConfig, object : TypeToken<AdPlacementConfigSnapshot>() {}.type)
            )
        }
    }

    //#endregion
}
