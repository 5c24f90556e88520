/*
 * Keeps one process-wide locale and applies it in one of two ways. It can be set as an override
 * configuration on a theme wrapper before that wrapper's resources exist, or written into the
 * resources of an existing context in place.
 */
package com.drareren.locale

import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import java.util.Locale

/**
 * Holds the app locale chosen in Settings and pushes it into resources where the context is not
 * wrapped with LocaleContextWrapper.
 */
object LocaleHelper {

    private var currentLocale: Locale = Locale.getDefault()

    /**
     * Also sets the JVM default, so Locale.getDefault() and any default-locale formatting follow
     * the choice.
     */
    fun setLocale(locale: Locale) {
        currentLocale = locale
        Locale.setDefault(locale)
    }

    fun getLocale(): Locale = currentLocale

    // Called from the activity constructor, before its resources exist
    fun applyLocale(wrapper: ContextThemeWrapper) {
        val config = Configuration()
        config.setLocale(currentLocale)
        wrapper.applyOverrideConfiguration(config)
    }

    fun updateConfig(context: Context, configuration: Configuration) {
        val config = Configuration(configuration)
        config.setLocale(currentLocale)
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }
}
