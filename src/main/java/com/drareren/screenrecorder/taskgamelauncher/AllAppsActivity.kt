/*
 * Shows the apps that have a launcher entry, leaving out any package name the DAO already returns.
 * onCreate builds the adapter and then starts loadApps. loadApps reads the icon size on the main
 * dispatcher, then does the package query, icon caching, sorting and de-duplication on the default
 * dispatcher. It hands the result back to the adapter and hides the progress bar. loadJob keeps
 * that coroutine so onDestroy can cancel it.
 */
package com.drareren.screenrecorder.taskgamelauncher

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.activity.BaseActivity
import com.drareren.screenrecorder.data.local.DaoProvider
import com.drareren.screenrecorder.util.IconStore
import com.drareren.screenrecorder.util.AppDispatchers.defaultDispatcher
import com.drareren.screenrecorder.util.AppDispatchers.exceptionHandler
import com.drareren.screenrecorder.util.AppDispatchers.mainDispatcher
import kotlinx.android.synthetic.main.activity_all_apps.*
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class AllAppsActivity : BaseActivity() {

    private lateinit var allAppsAdapter: AppListAdapter
    private var iconMaxSize = 0
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar()
        setContentView(R.layout.activity_all_apps)
        initRecyclerView()
        loadApps()
    }

    private fun initRecyclerView() {
        allAppsAdapter = AppListAdapter(this)
        recyclerView.apply {
            setHasFixedSize(true)
            adapter = allAppsAdapter
        }
    }

    private fun loadApps() {
        try {
            loadJob = launch(mainDispatcher + exceptionHandler) {
                // Set on the main dispatcher before the async block starts, so the background
                // scaling below sees the final size.
                iconMaxSize = this@AllAppsActivity.resources.getDimensionPixelSize(android.R.dimen.app_icon_size)

                //Excludes apps that were already added
                val apps = async(defaultDispatcher) {
                    val excludeApps = DaoProvider
                            .getDao(applicationContext)
                            .getAllPackageNames()

                    ArrayList<AppInfo>().apply {
                        val intent = Intent(Intent.ACTION_MAIN)
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        for (resolveInfo in packageManager.queryIntentActivities(intent, 0)) {
                            val packageName = resolveInfo.activityInfo.applicationInfo.packageName

                            if (excludeApps.contains(packageName)) {
                                continue
                            }

                            val appInfo = AppInfo(resolveInfo, packageManager)

                            // Icons are rendered and saved only for packages with no stored icon,
                            // so later loads skip this work; the AppInfo itself never carries the
                            // bitmap.
                            if (!IconStore.iconExists(applicationContext, packageName)) {
                                val drawable = resolveInfo.activityInfo.applicationInfo.loadIcon(packageManager)

                                val iconBitmap = IconStore.drawableToBitmap(drawable)

                                // Scaled to a square with iconMaxSize on each side, whatever the
                                // source's aspect ratio.
                                val finalIcon = Bitmap.createScaledBitmap(iconBitmap, iconMaxSize, iconMaxSize, true)

                                IconStore.saveIcon(finalIcon, packageName, applicationContext)
                            }

                            add(appInfo)
                        }
                    }.asSequence()
                            .sortedWith(AppLabelComparator())
                            .distinctBy(AppInfo::packageName)
                            .toList()
                }.await()

                allAppsAdapter.setApps(apps)
                progressBar.visibility = View.GONE
            }
        } catch (e: Exception) {
            progressBar.visibility = View.GONE
            e.printStackTrace()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Home finishes the activity, yet the call still falls through to super.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Cancelling loadJob makes the suspended await throw, so the coroutine does not go on to
        // touch the adapter or the progress bar of a destroyed activity.
        loadJob?.cancel()
        super.onDestroy()
    }
}
