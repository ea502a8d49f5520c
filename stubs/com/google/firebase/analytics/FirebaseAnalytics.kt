/*
 * Stand-in for Firebase Analytics, which no registry here serves: it keeps the events it is given,
 * in order.
 */
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics {
    val loggedEvents = mutableListOf<Pair<String, Bundle>>()

    @Synchronized
    fun logEvent(name: String, params: Bundle) {
        loggedEvents += name to params
    }
}
