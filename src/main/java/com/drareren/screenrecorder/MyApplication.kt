/*
 * Sets up process-wide state once, when the application starts. It stores itself for getInstance,
 * starts Crashlytics through Fabric, plants the Timber tree and hands GlideConfig's options to
 * Glide. It then makes the stored night mode the AppCompat default and picks the saved language.
 * The language code from shared preferences becomes a Locale held by LocaleHelper, which
 * BaseActivity reads later. Before Android 7 the application's own configuration is also updated
 * here.
 */
package com.drareren.screenrecorder

import android.app.Application
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatDelegate
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.crashlytics.android.Crashlytics
import com.drareren.locale.LocaleHelper
import com.drareren.screenrecorder.logging.LoggingSetup
import com.drareren.screenrecorder.util.ScreenUtils
import com.drareren.screenrecorder.util.SettingsStore
import io.fabric.sdk.android.Fabric
import java.util.Locale

open class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so getInstance works for everything started below; because the property
        // is lateinit, calling getInstance before onCreate throws.
        myApplication = this

        // Crashlytics starts before the Timber tree is planted, since CrashlyticsTree sends error
        // logs to Crashlytics.
        Fabric.with(this, Crashlytics())

        LoggingSetup.plantTree()

        // No GlideApp is generated, so GlideConfig's options are handed to Glide here
        Glide.init(this, GlideBuilder().apply { GlideConfig().applyOptions(this@MyApplication, this) })

        // The stored key goes through toNightMode (for example 2 gives MODE_NIGHT_YES), and the
        // result becomes the default for every AppCompat activity.
        applyNightMode(toNightMode(SettingsStore.getInstance(this).nightMode))

        //Init locale
        initLocale()
    }

    private fun initLocale() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Falls back to "en" when no LANG key has been saved.
        val currentLocale = sharedPref.getString("LANG", "en")

        // Codes with an -r part carry a region, so "pt-rBR" becomes Locale("pt", "BR"); any code
        // not listed, such as "ja", falls back to English.
        val locale = when (currentLocale) {
            "en" -> Locale("en")
            "pt-rBR" -> Locale("pt", "BR")
            "pt-rPT" -> Locale("pt", "PT")
            "fr" -> Locale("fr")
            "es" -> Locale("es")
            "no" -> Locale("no")
            "nl" -> Locale("nl")
            "de" -> Locale("de")
            "el" -> Locale("el")
            "hr" -> Locale("hr")
            "zh" -> Locale("zh")
            "cs-rCZ" -> Locale("cs", "CZ")
            "ko" -> Locale("ko")
            "zh-rTW" -> Locale("zh", "TW")
            "tr" -> Locale("tr")
            "ro" -> Locale("ro")
            "ru" -> Locale("ru")
            "ug" -> Locale("ug")
            "pl" -> Locale("pl")
            "ar" -> Locale("ar")
            "hu" -> Locale("hu")
            "in" -> Locale("in")
            "bn" -> Locale("bn")
            "fa" -> Locale("fa")
            "sv" -> Locale("sv")
            "it" -> Locale("it")
            "ku" -> Locale("ku")
            "hi-rIN" -> Locale("hi", "IN")
            "uk" -> Locale("uk")
            else -> Locale("en")

        }
        // LocaleHelper keeps this locale; BaseActivity reads it back through getLocale or
        // applyLocale.
        LocaleHelper.setLocale(locale)

        // Before Android 7 the configuration is updated here. From Android 7 on, BaseActivity wraps
        // each activity context with the locale instead.
        if (!ScreenUtils.isNougatOrLater) {
            val config = baseContext.resources.configuration
            LocaleHelper.updateConfig(this, config)
        }
    }

    private fun applyNightMode(nightMode: Int) {
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    // Maps the stored setting to an AppCompat night mode; 3 means follow system
    private fun toNightMode(key: Int) = when (key) {
        0 -> AppCompatDelegate.MODE_NIGHT_AUTO
        1 -> AppCompatDelegate.MODE_NIGHT_NO
        2 -> AppCompatDelegate.MODE_NIGHT_YES
        3 -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        else -> AppCompatDelegate.MODE_NIGHT_AUTO
    }

    companion object {

        lateinit var myApplication: MyApplication
            private set

        fun getInstance() = myApplication
    }
}
