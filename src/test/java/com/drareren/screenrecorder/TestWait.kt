/*
 * Polling helper the tests use to wait for background work while moving the paused main looper
 * forward.
 */
package com.drareren.screenrecorder

import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Waits for work the app runs on its background dispatcher: polls [done], letting the paused main
 * looper run [stepMs] of its time between polls, and fails after [timeoutMs] of real time.
 */
fun waitFor(stepMs: Long, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // Checked only when done() is false, so a condition that already holds never waits. With
        // the default 10000 ms and 10 ms sleeps there are at most about a thousand polls.
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
        // With stepMs 0 only tasks that are already due run, and the looper's clock does not move.
        ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
    }
}
