/*
 * Shared coroutine contexts: the Android UI dispatcher for main-thread work, CommonPool for
 * background work, and one handler for uncaught coroutine exceptions. They are plain
 * CoroutineContext values, so they can be combined, for example defaultDispatcher +
 * exceptionHandler.
 */
package com.drareren.screenrecorder.util

import kotlin.coroutines.experimental.AbstractCoroutineContextElement
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CoroutineExceptionHandler
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.CommonPool

object AppDispatchers {

    @JvmStatic
    val mainDispatcher: CoroutineContext = UI

    @JvmStatic
    val defaultDispatcher: CoroutineContext = CommonPool

    @JvmStatic
    val exceptionHandler: CoroutineExceptionHandler = ExceptionLogger()

    // Prints exceptions that escape coroutines instead of crashing
    private class ExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        // The context argument is ignored.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

}
