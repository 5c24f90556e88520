/*
 * Shows the support screen: feedback, rate, more-apps, share and change-log rows, plus a header
 * with the app name and version. One listener dispatches taps by view id. The first four actions
 * go to an AppInfo built on each click, and rate and share also get the package name. The change
 * log opens a dialog whose WebView loads an HTML file bundled in the app's assets.
 */
package com.drareren.screenrecorder.tasksettings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.util.AppInfo
import kotlinx.android.synthetic.main.fragment_support.*

class SupportFragment : Fragment() {

    private val clickListener = View.OnClickListener {
        // Created again on each click from the current context; requireContext throws if the
        // fragment is no longer attached.
        val appInfo = AppInfo(requireContext())

        when (it.id) {
            R.id.btnFeedback -> appInfo.sendFeedback()
            R.id.btnRateApp -> appInfo.rateApp(requireContext().packageName)
            R.id.btnMoreApp -> appInfo.moreApps()
            R.id.btnShareApp -> appInfo.shareApp(requireContext().packageName)
            R.id.btnChangeLog -> showChangeLogDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnFeedback.setOnClickListener(clickListener)
        btnChangeLog.setOnClickListener(clickListener)
        btnRateApp.setOnClickListener(clickListener)
        btnShareApp.setOnClickListener(clickListener)
        btnMoreApp.setOnClickListener(clickListener)

        // The version name comes from AppInfo and is joined to the app name with the literal word
        // "Version".
        txtAppName.text = resources.getString(R.string.app_name) + " Version " + AppInfo.getVersionName(requireContext())
    }

    @SuppressLint("InflateParams")
    private fun showChangeLogDialog() {
        val dialog = AlertDialog.Builder(requireActivity(), R.style.MyAlertDialogAppCompatStyle)
        // A null root is used because AlertDialog supplies the parent when the view is set.
        val v = layoutInflater.inflate(R.layout.change_log_layout, null, false)
        // The !! throws if the inflated layout has no view with this id.
        val webView = v.findViewById<WebView>(R.id.webViewChangeLog)!!
        // Loading starts before the dialog is shown; the WebView already belongs to the dialog's
        // view.
        loadChangeLog(webView)
        // With a null listener, the OK button only dismisses the dialog.
        dialog.setTitle(R.string.what_new)
                .setPositiveButton(R.string.ok_title, null)
                .setView(v)
                .show()
    }

    private fun loadChangeLog(webView: WebView) {
        // The android_asset path reads from the app's packaged assets folder.
        webView.loadUrl("file:///android_asset/change_log.html")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
