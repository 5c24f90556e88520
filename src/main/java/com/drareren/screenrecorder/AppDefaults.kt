/*
 * Holds app-wide values: a paging config of 20-item pages with placeholders, and the device's
 * available processor count.
 */
package com.drareren.screenrecorder

import android.arch.paging.PagedList

interface AppDefaults {

    companion object {

        val pagedListConfig: PagedList.Config = PagedList.Config.Builder()
                .setEnablePlaceholders(true)
                .setPageSize(20)
                .build()

        fun getProcessorCount() = Runtime.getRuntime().availableProcessors()
    }
}
