/*
 * Gives the launcher screen its game-shortcut list, as LiveData taken from the app's DAO.
 */
package com.drareren.screenrecorder.taskgamelauncher.gamelauncher

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.dao.AppDao
import com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut
import com.drareren.screenrecorder.util.AppDispatchers
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async

class GameLauncherViewModel(app: Application) : AndroidViewModel(app) {

    val repository: AppDao = DaoProvider.getDao(app)

    /**
     * The DAO call runs on the default dispatcher, off the main thread; the caller awaits the
     * Deferred and then observes the LiveData it holds.
     */
    fun loadGameShortcuts(): Deferred<LiveData<List<GameLauncherShortCut>>> = async(AppDispatchers.defaultDispatcher) {
        repository.observeGames()
    }
}
