/*
 * Hands out one AppDao taken from AppDatabase.getDatabase and keeps it in a volatile field, so
 * later calls skip both the lock and the database lookup.
 */
package com.drareren.screenrecorder.data.local

import android.content.Context
import com.drareren.screenrecorder.data.local.dao.AppDao

// Caches the DAO of the shared database instance
object DaoProvider {

    @Volatile
    private var cachedDao: AppDao? = null

    fun getDao(context: Context): AppDao {
        return cachedDao ?: synchronized(this) {
            AppDatabase.getDatabase(context).appDao().also { cachedDao = it }
        }
    }
}
