package com.drareren.screenrecorder.logging

import a.a.a_2

object LoggingSetup {

    /**
     * Called from MyApplication.onCreate. Each call hands a new CrashlyticsTree to a_2.a.
     */
    fun plantTree() {
        a_2.a(CrashlyticsTree())
    }
}
