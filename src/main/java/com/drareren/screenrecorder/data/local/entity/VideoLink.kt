package com.drareren.screenrecorder.data.local.entity

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * Leave id null before inserting so Room assigns it. deleteVideoByPath queries the video_link
 * column by that name.
 */
@Entity(tableName = "tbl_video")
data class VideoLink(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id") var id: Int? = null,
    @ColumnInfo(name = "video_link") var videoLink: String? = null,
    @ColumnInfo(name = "video_link_sd_card") var videoLinkSdCard: String? = null
)
