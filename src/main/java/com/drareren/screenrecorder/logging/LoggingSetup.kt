package com.drareren.screenrecorder.logging

import timber.log.Timber

object LoggingSetup {

    /**
     * Called from MyApplication.onCreate. Each call hands a new CrashlyticsTree to Timber.plant.
     */
    fun plantTree() {
        Timber.plant(CrashlyticsTree())
    }
}
