/*
 * Empties three static singleton fields by reflection before the real application start runs. Each
 * test therefore rebuilds them against its own files.
 */
package com.drareren.screenrecorder

import com.drareren.screenrecorder.data.local.AppDatabase
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.util.SettingsStore

/**
 * Robolectric starts this in place of MyApplication for each test. The app's singletons outlive a
 * test in Robolectric's class loader, so the ones bound to the last test's files are dropped first.
 */
class TestMyApplication : MyApplication() {

    override fun onCreate() {
        for ((owner, field) in listOf(AppDatabase::class.java to "instance", DaoProvider::class.java to "cachedDao",
                SettingsStore::class.java to "INSTANCE")) {
            // Static fields are set with a null receiver; all three are cleared before
            // super.onCreate can create them again.
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        super.onCreate()
    }
}
