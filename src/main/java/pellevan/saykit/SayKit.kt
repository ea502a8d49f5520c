/*
 * The start: the app calls SayKit.init once, with the folder for saved data, the config it builds,
 * its own config and, optionally, another time source and dispatcher.
 */
package pellevan.saykit

import java.io.File
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import pellevan.saykit.skip.AdManagerImpl
import pellevan.saykit.skip.AppConfig
import pellevan.saykit.skip.RemoteConfig
import pellevan.saykit.skip.RemoteConfigHolder
import pellevan.saykit.skip.SayKitComponent
import pellevan.saykit.skip.ServiceLocator
import pellevan.saykit.skip.UserPrefs
import pellevan.saykit.skip.UserStateService
import pellevan.shared.platform.CurrentDuration

object SayKit {
    private const val SESSION_NUMBER_KEY = "SAYKIT_SESSION_NUMBER"

    val adManager get() = AdManagerImpl(ServiceLocator.component)

    fun init(
        folder: File,
        config: RemoteConfig,
        appConfig: AppConfig,
        time: (() -> Duration)? = null,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
    ): SayKitComponent {
        folder.mkdirs()
        UserPrefs.load(File(folder, "saykit_prefs.json"))
        RemoteConfigHolder.config = config
        val sessionNumber = UserPrefs.getInt(SESSION_NUMBER_KEY) + 1
        UserPrefs.putInt(SESSION_NUMBER_KEY, sessionNumber)

        val currentDuration = if (time != null) CurrentDuration(time) else CurrentDuration()
        val component = SayKitComponent(currentDuration, appConfig, sessionNumber, dispatcher)
        ServiceLocator.component = lazyOf(component)

        runBlocking { component.contextMenu.applyContextMenuSetting() }
        // The service may have loaded before init, so it reads the config handed here again.
        UserStateService.loadState()
        UserStateService.trackSessionStart()
        return component
    }
}
