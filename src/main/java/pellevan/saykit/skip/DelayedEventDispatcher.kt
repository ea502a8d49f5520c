/*
 * Fires playtime thresholds, in minutes, as accumulated playtime reaches them, taking the list
 * from the front, so it expects ascending order.
 */
package pellevan.saykit.skip

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

class DelayedEventDispatcher(
    private val pendingMinutes: MutableList<Int>,
    private val owner: PlaytimeSchedulerImpl,
    private val callback: (Int) -> Unit,
) {

    // Fires each threshold once the accumulated playtime reaches it, sleeping in between
    suspend fun run() {
        while (pendingMinutes.isNotEmpty()) {
            val nextMinute = pendingMinutes.first()
            val elapsedTime = owner.dependencies.playtimeCounter().playtime()
            if (elapsedTime < nextMinute.toDuration(DurationUnit.MINUTES)) {
                // Sleeps until the next threshold, but for no less than the minimum delay, e.g.
                // threshold 10 at 7 minutes played waits 3 minutes, then checks playtime again
                // before firing.
                val waitTime = maxOf(nextMinute.toDuration(DurationUnit.MINUTES) - elapsedTime, PlaytimeSchedulerDefaults.minDelay)
                delay(waitTime)
            } else {
                pendingMinutes.removeAt(0)
                callback(nextMinute)
            }
        }
    }
}
