/*
 * Hands out a session id that is renewed after inactivity. Each call records the activity time. On
 * renewal a 16-length id is generated, set as the Crashlytics session key and signalled on
 * sessionEvents, which keeps only the newest unread signal.
 */
package pellevan.saykit.skip

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class SessionTracker(
    private val host: SayKitComponent,
) : SessionIdProvider, SessionDependencies by host {

    private var sessionId: String = ""
    private var lastActivity: Duration = Duration.ZERO

    val sessionEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // A new session starts after more than two minutes without activity
    @Synchronized
    fun getOrRenewSessionId(): String {
        val now = currentDuration.value
        // The first call, with no id yet, opens a session; later ones renew it after more than two
        // minutes since the previous call.
        val isNewSession = sessionId.isEmpty() || (now - lastActivity) > 2.toDuration(DurationUnit.MINUTES)
        lastActivity = now
        if (isNewSession) {
            val newId = idGenerator.generate(16)
            crashReporter().crashlytics.setCustomKey("session", newId)
            sessionId = newId
            sessionEvents.tryEmit(Unit)
        }
        return sessionId
    }
}
