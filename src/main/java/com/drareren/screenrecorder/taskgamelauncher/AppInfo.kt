/*
 * Holds an app's label, package name and optional icon. The ResolveInfo constructor fills only the
 * label and package, taking both from the application rather than the activity.
 */
package com.drareren.screenrecorder.taskgamelauncher

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap

class AppInfo(var label: String? = null, var packageName: String? = null, var icon: Bitmap? = null) {

    constructor(resolveInfo: ResolveInfo, pm: PackageManager) : this() {
        val applicationInfo = resolveInfo.activityInfo.applicationInfo

        packageName = applicationInfo.packageName

        label = applicationInfo.loadLabel(pm).toString()
    }
}
