/*
 * Base activity that gives the screens built on it the app locale and shared action bar behaviour.
 * The locale comes from LocaleHelper. Before Android 7 it is applied in the initializer, and from
 * Android 7 on the base context is wrapped in attachBaseContext, so one path runs per version.
 * Subclasses also get helpers to switch night mode, show the up button and map stored night-mode
 * keys.
 */
package com.drareren.screenrecorder.activity

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDelegate
import android.view.Menu
import android.view.MenuItem
import com.drareren.locale.LocaleContextWrapper
import com.drareren.locale.LocaleHelper
import com.drareren.screenrecorder.util.ScreenUtils

/**
 * The annotation silences lint's warning that this activity class is not declared in the manifest.
 */
@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    /**
     * Runs at construction, before attachBaseContext, and only before Android 7.
     */
    init {
        if (!ScreenUtils.isNougatOrLater)
            LocaleHelper.applyLocale(this)
    }

    /**
     * From Android 7 on, every activity context is wrapped with the locale that LocaleHelper
     * holds.
     */
    override fun attachBaseContext(newBase: Context) {
        if (ScreenUtils.isNougatOrLater) {
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, LocaleHelper.getLocale()))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * Changes the night mode for this activity's delegate only, then recreates the activity so its
     * views are rebuilt with the new mode; MainActivity.onNewIntent uses this.
     */
    protected fun setNightMode(nightMode: Int) {
        delegate.setLocalNightMode(nightMode)
        recreate()
    }

    /**
     * Does nothing when there is no support action bar; otherwise it shows the up arrow and
     * removes the bar's shadow by setting its elevation to zero.
     */
    protected fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.elevation = 0f
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Runs each time the options menu is created, so subclasses get the action bar set up
        // without calling setupActionBar.
        setupActionBar()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the activity, and the item is still passed to super, whose result
        // is returned.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    // Maps the stored setting to an AppCompat night mode; 3 means follow system
    protected fun toNightMode(key: Int) = when (key) {
        0 -> AppCompatDelegate.MODE_NIGHT_AUTO
        1 -> AppCompatDelegate.MODE_NIGHT_NO
        2 -> AppCompatDelegate.MODE_NIGHT_YES
        3 -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        else -> AppCompatDelegate.MODE_NIGHT_AUTO
    }
}
