package com.drareren.screenrecorder.data.local.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * Leave id null before inserting so Room assigns it.
 */
@Entity(tableName = "screenshot_table")
data class ScreenShotLink(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var screenShotLink: String? = null,
    var screenShotLinkSdCard: String? = null
)
