/*
 * One object through which the app logs; each method forwards to the Timber level of the same
 * meaning, passing args as format arguments.
 */
package logging.util

import timber.log.Timber

object Logger {

    fun error(message: String?, vararg args: Any?) {
        Timber.e(message, *args)
    }

    fun error(t: Throwable, message: String) {
        Timber.e(t, message)
    }

    fun info(message: String) {
        Timber.i(message)
    }

    fun log(message: String, vararg args: Any?) {
        Timber.d(message, *args)
    }
}
