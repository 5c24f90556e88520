/*
 * Reacts to package install and removal broadcasts by keeping the game shortcut table current. On
 * install, the package's ApplicationInfo is looked up, filtered through ScreenUtils.isGame and
 * checked against existing rows, then inserted with its label and a PNG-encoded icon. On removal,
 * the row is deleted by package name, and the stored icon is cleared only when a row was actually
 * removed. Database work runs inside runBlocking on AppDispatchers.defaultDispatcher, so onReceive
 * returns only after that work finishes.
 */
package com.drareren.screenrecorder.receiver

import timber.log.Timber
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.data.local.entity.GameLauncherShortCut
import com.drareren.screenrecorder.util.AppDispatchers
import com.drareren.screenrecorder.util.IconStore
import com.drareren.screenrecorder.util.ScreenUtils
import kotlinx.coroutines.experimental.runBlocking

/**
 * Keeps tbl_app in step with package installs and removals.
 */
class AppListener : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        when {
            Intent.ACTION_PACKAGE_ADDED == action -> {
                // The broadcast data is a package URI such as package:com.example.game, and its
                // scheme-specific part is the bare package name.
                val data = intent.data ?: return
                val packageName = data.schemeSpecificPart
                val applicationInfo = getApplicationInfo(packageName, context)

                // A null ApplicationInfo, which comes from a failed lookup, skips the whole
                // install branch.
                applicationInfo?.let {

                    if (ScreenUtils.isGame(applicationInfo)) {
                        runBlocking(AppDispatchers.defaultDispatcher) {
                            val dao = DaoProvider.getDao(context)

                            // Skips packages already in tbl_app, so a repeated install broadcast
                            // adds no second row.
                            if (!dao.containsGame(packageName)) {
                                val pm = context.packageManager
                                val game = GameLauncherShortCut()
                                game.packageName = applicationInfo.packageName
                                game.appName = applicationInfo.loadLabel(pm).toString()

                                // The icon is drawn into a bitmap and then encoded to PNG bytes,
                                // which are stored in the row's icon column.
                                applicationInfo.loadIcon(pm)?.let { drawable ->
                                    game.icon =
                                            IconStore.bitmapToPng(IconStore.drawableToBitmap(drawable))
                                }

                                // insertGame returns the new row id, and any nonzero value is
                                // logged as success.
                                if (dao.insertGame(game) != 0L) {
                                    Timber.d("onReceive: Insert success new game")
                                } else {
                                    Timber.d("onReceive: Error add new game")
                                }
                            }
                        }
                    }
                }
            }
            Intent.ACTION_PACKAGE_REMOVED == action -> {
                val data = intent.data ?: return
                val packageName = data.schemeSpecificPart
                runBlocking(AppDispatchers.defaultDispatcher) {
                    val dao = DaoProvider.getDao(context)
                    // A count of 0 means the package was never recorded, for example because it is
                    // not a game, so IconStore is left alone.
                    if (dao.deleteGameByPackageName(packageName) != 0) {
                        IconStore.deleteIcon(context, packageName)
                        Timber.d("onReceive delete package name success")
                    }
                }
            }
        }
    }

    /**
     * Flags 0 asks for the basic info only. A package that is no longer installed throws
     * NameNotFoundException, which becomes null here.
     */
    private fun getApplicationInfo(packageName: String, context: Context): ApplicationInfo? {
        return try {
            val manager = context.packageManager
            manager.getApplicationInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.d("getMyApplication: Error get application info")
            null
        }
    }

}
