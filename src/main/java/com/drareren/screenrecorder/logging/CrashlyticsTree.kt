package com.drareren.screenrecorder.logging

import a.a.a_2
import android.util.Log
import com.crashlytics.android.Crashlytics

class CrashlyticsTree : a_2.a_3() {

    /**
     * The throwable is logged on its own, in addition to the text message.
     */
    override fun a(priority: Int, tag: String?, message: String, t: Throwable?) {
        Crashlytics.log(priority, tag, message)
        if (t != null)
            Crashlytics.logException(t)
    }

    /**
     * Only ERROR and above pass, so lower priorities never reach Crashlytics.
     */
    override fun a(tag: String?, priority: Int): Boolean {
        return priority >= Log.ERROR
    }
}
