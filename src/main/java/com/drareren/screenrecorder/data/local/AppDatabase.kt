/*
 * Room database over three tables (screenshots, videos and game shortcuts) at schema version 5,
 * kept as one instance per process. Callers go through getDatabase, which builds the database on
 * first use under a lock and returns the cached instance after that. appDao is the only path to
 * the tables. Queries may run on the main thread, and only a no-op 4 to 5 migration is registered.
 */
package com.drareren.screenrecorder.data.local

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration
import android.content.Context
import com.drareren.screenrecorder.data.local.dao.AppDao
import com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink
import com.drareren.screenrecorder.data.local.entity.VideoLink

@Database(
    entities = [ScreenShotLink::class, VideoLink::class, GameLauncherShortCut::class],
    version = 5
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun appDao(): AppDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The second null check inside the lock covers a thread that waited while another
            // thread built the instance. The inner return leaves getDatabase directly because
            // synchronized is inline.
            return instance ?: synchronized(this) {
                return instance ?: buildDatabase(context).also { instance = it }
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            // applicationContext keeps the singleton from holding on to an Activity or other
            // short-lived Context.
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "screen_recorder.db"
            )
                .allowMainThreadQueries()
                .addMigrations(Migration4To5())
                .build()
        }

        /**
         * Marks the version 4 schema as valid for version 5 without changes. Since no other
         * migration is registered, Room cannot open a database file older than version 4.
         */
        class Migration4To5 : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Nothing to change in the schema for this step
            }
        }
    }
}
