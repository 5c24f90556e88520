/*
 * Room row for tbl_app holding an installed game's label, package name and encoded icon; id stays
 * null until Room assigns one on insert.
 */
package com.drareren.screenrecorder.data.local.entity

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "tbl_app")
data class GameLauncherShortCut(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id") var id: Int? = null,
    @ColumnInfo(name = "app_name") var appName: String? = null,
    @ColumnInfo(name = "package_name") var packageName: String? = null
) {
    /**
     * Declared outside the constructor, so the data class's equals, hashCode, copy and toString
     * ignore it, while Room still stores it as a column.
     */
    var icon: ByteArray? = null
}
