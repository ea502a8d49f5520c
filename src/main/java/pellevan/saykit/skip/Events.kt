/*
 * Where events go: every one is logged and kept in order by the EventTracker (there is no event
 * server here); ping events also go to Firebase Analytics and to the app's listener.
 */
package pellevan.saykit.skip

import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Collections

object SayKitLog {
    fun debug(message: String) = println("D/SayKit: $message")

    fun error(message: String) = System.err.println("E/SayKit: $message")
}

data class TrackedEvent(val event: String, val value: Long, val secondValue: Long, val label: String?, val secondLabel: String?)

class EventTracker {
    val events: MutableList<TrackedEvent> = Collections.synchronizedList(mutableListOf())

    fun track(event: String, value: Long = 0, secondValue: Long = 0, label: String? = null, secondLabel: String? = null) {
        val tracked = TrackedEvent(event, value, secondValue, label, secondLabel)
        SayKitLog.debug("[EventTracker] $tracked")
        events += tracked
    }
}

/** Ads events and analytics events of the skip service, handed to the event tracker. */
class AdsAnalytics(private val dependencies: SayKitComponent) {
    fun logAdsEvent(place: String, event: String, suffix: String? = null) =
        dependencies.eventTracker().track(event, label = place, secondLabel = suffix)

    fun trackSkipEvent(name: String, inter_skip: Long, sess: Int) =
        dependencies.eventTracker().track(name, value = inter_skip, secondValue = sess.toLong())

    fun trackEvent(name: String, message: String? = null, message_2: String? = null) =
        dependencies.eventTracker().track(name, label = message, secondLabel = message_2)
}

class FirebaseAnalyticsLogger {
    val firebaseAnalytics = FirebaseAnalytics()
}

object EventForwarder {
    /** Set by the app to receive ping events. */
    @Volatile
    var listener: ((String) -> Unit)? = null

    fun forward(name: String) {
        listener?.invoke(name)
    }
}

object EventReporter {
    fun report(name: String) = ServiceLocator.component.value.eventTracker().track(name)
}
