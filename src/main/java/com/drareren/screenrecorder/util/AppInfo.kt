/*
 * Starts system activities for the app's about-screen actions. Each public method builds one
 * intent and launches it through the Context given to the constructor. The two store links are a
 * fixed prefix with the caller's package name appended, and getVersionName reads the installed
 * package's version.
 */
package com.drareren.screenrecorder.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.hardware.screenrecorder.R

/**
 * "About this app" actions. The store links are built from the package name passed in; the
 * feedback address and the developer and translation pages are placeholders.
 */
class AppInfo(private val context: Context) {

    fun shareApp(packageName: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // For package "com.x.y" the shared text is the web store prefix followed by "com.x.y".
        intent.putExtra(Intent.EXTRA_TEXT, STORE_WEB_LINK + packageName)
        // Wrapping the intent in a chooser makes the system show the pick list every time, titled
        // with R.string.share_to.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_to)))
    }

    fun sendFeedback() {
        // ACTION_SENDTO with a mailto uri limits the handlers to email apps; the subject is the
        // app name.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$FEEDBACK_EMAIL"))
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        context.startActivity(intent)
    }

    fun rateApp(packageName: String) {
        // The market scheme asks for a store app rather than a browser page.
        openUrl(STORE_MARKET_LINK + packageName)
    }

    fun moreApps() {
        openUrl(DEVELOPER_PAGE)
    }

    fun helpTranslate() {
        openUrl(TRANSLATION_PAGE)
    }

    private fun openUrl(url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        private const val STORE_MARKET_LINK = "market://details?id="
        private const val STORE_WEB_LINK = "https://play.google.com/store/apps/details?id="
        private const val FEEDBACK_EMAIL = "feedback@example.com"
        private const val DEVELOPER_PAGE = "https://example.com/apps"
        private const val TRANSLATION_PAGE = "https://example.com/translate"

        fun getVersionName(context: Context): String? {
            // Flags 0 is enough because only the basic PackageInfo is read; versionName is null
            // when the manifest sets none.
            return context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }
    }
}
