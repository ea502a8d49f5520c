/*
 * Stand-in for Firebase Crashlytics, which no registry here serves: it keeps the custom keys it is
 * given.
 */
package com.google.firebase.crashlytics

class FirebaseCrashlytics {
    val customKeys = mutableMapOf<String, String>()

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
    }
}
