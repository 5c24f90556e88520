/*
 * A sensor listener that scales each accelerometer reading to units of g and takes the vector
 * length. Readings above 2.7 g are treated as shakes, and the running count is reported to the
 * listener.
 */
package com.drareren.screenrecorder.service

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Counts shakes of the accelerometer. Shakes closer than SHAKE_SLOP_TIME_MS count once, and the
 * count starts again after SHAKE_COUNT_RESET_TIME_MS without one.
 */
class ShakeDetector : SensorEventListener {

    interface OnShakeListener {
        fun onShake(count: Int)
    }

    private var listener: OnShakeListener? = null
    private var shakeTimestamp = 0L
    /**
     * Starts at zero, and the reset check also passes on the first shake, so the first report is
     * 1.
     */
    private var shakeCount = 0

    fun setListener(listener: OnShakeListener) {
        this.listener = listener
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent) {
        val gX = event.values[0] / SensorManager.GRAVITY_EARTH
        val gY = event.values[1] / SensorManager.GRAVITY_EARTH
        val gZ = event.values[2] / SensorManager.GRAVITY_EARTH

        // Close to 1 when the device lies still
        val gForce = Math.sqrt((gX * gX + gY * gY + gZ * gZ).toDouble())

        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            val now = System.currentTimeMillis()
            // Example: a shake at 1000 ms counts. A reading at 1300 ms is dropped. One at 1600 ms
            // counts as the second. One at 5000 ms is more than 3000 ms after 1600, so the count
            // resets to 1.
            if (shakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                return
            }
            if (shakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                shakeCount = 0
            }
            shakeTimestamp = now
            shakeCount++

            listener?.onShake(shakeCount)
        }
    }

    companion object {
        private const val SHAKE_THRESHOLD_GRAVITY = 2.7
        private const val SHAKE_SLOP_TIME_MS = 500
        private const val SHAKE_COUNT_RESET_TIME_MS = 3000
    }
}
