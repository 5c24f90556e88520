package com.drareren.screenrecorder.data.local.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * Leave id null before inserting so Room assigns it. deleteVideoByPath queries the videoLink
 * column by that name.
 */
@Entity(tableName = "video_link_table")
data class VideoLink(
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null,
    var videoLink: String? = null,
    var videoLinkSdCard: String? = null
)
