/*
 * Shows the recorded videos in a paged list and lets the user select, share or delete them through
 * a contextual action mode. A floating button opens the recording menu through a support activity.
 * Storage, camera and audio permissions must all be granted before the view model is created or
 * the menu opens. When any is missing, the fragment requests them and resumes loading in
 * onRequestPermissionsResult. A local broadcast receiver, registered in onResume and unregistered
 * in onDestroyView, switches the button icon between play and clear.
 */
package com.drareren.screenrecorder.taskallvideo

import android.Manifest
import android.annotation.TargetApi
import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.util.valueIterator
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.task.BaseTaskFragment
import com.drareren.screenrecorder.task.TaskCallback
import com.drareren.screenrecorder.util.AppDispatchers
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.customview.SpacingItemDecoration
import com.drareren.screenrecorder.customview.WrapContentLinearLayoutManager
import com.drareren.screenrecorder.data.local.entity.VideoLink
import com.drareren.screenrecorder.service.MenuControllerService
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class AllVideosFragment : BaseTaskFragment(), ActionMode.Callback, TaskCallback {

    /**
     * Assigned in setupRecyclerView, which runs before the permission check, so the adapter exists
     * even when loading is deferred.
     */
    private lateinit var videosAdapter: VideoListAdapter

    /**
     * Stays null until every permission is granted; observeVideos uses safe calls, so nothing is
     * observed while it is null.
     */
    private var videoModel: VideoModel? = null

    private val fabReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the STOP action shows the play icon; PLAY or any other action delivered to this
            // receiver shows the clear icon.
            if ("UPDATE_FAB_BUTTON_STOP" == intent.action) {
                view!!.findViewById<FloatingActionButton>(R.id.fab)!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
            } else {
                view!!.findViewById<FloatingActionButton>(R.id.fab)!!.setImageResource(R.drawable.ic_clear_white_24dp)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<FloatingActionButton>(R.id.fab)!!.setOnClickListener {
            toggleMenu()
        }

        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
                .setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.colorAccent))

        // Runs before the early return, so execute() and the action mode callbacks can rely on
        // videosAdapter being initialized.
        setupRecyclerView()

        // When permissions are missing, a request is already in flight, and
        // onRequestPermissionsResult creates the model and starts observing instead.
        if (!ensurePermissions()) {
            return
        }

        videoModel = ViewModelProviders.of(this).get(VideoModel::class.java)

        observeVideos()
    }

    private fun toggleMenu() {
        if (!ensurePermissions()) {
            return
        }

        val intent = Intent(requireContext(), ScreenRecordSupportActivity::class.java)
        // The OPEN_MENU extra tells ScreenRecordSupportActivity which action to take when it
        // starts.
        intent.putExtra(ScreenRecordSupportActivity.EXTRA_KEY_TAKE_ACTION, ScreenRecordSupportActivity.OPEN_MENU)
        startActivity(intent)
    }

    private fun ensurePermissions(): Boolean {
        // Below API 23 permissions are granted at install time, so this returns true; on newer
        // versions it returns false after issuing a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasAllPermissions()) {
            requestStoragePermissions()
            return false
        }

        return true
    }

    private fun setupRecyclerView() {
        val context = requireContext()
        val linearLayoutManager = WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val verticalDecoration = resources.getDimensionPixelOffset(R.dimen.dimen_8dp)

        val verticalDecorationBottom = resources.getDimensionPixelOffset(R.dimen.dimen_4dp)

        videosAdapter = VideoListAdapter(requireContext(), this)

        view!!.findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
            layoutManager = linearLayoutManager
            setHasFixedSize(true)
            // The 8dp offset fills the first three spacing arguments and the 4dp offset fills the
            // last.
            addItemDecoration(SpacingItemDecoration(verticalDecoration, verticalDecoration,
                    verticalDecoration, verticalDecorationBottom))
            adapter = videosAdapter
        }
    }

    private fun updateFabIcon() {
        // The icon follows the running service singleton: an existing overlay controller shows the
        // clear icon, and anything else shows play.
        if (MenuControllerService.instance?.overlayController != null) {
            view!!.findViewById<FloatingActionButton>(R.id.fab)!!.setImageResource(R.drawable.ic_clear_white_24dp)
        } else {
            view!!.findViewById<FloatingActionButton>(R.id.fab)!!.setImageResource(R.drawable.ic_play_arrow_white_24dp)
        }
    }

    private fun observeVideos() {
        // The spinner stays visible until the first paged list arrives from the observer.
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = true

        videoModel?.videoList?.observe(this, Observer { pagedList ->
            videosAdapter.submitList(pagedList)
            // After the first delivery, pull-to-refresh is switched off, so the layout acts only
            // as a loading indicator.
            stopRefreshingAndDisable()
        })
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun requestStoragePermissions() {
        // The request code 4 is never checked; the result handler re-reads the actual grant state
        // instead.
        requestPermissions(PERMISSIONS, 4)
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun hasAllPermissions(): Boolean {
        return PERMISSIONS.all { ActivityCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The spinner is stopped whether or not the user granted anything.
        stopRefreshingAndDisable()

        // This checks the current grants rather than grantResults, so a partial grant, for example
        // storage without camera, loads nothing.
        if (hasAllPermissions()) {
            videoModel = ViewModelProviders.of(this).get(VideoModel::class.java)
            observeVideos()
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun stopRefreshingAndDisable() {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.apply {
            isRefreshing = false
            isEnabled = false
        }
    }

    override fun onResume() {
        super.onResume()

        val intentFilter = IntentFilter()
        intentFilter.addAction("UPDATE_FAB_BUTTON_STOP")
        intentFilter.addAction("UPDATE_FAB_BUTTON_PLAY")

        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(fabReceiver, intentFilter)

        // The icon is synced on every resume because broadcasts sent while the receiver was
        // unregistered are missed.
        updateFabIcon()
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(fabReceiver)
        super.onDestroyView()
    }

    override fun execute() {
        // With selectedItems holding 3 entries, the title becomes "3 " followed by the selected
        // string. A count of 0 ends the mode.
        if (videosAdapter.selectedItems.size() != 0) {
            // The mode is started only once; later selection changes only update the title.
            if (actionMode == null) {
                actionMode = (activity as AppCompatActivity).startSupportActionMode(this)
            }

            actionMode?.title = "${videosAdapter.selectedItems.size()} ${getString(R.string.selected)}"
        } else {
            finishActionMode()
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // While the mode is active, the status bar uses colorPrimary; onDestroyActionMode switches
        // it back and later clears it.
        setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))

        setEmptyViewVisible(true)

        // This menu supplies the share, check-all and delete ids handled in onActionItemClicked.
        mode.menuInflater.inflate(R.menu.context_screenshot_menu, menu)

        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                shareSelectedVideos()
                return true
            }
            R.id.action_check_all -> {
                videosAdapter.toggleSelectAll()
                return true
            }
            R.id.action_delete -> {
                showDeleteConfirmation()
                return true
            }
        }
        // Returning false for unknown ids lets other handlers process the click.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDark))

        // Clear the status bar color after a short delay
        jobs += launch(AppDispatchers.mainDispatcher) {
            // The delayed job is added to jobs, so it can be tracked with the fragment's other
            // coroutines.
            delay(400, TimeUnit.MILLISECONDS)
            setStatusBarColor(Color.TRANSPARENT)
        }

        setEmptyViewVisible(false)

        videosAdapter.selectionMode = false
        // Order matters: the allSelected flag is set to true before toggleSelectAll runs.
        videosAdapter.allSelected = true
        videosAdapter.toggleSelectAll()

        // Clearing the reference makes the next non-empty selection in execute() start a fresh
        // action mode.
        actionMode = null
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning false signals that the menu was not changed.
        return false
    }

    private fun shareSelectedVideos() {
        val selectedVideos =  videosAdapter.selectedItems
        if (selectedVideos.size() != 0) {

            // A single selection is shared as one Uri. Larger selections are collected into a list
            // of Uris on the default dispatcher and shared from the main dispatcher.
            if (selectedVideos.size() == 1) {
                ScreenUtils.shareImage(requireContext(), Uri.parse(selectedVideos.valueAt(0).videoLink), "video/mp4")
                finishActionMode()
            } else {
                launch(AppDispatchers.mainDispatcher) {
                    val listUri = ArrayList<Uri>()
                    withContext(AppDispatchers.defaultDispatcher) {
                        // Only the parsing runs on the background context; listUri is read after
                        // withContext returns, so the share sees the complete list.
                        selectedVideos.valueIterator().forEach {
                            listUri.add(Uri.parse(it.videoLink))
                        }
                    }

                    ScreenUtils.shareImages(requireContext(), listUri, "video/mp4")

                    finishActionMode()
                }
            }
        }
    }

    private fun showDeleteConfirmation() {
        val alert = AlertDialog.Builder(requireActivity())
        // The count is joined directly to the message string with no separator, so 2 selected
        // videos give "2" followed by the resource text.
        alert.setMessage("${videosAdapter.selectedItems.size()}${getString(R.string.delete_videos_message)}")
                .setNegativeButton(R.string.no) { dialog, _ ->
                    finishActionMode()
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    deleteSelectedVideos()
                    dialog.dismiss()
                }
                .show()
    }

    private fun deleteSelectedVideos() {
        val selectedItems =  videosAdapter.selectedItems
        if (selectedItems.size() > 0) {
            deleteVideos(selectedItems)
        }
    }

    private fun deleteVideos(videos: SparseArray<VideoLink>) {
        try {
            job = launch(AppDispatchers.mainDispatcher) {
                // The dialog's maximum is the number of selected videos, and publishProgress
                // advances it.
                progressDialog = showProgressDialog(R.string.delete_video, videos.size())

                withContext(AppDispatchers.defaultDispatcher) {
                    // Walks the SparseArray from its last index to 0; with 3 videos it visits
                    // indices 2, 1 and 0.
                    for (i in videos.size() - 1 downTo 0) {
                        val video = videos.valueAt(i)
                        val deletedVideo = ScreenUtils.deleteVideo(requireContext(), video.videoLink, video.videoLinkSdCard)
                        if (deletedVideo) {
                            // Progress is posted back to the main dispatcher and advances only
                            // when the deletion reports success.
                            launch(AppDispatchers.mainDispatcher) {
                                publishProgress()
                            }
                        }
                        // Each video adds a 500 ms pause, so deleting 3 videos takes at least 1.5
                        // seconds before the dialog closes.
                        delay(500, TimeUnit.MILLISECONDS)
                    }
                }

                // This runs on the main dispatcher after the background loop returns, closing the
                // dialog once every video has been attempted.
                cancelProgress()
            }
        } catch (ex: Exception) {
            cancelProgress()
            job?.cancel()
        }
    }

    companion object {

        /**
         * hasAllPermissions requires every one of these four permissions, and
         * requestStoragePermissions asks for all of them together.
         */
        private val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

}
