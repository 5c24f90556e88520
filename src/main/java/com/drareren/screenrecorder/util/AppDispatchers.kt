package com.drareren.screenrecorder.util

import kotlin.coroutines.experimental.AbstractCoroutineContextElement
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CoroutineExceptionHandler
import kotlinx.coroutines.experimental.android.c
import kotlinx.coroutines.experimental.u

object AppDispatchers {

    @JvmStatic
    val mainDispatcher: CoroutineContext = c.a()

    @JvmStatic
    val defaultDispatcher: CoroutineContext = u.b

    @JvmStatic
    val exceptionHandler: CoroutineExceptionHandler = ExceptionLogger()

    // Prints exceptions that escape coroutines instead of crashing
    private class ExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        // Only prints the stack trace; the failure is neither rethrown nor reported elsewhere.
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

}
