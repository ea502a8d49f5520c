/*
 * Decides whether the context menu is on and publishes it through contextMenuEnabled. The runtime
 * config flag wins when present; otherwise the tester-tools unlocked state is used.
 */
package pellevan.saykit.skip

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ContextMenuDelegate(
    private val delegate: SayKitComponent,
) : ContextMenuController, ContextMenuDependencies by delegate {

    val contextMenuEnabled = MutableStateFlow(false)

    suspend fun applyContextMenuSetting() {
        val runtimeSetting = RemoteConfigHolder.config.runtime.context_menu_enabled
        val enabled = if (runtimeSetting != null) {
            runtimeSetting.isTrue()
        } else {
            delegate.testerTools().testerToolsUnlocked.value
        }
        // The flow changes only once this main-scope coroutine runs.
        delegate.mainScope().launch {
            contextMenuEnabled.value = enabled
        }
    }
}
