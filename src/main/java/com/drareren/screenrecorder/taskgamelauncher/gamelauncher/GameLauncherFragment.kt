/*
 * Shows the stored game shortcuts in a three-column grid and lets the user either add apps or
 * delete selected ones through a single floating button. The view model fetches a LiveData of
 * shortcuts off the main thread. A main-thread coroutine awaits that LiveData and observes it,
 * pushing each new list into the adapter. Selection callbacks from the adapter flip deleteMode,
 * which changes both the button icon and what a click on it does.
 */
package com.drareren.screenrecorder.taskgamelauncher.gamelauncher

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.customview.GridSpacingItemDecoration
import com.drareren.screenrecorder.customview.SmoothLinearLayoutManager
import com.drareren.screenrecorder.taskgamelauncher.AllAppsActivity
import com.drareren.screenrecorder.util.AppDispatchers
import kotlinx.android.synthetic.main.fragment_game_launcher.*
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch

class GameLauncherFragment : Fragment(), ShortcutAdapter.FabListener {

    private lateinit var gameLauncherViewModel: GameLauncherViewModel
    private lateinit var gameShortcutAdapter: ShortcutAdapter
    private lateinit var manager: SmoothLinearLayoutManager
    /**
     * Set only by onSelectionChanged: true while at least one name is selected, so a button click
     * asks to delete instead of opening the app list.
     */
    private var deleteMode: Boolean = false
    /**
     * Coroutines started by this fragment, all cancelled in onDestroyView.
     */
    private var pendingJobs: List<Job> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_game_launcher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so while the fragment lives the same view model comes back when
        // the view is recreated.
        gameLauncherViewModel = ViewModelProviders.of(this).get(GameLauncherViewModel::class.java)

        fab.setOnClickListener {

            // Add mode: selection state is cleared first, so the grid is not left in selection
            // mode when the user comes back from the app list.
            if (!deleteMode) {
                gameShortcutAdapter.apply {
                    selectedNames.clear()
                    allSelected = false
                    selectionMode = false
                    notifyDataSetChanged()
                }
                startActivity(Intent(requireActivity(), AllAppsActivity::class.java))

            } else {

                // Delete mode: nothing is removed unless the user confirms, and the negative
                // button only dismisses the dialog.
                AlertDialog.Builder(activity, R.style.MyAlertDialogAppCompatStyle)
                    .setTitle(R.string.delete_app)
                    .setMessage(R.string.delete_app_message)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        gameShortcutAdapter.deleteSelected()
                    }.show()
            }

        }

        // The adapter and list must exist before observing starts, because the observer writes
        // into both.
        setupRecyclerView()

        observeGameShortcuts()
    }

    private fun setupRecyclerView() {
        manager = SmoothLinearLayoutManager(requireContext(), 3)
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // A footer takes every column so it sits alone on its own row; with 3 columns the
                // footer gets span 3 and each other cell gets span 1.
                return if (gameShortcutAdapter.isFooterPosition(position)) manager.spanCount else 1
            }
        }
        gameShortcutAdapter = ShortcutAdapter(requireActivity(), this, pendingJobs)
        recyclerView.apply {
            layoutManager = manager
            setHasFixedSize(true)
            addItemDecoration(
                GridSpacingItemDecoration(
                    3, resources
                        .getDimensionPixelSize(R.dimen.dimen_4dp), false
                )
            )
            adapter = gameShortcutAdapter
        }
    }

    /**
     * Adapter callback: with two selected names the button shows the delete icon and its next
     * click asks for deletion; with zero it returns to the add icon and add behaviour.
     */
    override fun onSelectionChanged() {
        if (gameShortcutAdapter.selectedNames.size > 0) {
            deleteMode = true
            fab.setImageResource(R.drawable.ic_delete_white_24dp)
        } else {
            deleteMode = false
            fab.setImageResource(R.drawable.ic_add_white_24dp)
        }
    }

    private fun observeGameShortcuts() {
        // Runs on the main dispatcher so the observer can touch views; await suspends without
        // blocking while the view model fetches the LiveData.
        pendingJobs += launch(AppDispatchers.mainDispatcher) {
            val list = gameLauncherViewModel.loadGameShortcuts().await()
            // Observed with the fragment as lifecycle owner; each new list replaces the adapter
            // items and scrolls back to the top.
            list.observe(this@GameLauncherFragment, Observer {
                gameShortcutAdapter.updateItems(it)
                recyclerView.scrollToPosition(0)
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.game_launcher_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Only the check-all item is handled here, and every item, this one included, still goes
        // on to the default handling.
        if (item != null && item.itemId == R.id.action_check_all) {
            gameShortcutAdapter.toggleSelectAll()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        // Cancelling here stops a load that is still awaiting from registering an observer once
        // the view, and the recyclerView it uses, is gone.
        pendingJobs.forEach {
            it.cancel()
        }
        super.onDestroyView()
    }
}
