package com.drareren.screenrecorder.data.local.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "game_launcher_table")
data class GameLauncherShortCut(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var appName: String? = null,
    var packageName: String? = null
) {
    /**
     * Declared in the body, so Room still stores it, but equals, hashCode, toString and copy
     * ignore it.
     */
    var icon: ByteArray? = null
}
