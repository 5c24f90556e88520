/*
 * Hosts the navigation drawer and one frame whose fragment changes with the chosen drawer item.
 * onCreate reads the open-settings extra, wires the toolbar toggle and drawer width, empties the
 * back stack and shows AllVideosFragment, then checks either the first item or the settings item.
 * A tap goes through onNavigationItemSelected, which stores the item id and a new fragment in
 * fields. switchFragment then closes the drawer and commits the change in a coroutine kept in
 * coroutineJob. Back presses and a back-stack listener return the screen to the first item, and a
 * local broadcast can finish the activity.
 */
package com.drareren.screenrecorder.activity

import timber.log.Timber
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import com.hardware.screenrecorder.R
import com.drareren.screenrecorder.taskallscreenshot.ScreenshotsFragment
import com.drareren.screenrecorder.taskallvideo.AllVideosFragment
import com.drareren.screenrecorder.taskgamelauncher.gamelauncher.GameLauncherFragment
import com.drareren.screenrecorder.tasksettings.SettingsFragment
import com.drareren.screenrecorder.tasksettings.SupportFragment
import com.drareren.screenrecorder.tasktrimvideo.TrimVideoActivity
import com.drareren.screenrecorder.util.AppInfo
import com.drareren.screenrecorder.util.ScreenSizeHelper
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.util.AppDispatchers.defaultDispatcher
import com.drareren.screenrecorder.util.AppDispatchers.exceptionHandler
import com.drareren.screenrecorder.util.AppDispatchers.mainDispatcher
import kotlinx.android.synthetic.main.activity_main.*
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Fragment built for the last tapped item; it stays null for items that open something else,
     * such as trim video or share app, which switchFragment then handles by id.
     */
    private var currentFragment: Fragment? = null
    /**
     * Id of the last tapped menu item; switchFragment uses it to choose the delay, the back-stack
     * handling and the non-fragment actions.
     */
    private var selectedItemId = 0

    /**
     * Set from the intent extra in readIntentExtras; when true, onCreate selects the settings item
     * instead of the first item.
     */
    private var openSettings = false

    /**
     * Latest switchFragment coroutine, cancelled in onDestroy; only the newest job is kept.
     */
    private var coroutineJob: Job? = null

    private val fragmentManager = supportFragmentManager
    private val finishReceiver = FinishReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must run before the branch below that reads openSettings.
        readIntentExtras()

        setSupportActionBar(toolbar)
        val toggle = android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()

        if (navView != null) {
            navView.setNavigationItemSelectedListener(this)
            // A result of 0 leaves the drawer width from the layout untouched; any other value is
            // written into the drawer's existing layout params as its width.
            val maxDrawerWidth = ScreenSizeHelper.getMaxSize(this)
            if (maxDrawerWidth != 0) {
                val params = navView.layoutParams
                params.width = maxDrawerWidth
            }
        }

        // Whenever this fires with fragmentManager.backStackEntryCount at zero, the first menu item and its title
        // are restored.
        fragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                if (fragmentManager.backStackEntryCount == 0) {
                    val navigationView = navView
                    if (navigationView != null) {
                        checkHomeItem(navigationView)
                    }
                }
            }
        })

        // AllVideosFragment is always placed first, after a recreate once the restored back stack is cleared.
        // Choosing another item replaces it afterwards.
        clearBackStack()
        // On a fresh start clearBackStack finds zero entries and does nothing. This replace is not
        // added to the back stack, so it is the base that every pop returns to.
        fragmentManager.beginTransaction().replace(R.id.frame, AllVideosFragment()).commit()

        // With the extra false or absent, the first item is checked and titled; otherwise
        // selectSettingsItem also runs the normal switch for that item, including the drawer
        // delay.
        if (!openSettings) {
            val navigationView = navView
            if (navigationView != null) {
                checkHomeItem(navigationView)
            }
        } else {
            val navigationView = navView
            if (navigationView != null) {
                selectSettingsItem(navigationView)
            }
        }
    }

    /**
     * Only this boolean extra is read; with no intent extras, openSettings stays false.
     */
    private fun readIntentExtras() {
        val intent = intent
        intent?.let {
            if (intent.extras != null) {
                openSettings = intent.getBooleanExtra("EXTRA_KEY_OPEN_SETTINGS", false)
            }
        }
    }

    /**
     * Titles the action bar with menu item 0 and checks it; called at startup and whenever the
     * back stack empties.
     */
    private fun checkHomeItem(navigationView: NavigationView) {
        val firstItem = navigationView.menu.getItem(0)
        val actionBar = supportActionBar
        actionBar?.title = firstItem.title
        firstItem.isChecked = true
    }

    private fun selectSettingsItem(navigationView: NavigationView) {
        // Position 3 depends on the menu order. Going through onNavigationItemSelected() switches the fragment as a tap
        // would.
        val settingsItem = navigationView.menu.getItem(3)
        val actionBar = supportActionBar
        actionBar?.title = settingsItem.title
        settingsItem.isChecked = true
        onNavigationItemSelected(settingsItem)
    }

    /**
     * Locked closed, the drawer cannot be opened by a swipe; unlocked restores normal drawer
     * behaviour.
     */
    fun setDrawerLocked(shouldLock: Boolean) {
        if (shouldLock) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Returning false shows no options menu and skips BaseActivity's version, so setupActionBar is
     * not called from here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return false
    }

    /**
     * Returning false without calling super bypasses BaseActivity, so the home button never
     * finishes this activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setNightMode recreates the activity, so onCreate runs again and the frame goes back to
        // AllVideosFragment.
        setNightMode(toNightMode(SettingsStore.getInstance(this).nightMode))
        navView.setCheckedItem(R.id.nav_videos)
    }

    /**
     * Order matters. An open drawer closes first. Next, while fragmentManager.backStackEntryCount is above zero,
     * clearBackStack runs. Only after that does the default back apply.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
        } else if (fragmentManager.backStackEntryCount > 0) {
            // All entries are popped rather than one, so Back from any pushed fragment lands on
            // AllVideosFragment.
            clearBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val actionBar = supportActionBar

        // Reset first, so an id outside the five fragment items leaves it null and the title
        // unchanged.
        currentFragment = null

        selectedItemId = item.itemId
        when (item.itemId) {
            R.id.nav_videos -> currentFragment = AllVideosFragment()
            R.id.nav_screenshot -> currentFragment = ScreenshotsFragment()
            R.id.nav_game_launcher -> currentFragment = GameLauncherFragment()
            R.id.nav_settings -> currentFragment = SettingsFragment()
            R.id.nav_about -> currentFragment = SupportFragment()
        }
        if (currentFragment != null) actionBar?.title = item.title

        switchFragment()
        return true
    }

    private fun switchFragment() {
        // Read here on the main thread, so a later tap does not change what this switch commits.
        val currentFragment = currentFragment
        val selectedItemId = selectedItemId
        try {
            // launch returns at once, so the try/catch only sees failures in starting the
            // coroutine; errors inside it go to the exceptionHandler in its context.
            coroutineJob = launch(mainDispatcher + exceptionHandler) {

                closeDrawer()

                //No delay for trim video and share app
                if (selectedItemId != R.id.nav_trim_video && selectedItemId != R.id.nav_share_app) {
                    // Every other id, with or without a fragment, waits 300 ms after closeDrawer
                    // before the work below starts.
                    delay(300, TimeUnit.MILLISECONDS)
                }

                // The transaction or action runs in an async block on defaultDispatcher; await
                // suspends the launched coroutine until that block completes and rethrows any
                // exception it threw.
                val fragTransaction = async<Unit>(defaultDispatcher) {
                        // A non-null fragment means one of the five fragment items; null means an
                        // action item, handled in the else branch.
                        if (currentFragment != null) {
                            val fragmentTransaction = fragmentManager.beginTransaction()

                            // Choosing videos runs clearBackStack when backStackEntryCount is above zero instead
                            // of adding an entry. The other fragment items are added with a null
                            // name.
                            if (selectedItemId == R.id.nav_videos) {
                                if (fragmentManager.backStackEntryCount > 0) {
                                    clearBackStack()
                                }
                            } else if (selectedItemId != R.id.nav_trim_video && selectedItemId != R.id.nav_share_app) {
                                fragmentTransaction.addToBackStack(null) //Add to back stack
                            }

                            // replace swaps out whatever sits in R.id.frame; for nav_videos this
                            // commit is not put on the back stack.
                            fragmentTransaction
                                    .replace(R.id.frame, currentFragment)
                                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                                    .commit()
                        } else {
                            // Ids other than these two do nothing beyond closing the drawer.
                            when (selectedItemId) {
                                R.id.nav_trim_video -> startActivity(Intent(this@MainActivity, TrimVideoActivity::class.java))

                                R.id.nav_share_app -> {
                                    val appInfo = AppInfo(this@MainActivity)
                                    appInfo.shareApp(packageName)
                                }
                            }
                        }
                    }

                    fragTransaction.await()
            }
        } catch (e: Exception) {
            Timber.e("Error change menu item -> ${e.message}")
        }
    }

    private fun closeDrawer() {
        drawerLayout?.closeDrawer(Gravity.START)
    }

    /**
     * popBackStack only queues a pop, so the loop queues one pop per entry counted now. For
     * example, with 2 entries two pops are queued; the stack empties when they run, which fires
     * the listener that checks the first item again.
     */
    private fun clearBackStack() {
        val fm = supportFragmentManager
        val tagCount = fm.backStackEntryCount

        for (i in 0 until tagCount) {
            fm.popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        // Listens for the finish action through LocalBroadcastManager, so only broadcasts sent
        // inside this app's process reach it; it stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, IntentFilter("com.drareren.screenrecorder.FINSH_ACTIVITY"))
    }

    override fun onDestroy() {
        // Cancels a pending switchFragment coroutine, including its delay, before the receiver is
        // removed and teardown continues.
        coroutineJob?.cancel()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver)
        super.onDestroy()
    }

    /**
     * Inner class, so onReceive can call the activity's finish when the action matches.
     */
    private inner class FinishReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.drareren.screenrecorder.FINSH_ACTIVITY" == intent.action) {
                finish()
            }
        }
    }
}
