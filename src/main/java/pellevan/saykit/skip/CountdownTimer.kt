/*
 * Runs one cancellable countdown to the deadline held in a DeadlineStore and shows through active
 * whether it is running. reschedule, called at construction and after each extend, cancels any
 * pending job. It then either waits out the remaining time or clears the deadline at once, and in
 * both cases it calls onExpired if a deadline existed.
 */
package pellevan.saykit.skip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration
import pellevan.shared.platform.CurrentDuration

class CountdownTimer(
    private val state: DeadlineStore,
    private val clock: CurrentDuration,
    private val scope: CoroutineScope,
    private val onExpired: () -> Unit,
) {
    private var job: Job? = null

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    init {
        reschedule()
    }

    fun reschedule() {
        job?.cancel()
        job = null

        val expiresAt = state.expiresAt
        val remaining = expiresAt?.minus(clock.value) ?: Duration.ZERO

        // A deadline already in the past expires at once instead of scheduling a zero delay.
        if (expiresAt != null && remaining > Duration.ZERO) {
            _active.value = true
            job =
                scope.launch {
                    delay(remaining)
                    state.expiresAt = null
                    _active.value = false
                    onExpired()
                }
            return
        }

        // The callback fires only when a deadline had been set
        val expired = expiresAt != null
        state.expiresAt = null
        _active.value = false
        if (expired) {
            onExpired()
        }
    }

    fun extend(extra: Duration) {
        if (extra <= Duration.ZERO) {
            state.expiresAt = null
            reschedule()
            return
        }

        val end = clock.value + extra
        val current = state.expiresAt
        // Extending never shortens: with the deadline at now+30s, extend(10s) keeps it and
        // extend(60s) moves it to now+60s. A zero or negative value clears it without a callback.
        state.expiresAt = if (current == null || current <= end) end else current
        reschedule()
    }
}
