/*
 * Shows screenshots from a ViewModel's observable list in a four-column grid and lets the user
 * multi-select them to share or delete. The adapter reports each selection change to
 * onSelectionChanged, which starts, retitles or finishes a support action mode. The action mode
 * callbacks recolor the status bar and toggle an empty view. Sharing and deleting both read the
 * adapter's selectedItems SparseArray, and deletion runs on a background dispatcher while a
 * progress dialog advances once per deleted file.
 */
package com.drareren.screenrecorder.taskallscreenshot

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.GridLayoutManager
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.customview.GridSpacingItemDecoration
import com.drareren.screenrecorder.data.local.entity.ScreenShotLink
import com.drareren.screenrecorder.task.BaseTaskFragment
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.AppDispatchers.defaultDispatcher
import com.drareren.screenrecorder.util.AppDispatchers.mainDispatcher
import kotlinx.android.synthetic.main.fragment_screenshots.*
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Serves as both the ActionMode.Callback and the adapter's ActionModeListener, so passing this to
 * the adapter routes its selection events back here.
 */
class ScreenshotsFragment : BaseTaskFragment(), ActionMode.Callback, ScreenshotsAdapter.ActionModeListener {

    private lateinit var screenShotsAdapter: ScreenshotsAdapter
    /**
     * Stays null until onViewCreated assigns it, which is why observeScreenshots reaches it
     * through safe calls.
     */
    private var screenshotModel: ScreenshotModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment's option-menu callbacks are not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_screenshots, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        // Scoped to this fragment, so the model outlives configuration changes. It is created
        // after setupRecyclerView because the observer writes into the lateinit adapter.
        screenshotModel = ViewModelProviders.of(this).get(ScreenshotModel::class.java)
        observeScreenshots()
    }

    private fun setupRecyclerView() {
        val gridLayoutManager = GridLayoutManager(context, 4)
        screenShotsAdapter = ScreenshotsAdapter(requireActivity(), this)
        recyclerView.apply {
            layoutManager = gridLayoutManager
            setHasFixedSize(true)
            // The span count of 4 must match the GridLayoutManager's 4 columns, or the spacing is
            // computed for the wrong column positions.
            addItemDecoration(GridSpacingItemDecoration(4, resources.getDimensionPixelOffset(R.dimen.gridSpacing), false))
            adapter = screenShotsAdapter
        }
    }

    private fun observeScreenshots() {
        // Each list emitted while the fragment is active replaces the adapter's content through
        // submitList.
        screenshotModel?.screenshots?.observe(this, Observer { screenshots ->
            screenShotsAdapter.submitList(screenshots)
        })
    }

    override fun onSelectionChanged() {
        // With three items selected, the title becomes "3" plus the selected string. When the
        // count drops to zero, the mode is closed instead.
        if (screenShotsAdapter.selectedItems.size() != 0) {
            if (actionMode == null) {
                actionMode = (requireActivity() as AppCompatActivity).startSupportActionMode(this)
            }

            actionMode?.title = "${screenShotsAdapter.selectedItems.size()} ${getString(R.string.selected)}"
        } else {
            finishActionMode()
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        setEmptyViewVisible(true)
        mode.menuInflater.inflate(R.menu.context_screenshot_menu, menu)
        return true
    }

    /**
     * Returning false tells the framework the menu did not change.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_share -> {
                shareSelected()
                return true
            }

            R.id.action_delete -> {
                confirmDelete()
                return true
            }

            R.id.action_check_all -> {
                screenShotsAdapter.toggleSelectAll()
                return true
            }

            else -> return false
        }
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))

        // The job goes into jobs. After 400 ms it clears the status bar to transparent, following
        // the immediate switch to colorPrimaryDark.
        jobs += launch(mainDispatcher) {
            delay(400, TimeUnit.MILLISECONDS)
            setStatusBarColor(Color.TRANSPARENT)
        }

        setEmptyViewVisible(false)
        screenShotsAdapter.isSelectionMode = false
        // allSelected is forced to true before toggleSelectAll so the toggle starts from the
        // all-selected state.
        screenShotsAdapter.allSelected = true
        screenShotsAdapter.toggleSelectAll()
        // Clearing this lets the null check in onSelectionChanged start a fresh action mode next
        // time.
        actionMode = null
    }

    private fun shareSelected() {
        val multiSelectList = screenShotsAdapter.selectedItems

        if (multiSelectList.size() != 0) {
            // A single item is shared directly. Two or more are collected into a Uri list first.
            if (multiSelectList.size() == 1) {
                val imgUri = Uri.parse(multiSelectList.valueAt(0).screenShotLink)
                ScreenUtils.shareImage(requireContext(), imgUri)
                finishActionMode()
            } else {
                launch(mainDispatcher) {
                    val photoURIs = ArrayList<Uri>()

                    // The Uris are parsed on the default dispatcher, then the share and
                    // finishActionMode calls resume on the main dispatcher.
                    withContext(defaultDispatcher) {
                        for (i in 0 until multiSelectList.size()) {
                            photoURIs.add(Uri.parse(multiSelectList.valueAt(i).screenShotLink))
                        }
                    }

                    ScreenUtils.shareImages(requireContext(), photoURIs)
                    finishActionMode()
                }
            }
        }
    }

    /**
     * The message is the selected count followed directly by the string resource, for example "5"
     * plus delete_images_message.
     */
    private fun confirmDelete() {
        AlertDialog.Builder(context)
                .setMessage("${screenShotsAdapter.selectedItems.size()}${getString(R.string.delete_images_message)}")
                .setNegativeButton(R.string.no) { dialog, _ ->
                    finishActionMode()
                    // Choosing no also ends the action mode, which clears the selection in
                    // onDestroyActionMode.
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    deleteSelected()
                    dialog.dismiss()
                }.show()
    }

    private fun deleteSelected() {
        val removeList = screenShotsAdapter.selectedItems

        if (removeList.size() > 0) {
            deleteScreenshots(removeList)
        }
    }

    private fun deleteScreenshots(removeList: SparseArray<ScreenShotLink>) {
        try {
            job = launch(mainDispatcher) {
                // The dialog's maximum is the number of selected screenshots, so each
                // publishProgress step represents one file.
                progressDialog = showProgressDialog(R.string.delete_images, removeList.size())

                withContext(defaultDispatcher) {
                    // Walk backwards so removals do not shift the remaining entries
                    for (i in removeList.size() - 1 downTo 0) {

                        val screenshot = removeList.valueAt(i)

                        // Both the main link and the SD-card link are passed. Progress is posted
                        // to the main thread only when deleteScreenshot returns true, so failed
                        // deletions do not advance the dialog.
                        if (ScreenUtils.deleteScreenshot(requireContext(), screenshot.screenShotLink, screenshot.screenShotLinkSdCard)) {
                            launch(mainDispatcher) {
                                publishProgress()
                            }
                        }

                        // Each item waits 500 ms, so deleting four screenshots takes at least two
                        // seconds.
                        delay(500, TimeUnit.MILLISECONDS)
                    }
                }

                // Runs on the main dispatcher after the background loop completes.
                cancelProgress()
            }
        } catch (e: Exception) {
            // If an exception is thrown, the progress dialog is dismissed and the stored job is
            // cancelled.
            cancelProgress()
            job?.cancel()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
