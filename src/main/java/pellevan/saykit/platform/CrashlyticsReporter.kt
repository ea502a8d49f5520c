/*
 * Holds one Crashlytics instance, made per component and handed out by crashReporter().
 */
package pellevan.saykit.platform

import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsReporter {
    val crashlytics = FirebaseCrashlytics()
}
