/*
 * Reports whether the file behind a file or content uri still exists on disk, resolving content
 * uris to a path first. Other schemes count as missing, and a SecurityException counts as present.
 */
package com.drareren.screenrecorder.util

import android.content.Context
import android.net.Uri
import com.drareren.simple_file_chooser.util.FileUtils
import java.io.File

object UriChecker {

    fun fileExists(context: Context, uri: Uri): Boolean {
        return try {
            when {
                uri.scheme == "file" -> {
                    File(uri.path!!).exists()
                }
                uri.scheme == "content" -> {
                    val path = FileUtils.getDataColumn(context, uri, null, null)
                    // A null or empty resolved path counts as missing.
                    !path.isNullOrEmpty() && File(path).exists()
                }
                else -> false
            }
        } catch (e: SecurityException) {
            // Without permission to check, assume the file is still there
            true
        }
    }
}
