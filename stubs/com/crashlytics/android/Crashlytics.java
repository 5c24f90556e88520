// Stand-in for com.crashlytics.android (Crashlytics, not served): nothing is sent anywhere; log() writes
// to logcat only, and exceptions are dropped.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
    }
}
