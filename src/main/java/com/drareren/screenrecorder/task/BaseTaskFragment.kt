/*
 * Base fragment for screens that run coroutine work behind a horizontal progress dialog and an
 * action mode. Subclasses assign job, jobs and progressDialog; showProgressDialog returns the
 * dialog without storing it, so callers must assign it for publishProgress and cancelProgress to
 * reach it. onDestroyView cancels every stored job.
 */
package com.drareren.screenrecorder.task

import timber.log.Timber
import android.app.ProgressDialog
import android.content.DialogInterface
import android.support.v4.app.Fragment
import android.support.v7.view.ActionMode
import android.view.View
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.ResourceIds
import com.drareren.screenrecorder.activity.MainActivity
import kotlinx.coroutines.experimental.Job

open class BaseTaskFragment : Fragment() {

    protected var actionMode: ActionMode? = null

    protected var progressDialog: ProgressDialog? = null

    protected var job: Job? = null

    protected var jobs: List<Job> = emptyList()

    protected fun setEmptyViewVisible(visible: Boolean) {

        // Does nothing unless attached to a MainActivity and supportActionBar is non-null.
        val activity = activity as? MainActivity ?: return

        val actionBar = activity.supportActionBar ?: return

        // Showing the empty view hides the action bar and locks the drawer, and hiding it reverses
        // both.
        if (visible) {
            activity.findViewById<View>(ResourceIds.IdResources.emptyView)!!.visibility = View.VISIBLE
            actionBar.hide()
        } else {
            activity.findViewById<View>(ResourceIds.IdResources.emptyView)!!.visibility = View.GONE
            actionBar.show()
        }

        activity.setDrawerLocked(visible)
    }

    protected fun finishActionMode() {
        actionMode?.finish()
    }

    protected fun setStatusBarColor(color: Int) {
        requireActivity().window.statusBarColor = color
    }

    private fun dismissProgressDialog() {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
    }

    protected fun publishProgress() {
        Timber.d("Publish progress")
        // Does nothing while progressDialog is null; each call moves the bar one step toward max.
        progressDialog?.incrementProgressBy(1)
    }

    protected fun showProgressDialog(dialogTitle: Int, maxProgress: Int) = ProgressDialog(requireContext()).apply {

        setTitle(dialogTitle)
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        max = maxProgress
        // Back presses can't close the dialog, so the negative button is the only way out; it
        // cancels job, not the entries of jobs.
        setCancelable(false)

        setButton(DialogInterface.BUTTON_NEGATIVE, requireContext().getString(R.string.cancel_title)) { _, _ ->
            job?.cancel()
            cancelProgress()
        }

    }.also {
        it.show()
    }

    protected fun cancelProgress() {
        finishActionMode()
        dismissProgressDialog()
    }

    override fun onDestroyView() {
        // Cancels both the single job and each entry of jobs before the view is torn down.
        job?.cancel()
        jobs.forEach {
            it.cancel()
        }
        super.onDestroyView()
    }

}
