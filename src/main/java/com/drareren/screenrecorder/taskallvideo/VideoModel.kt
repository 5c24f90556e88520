package com.drareren.screenrecorder.taskallvideo

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.paging.LivePagedListBuilder
import android.arch.paging.PagedList
import com.drareren.screenrecorder.AppDefaults
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.dao.AppDao
import com.drareren.screenrecorder.data.local.entity.VideoLink
import java.util.concurrent.Executors

class VideoModel(private val app: Application) : AndroidViewModel(app) {

    private val repository: AppDao = DaoProvider.getDao(app)

    private val fetchExecutor = Executors.newFixedThreadPool(AppDefaults.getProcessorCount())

    /**
     * Pages of AppDefaults.pagedListConfig are fetched on a pool of
     * AppDefaults.getProcessorCount() threads. A new PagedList is emitted each time the source is invalidated.
     */
    val videoList: LiveData<PagedList<VideoLink>> = LivePagedListBuilder<Int, VideoLink>(repository.getVideoLinks(), AppDefaults.pagedListConfig)
            .setFetchExecutor(fetchExecutor).build()

    // The pool's threads would otherwise outlive the model.
    override fun onCleared() = fetchExecutor.shutdown()
}
