package com.drareren.screenrecorder.taskallvideo

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.paging.LivePagedListBuilder
import android.arch.paging.PagedList
import com.drareren.screenrecorder.AppConfig
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.dao.AppDao
import com.drareren.screenrecorder.data.local.entity.VideoLink
import java.util.concurrent.Executors

class VideoModel(private val app: Application) : AndroidViewModel(app) {

    private val repository: AppDao = DaoProvider.provider.getDao(app)

    /**
     * Pages of AppConfig.pageSize() items are fetched on a pool of AppConfig.threadPoolSize()
     * threads. A new PagedList is emitted each time the source is invalidated.
     */
    val videoList: LiveData<PagedList<VideoLink>> = LivePagedListBuilder<Int, VideoLink>(repository.getVideoLinks(), AppConfig.pageSize())
            .setFetchExecutor(Executors.newFixedThreadPool(AppConfig.threadPoolSize())).build()
}
