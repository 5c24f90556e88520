/*
 * Builds a context whose resources use a chosen locale. It copies the current configuration, sets
 * the locale on the copy and wraps the resulting configuration context, leaving the original
 * untouched.
 */
package com.drareren.locale

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

class LocaleContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {

        fun wrap(context: Context, locale: Locale): ContextWrapper {
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            return LocaleContextWrapper(context.createConfigurationContext(config))
        }
    }
}
