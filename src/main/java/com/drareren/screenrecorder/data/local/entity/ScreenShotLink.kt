package com.drareren.screenrecorder.data.local.entity

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * Leave id null before inserting so Room assigns it.
 */
@Entity(tableName = "tbl_screenshot")
data class ScreenShotLink(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id") var id: Int? = null,
    @ColumnInfo(name = "screenshot_link") var screenShotLink: String? = null,
    @ColumnInfo(name = "screenshot_link_sd_card") var screenShotLinkSdCard: String? = null
)
