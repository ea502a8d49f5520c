/*
 * Time since the SDK started, on one monotonic timeline. SayKit.init may hand in another source,
 * which a test or caller moves.
 */
package pellevan.shared.platform

import kotlin.time.Duration
import kotlin.time.TimeSource

class CurrentDuration(private val source: () -> Duration = TimeSource.Monotonic.markNow()::elapsedNow) {
    val value: Duration get() = source()

    fun elapsedTime(): Duration = value

    fun getDiff(time: Duration): Duration = value - time
}
