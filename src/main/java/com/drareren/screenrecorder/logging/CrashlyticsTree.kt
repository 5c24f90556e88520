/*
 * Forwards Timber logs to Crashlytics, but only at ERROR priority or above; when a throwable is
 * given, it is also reported as an exception.
 */
package com.drareren.screenrecorder.logging

import timber.log.Timber
import android.util.Log
import com.crashlytics.android.Crashlytics

class CrashlyticsTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        Crashlytics.log(priority, tag, message)
        if (t != null)
            Crashlytics.logException(t)
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        return priority >= Log.ERROR
    }
}
