package com.drareren.screenrecorder.taskallscreenshot

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.paging.LivePagedListBuilder
import android.arch.paging.PagedList
import com.drareren.screenrecorder.AppDefaults
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.dao.AppDao
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink
import java.util.concurrent.Executors

class ScreenshotModel(private val app: Application) : AndroidViewModel(app) {

    private val repository: AppDao = DaoProvider.getDao(app)

    private val fetchExecutor = Executors.newFixedThreadPool(AppDefaults.getProcessorCount())

    /**
     * Built once per model, so the paged list survives configuration changes. Pages sized by
     * pagedListConfig are loaded on a fixed pool of one thread per processor.
     */
    val screenshots: LiveData<PagedList<ScreenShotLink>> = LivePagedListBuilder<Int, ScreenShotLink>(repository.getScreenShotLinks(), AppDefaults.pagedListConfig)
            .setFetchExecutor(fetchExecutor)
            .build()

    // The pool's threads would otherwise outlive the model.
    override fun onCleared() = fetchExecutor.shutdown()
}
