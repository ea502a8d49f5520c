/*
 * The one object graph, created by SayKit.init: it creates the real classes once and hands them to
 * each other through the dependency interfaces.
 */
package pellevan.saykit.skip

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import pellevan.saykit.platform.CrashlyticsReporter
import pellevan.shared.platform.CurrentDuration

/**
 * Some members are one object under several names: in SayKitComponent, currentDuration, clock and
 * timeDiffer are the same CurrentDuration, and eventLogger is analytics.
 */
interface AdFullscreenSkipDependencies {
    val currentDuration: CurrentDuration
    val clock: CurrentDuration
    val timeDiffer: CurrentDuration
    val logger: SayKitLog
    val sessionState: SessionState
    val timeLimits: AdTimeLimits
    val purchases: PurchaseServiceImpl
    val remoteConfig: RemoteConfigState
    val adsState: AdsState
    val eventLogger: AdsAnalytics
    val analytics: AdsAnalytics
    val appSettings: AppSettings
}

interface SessionDependencies {
    val currentDuration: CurrentDuration
    val idGenerator: IdGenerator
    fun crashReporter(): CrashlyticsReporter
}

interface SkipAmountDependencies {
    val currentDuration: CurrentDuration
    fun adIndicator(): AdIndicatorImpl
    fun eventTracker(): EventTracker
}

interface ContextMenuDependencies

/**
 * Properties are built top to bottom, and many constructors get this while later fields are still
 * unset, so a constructor may use only what is declared above it. PlaytimeCounterImpl also reads
 * UserPrefs here, which is why SayKit.init loads them first.
 */
class SayKitComponent(
    override val currentDuration: CurrentDuration,
    appConfig: AppConfig,
    sessionNumber: Int,
    dispatcher: CoroutineDispatcher,
) : AdFullscreenSkipDependencies, SessionDependencies, SkipAmountDependencies, ContextMenuDependencies {
    val platform = this
    override val clock = currentDuration
    override val timeDiffer = currentDuration
    override val logger = SayKitLog
    /**
     * Takes the session number that SayKit.init has just counted and saved.
     */
    override val sessionState = SessionState(sessionNumber)
    override val timeLimits = AdTimeLimits(this)
    val featureFlags = FeatureFlags
    override val purchases = PurchaseServiceImpl(this)
    override val remoteConfig = RemoteConfigState()
    override val adsState = AdsState()
    override val analytics = AdsAnalytics(this)
    override val eventLogger = analytics
    override val appSettings = AppSettings(appConfig)
    override val idGenerator = IdGenerator
    /**
     * Already initialized, so isInitialized is true from the start.
     */
    val preferences = lazyOf(UserPrefs)

    /**
     * Runs one coroutine at a time on the dispatcher; the SupervisorJob keeps one failing child
     * from cancelling the others.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + dispatcher.limitedParallelism(1))
    /**
     * Uses the same dispatcher without the limit, under its own SupervisorJob, apart from
     * mainScope's.
     */
    private val defaultScope = CoroutineScope(SupervisorJob() + dispatcher)
    private val eventTracker = EventTracker()
    private val crashReporter = CrashlyticsReporter()
    private val testerTools = TesterToolsState()
    private val adIndicator = AdIndicatorImpl(this)
    private val interstitialManager = InterstitialManager(this)
    private val playtimeCounter = PlaytimeCounterImpl(this)
    /**
     * Built on first access, including access through ServiceLocator.playtimeScheduler.
     */
    val playtimeScheduler = lazy { PlaytimeSchedulerImpl(this) }
    /**
     * Built on first access, so the install time is read or saved then, not at init.
     */
    val installTimeProvider = lazy { InstallTimeProviderImpl() }

    /**
     * Built after everything it reads from this component, and reachable only within the module.
     */
    internal val skipService = AdFullscreenSkipService(this)
    val sessionTracker = SessionTracker(this)
    val skipAmountManager = SkipAmountManager(this)
    val contextMenu = ContextMenuDelegate(this)

    fun mainScope() = mainScope
    fun defaultScope() = defaultScope
    override fun eventTracker() = eventTracker
    override fun crashReporter() = crashReporter
    fun testerTools() = testerTools
    override fun adIndicator() = adIndicator
    fun interstitialManager() = interstitialManager
    fun skipButtonSettings() = SkipButtonSettings
    fun playtimeCounter() = playtimeCounter
}

object ServiceLocator {
    /** Set by SayKit.init; until then it is not initialized. */
    @Volatile
    var component: Lazy<SayKitComponent> = lazy { error("SayKit.init was not called") }
    /**
     * Created on first access; it does not need init.
     */
    val analyticsLogger = lazy { FirebaseAnalyticsLogger() }
    /**
     * Both getters throw until SayKit.init has set component.
     */
    val playtimeScheduler get() = component.value.playtimeScheduler
    val installTimeProvider get() = component.value.installTimeProvider
}

/**
 * SayKit.adManager builds a new one on each access, holding the Lazy that is current at that
 * moment; dependencies throws until that Lazy has a value.
 */
class AdManagerImpl(private val component: Lazy<SayKitComponent>) {
    val dependencies by component

    /**
     * Logs and returns false instead of throwing. The Lazy set by init is already initialized, and
     * the default one never becomes so, because its initializer throws.
     */
    fun canCall(name: String): Boolean {
        if (component.isInitialized()) return true
        SayKitLog.error("[AdManager][$name] SayKit.init was not called")
        return false
    }
}

/** sessionNumber is counted and saved by SayKit.init; the app sets levelNumber. */
class SessionState(val sessionNumber: Int) {
    /**
     * Volatile, so a level the app sets on one thread is seen by checks on another.
     */
    @Volatile
    var levelNumber = 0
    @Volatile
    var isFirstInterstitialShown = false

    /** Smart interstitials hold back only the first interstitial. */
    fun isSmartEligible() = !isFirstInterstitialShown
}

/** Last shown times and levels; global levels are saved in UserPrefs, the rest kept in memory. */
class AdTimeLimits(private val dependencies: SayKitComponent) {
    private val shownAt = mutableMapOf<AdFormat, Duration>()
    private val sessionLevels = mutableMapOf<AdFormat, Int>()

    fun lastShownAt(format: AdFormat) = synchronized(this) { shownAt[format] }

    /**
     * Session levels go away with the component. Global reads the saved value under UserPrefs'
     * lock and goes through Number, because after a reload it comes back as a Double, e.g. 5.0
     * gives 5.
     */
    fun lastShownLevel(format: AdFormat, scope: AdLimitScope): Int? = when (scope) {
        AdLimitScope.Session -> synchronized(this) { sessionLevels[format] }
        AdLimitScope.Global -> synchronized(UserPrefs) { UserPrefs.values["SAYKIT_LAST_LEVEL_$format"] as Number? }?.toInt()
    }

    /** Called by the app when an ad of the format shows. */
    @Synchronized
    fun onAdShown(format: AdFormat) {
        // For example, a show at level 5 and 100 s sets that format's time to 100 s and both of
        // its level records to 5; only the saved level survives into the next run.
        val level = dependencies.sessionState.levelNumber
        shownAt[format] = dependencies.currentDuration.value
        sessionLevels[format] = level
        UserPrefs.putInt("SAYKIT_LAST_LEVEL_$format", level)
    }
}

data class LoginState(val loggingIn: Boolean)

/** Set by the app while a login is in progress. */
class RemoteConfigState {
    val state = MutableStateFlow<LoginState?>(null)
}

data class AdsStatus(val skipDisabled: Boolean)

/** Set by the app to switch skipping off. */
class AdsState {
    /**
     * The flow itself is handed out, so callers set its value directly.
     */
    private val flow = MutableStateFlow(AdsStatus(skipDisabled = false))

    fun state() = flow
}

class TesterToolsState {
    val testerToolsUnlocked = MutableStateFlow(false)
}

object IdGenerator {
    private val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')

    /**
     * Each character is drawn separately from the 62 letters and digits; a length of 0 gives an
     * empty string.
     */
    fun generate(length: Int) = (1..length).map { chars.random() }.joinToString("")
}

data class AdIndicatorState(val kind: Int, val count: Int, val text: String, val visible: Boolean)

class AdIndicatorImpl(val dependencies: SayKitComponent) {
    val state = MutableStateFlow<AdIndicatorState?>(null)

    /**
     * The StateFlow drops a state equal to the current one, so sending the same four values again
     * notifies no one.
     */
    suspend fun update(kind: Int, count: Int, text: String, visible: Boolean) =
        state.emit(AdIndicatorState(kind, count, text, visible))
}

class InterstitialManager(val dependencies: SayKitComponent) {
    /**
     * Keyed by place name; null is allowed as a key.
     */
    val lastOfferTimes = mutableMapOf<String?, Duration>()

    /**
     * Asks with Availability, so an AdAvailable answer under placement control counts as ready;
     * only AdSkipped means not ready.
     */
    fun isReady(place: String?, loadOverhead: Duration) =
        dependencies.skipService.checkSkipForOnlineAds(place, loadOverhead, AdSkipCheckType.Availability, false) !is AdSkipped
}

object SkipButtonSettings {
    /**
     * A missing key reads as 0, so there is no button until an amount above 0 is saved.
     */
    fun shouldDisplaySkipButton() = UserPrefs.getInt("khan_skip_amount") > 0
}

/** Playtime saved by earlier runs plus this run's; each reading is saved. */
class PlaytimeCounterImpl(private val dependencies: SayKitComponent) {
    /**
     * Read once, when the component is built, so later saves are not read back during this run.
     */
    private val earlier = UserPrefs.getInt(PLAYTIME_KEY).seconds

    /**
     * Example: 120 s saved earlier and 30 s into this run gives 150 s, which is saved; a later
     * reading adds to the same 120 s, not to 150 s.
     */
    fun playtime() = (earlier + dependencies.currentDuration.value).also { UserPrefs.putInt(PLAYTIME_KEY, it.inWholeSeconds.toInt()) }

    private companion object {
        const val PLAYTIME_KEY = "SAYKIT_PLAYTIME_SECONDS"
    }
}

class PlaytimeSchedulerImpl(val dependencies: SayKitComponent) {
    var started = false
}

/** The first start's wall time, saved in UserPrefs, on the since-start timeline: zero in the first run. */
class InstallTimeProviderImpl {
    private val startedAt = System.currentTimeMillis()
    /**
     * The time is saved as a string. The first access stores its own start time, so
     * installDuration is zero in that run and negative later, e.g. an install 3600000 ms before
     * this access gives -1 h.
     */
    private val installedAt = synchronized(UserPrefs) {
        (UserPrefs.values[INSTALL_KEY] as String?)?.toLong() ?: startedAt.also { UserPrefs.putString(INSTALL_KEY, it.toString()) }
    }

    fun installDuration() = (installedAt - startedAt).milliseconds

    companion object {
        const val INSTALL_KEY = "SAYKIT_INSTALL_TIME_MS"
    }
}

object PlaytimeSchedulerDefaults {
    val minDelay = 10.seconds
}

/**
 * The offer test expects a second offer for one place within 30 s to go unreported, and one 30 s
 * later to be reported.
 */
object InterstitialOfferDefaults {
    val minInterval = 30.seconds
}

object SecondLaunchConfig {
    val minDelay = 1.hours
}
