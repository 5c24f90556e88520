/*
 * Keeps the screen recorder's user settings in one private SharedPreferences file and exposes each
 * setting as a typed read-write property. Each getter reads its key from the shared preferences
 * object. If the key has never been written, the getter falls back to a hard-coded default. Each
 * setter opens an editor, stages that one key and queues it with apply(). getInstance hands out
 * one process-wide object built from the first Context it receives. The key strings in the
 * companion object link each property to its stored entry, so they must stay unique and unchanged.
 */
package com.drareren.screenrecorder.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import java.io.File

/**
 * The constructor is private, so getInstance is the only way to obtain a store; the Context is
 * used once to open the preferences and is not kept as a field.
 */
class SettingsStore private constructor(context: Context) {

    /**
     * Opened with MODE_PRIVATE under the name "screen_recorder", so any other code in the app that
     * opens this name reaches the same entries these properties read and write.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("screen_recorder", Context.MODE_PRIVATE)

    /**
     * String settings call getString with a non-null default, so with nothing stored the getter
     * returns "1280x720"; the !! only matters if the stored entry reads back as null, and the
     * setter accepts only non-null strings.
     */
    var videoSize: String
        get() = preferences.getString(VIDEO_SIZE, "1280x720")!!
        set(value) {
            // Every setter follows the same steps: edit() starts a fresh editor, the put call
            // stages one key, and apply() updates the in-memory values at once and writes the file
            // in the background, so a getter called right after the setter already sees the new
            // value even if the disk write has not finished.
            val editor = preferences.edit()
            editor.putString(VIDEO_SIZE, value)
            editor.apply()
        }

    /**
     * Int settings are read with getInt, which throws ClassCastException if the entry under that
     * key was saved as another type, so a property must keep the type its key was first written
     * with.
     */
    var countDownTime: Int
        get() = preferences.getInt(COUNT_DOWN_TIME, 3)
        set(value) {
            // Each setter builds its own editor, so changing several settings in a row produces
            // separate apply() calls rather than one atomic edit.
            val editor = preferences.edit()
            editor.putInt(COUNT_DOWN_TIME, value)
            editor.apply()
        }

    /**
     * The stored number comes back exactly as saved; nothing in this class checks that it lies in
     * a range the reader expects.
     */
    var videoOrientation: Int
        get() = preferences.getInt(VIDEO_ORIENTATION, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(VIDEO_ORIENTATION, value)
            editor.apply()
        }

    var videoBitRate: Int
        get() = preferences.getInt(VIDEO_BIT_RATE, 8)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(VIDEO_BIT_RATE, value)
            editor.apply()
        }

    var videoEncoder: Int
        get() = preferences.getInt(VIDEO_ENCODER, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(VIDEO_ENCODER, value)
            editor.apply()
        }

    var videoFrameRate: Int
        get() = preferences.getInt(VIDEO_FRAME_RATE, 30)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(VIDEO_FRAME_RATE, value)
            editor.apply()
        }

    /**
     * Falls back to defaultDirectory, which is computed once; a saved path is returned unchanged,
     * and the getter does not check whether that directory exists.
     */
    var videoDirectory: String
        get() = preferences.getString(VIDEO_DIRECTORY, defaultDirectory)!!
        set(value) {
            val editor = preferences.edit()
            editor.putString(VIDEO_DIRECTORY, value)
            editor.apply()
        }

    /**
     * Of the Boolean settings, recordSound, stopWhenScreenOff and stopRecordingByNotification read
     * true until written, and every other Boolean flag here reads false.
     */
    var recordSound: Boolean
        get() = preferences.getBoolean(RECORD_SOUND, true)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(RECORD_SOUND, value)
            editor.apply()
        }

    var qualitySound: Int
        get() = preferences.getInt(QUALITY_SOUND, 128)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(QUALITY_SOUND, value)
            editor.apply()
        }

    var showTouch: Boolean
        get() = preferences.getBoolean(SHOW_TOUCH, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(SHOW_TOUCH, value)
            editor.apply()
        }

    var stopWhenScreenOff: Boolean
        get() = preferences.getBoolean(STOP_WHEN_SCREEN_OFF, true)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(STOP_WHEN_SCREEN_OFF, value)
            editor.apply()
        }

    var stopRecordingByNotification: Boolean
        get() = preferences.getBoolean(STOP_RECORDING_BY_NOTIFICATION, true)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(STOP_RECORDING_BY_NOTIFICATION, value)
            editor.apply()
        }

    var stopByShake: Boolean
        get() = preferences.getBoolean(STOP_BY_SHAKE, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(STOP_BY_SHAKE, value)
            editor.apply()
        }

    var showText: Boolean
        get() = preferences.getBoolean(SHOW_TEXT, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(SHOW_TEXT, value)
            editor.apply()
        }

    var textContent: String
        get() = preferences.getString(TEXT_CONTENT, "ScreenRecorder")!!
        set(value) {
            val editor = preferences.edit()
            editor.putString(TEXT_CONTENT, value)
            editor.apply()
        }

    var textSize: Int
        get() = preferences.getInt(TEXT_SIZE, 20)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(TEXT_SIZE, value)
            editor.apply()
        }

    /**
     * Kotlin types 0xff000000 as a Long because it exceeds Int.MAX_VALUE, so toInt() keeps the low
     * 32 bits: 4278190080 becomes -16777216, and values with the top bit set are stored as
     * negative Ints.
     */
    var textColor: Int
        get() = preferences.getInt(TEXT_COLOR, 0xff000000.toInt())
        set(value) {
            val editor = preferences.edit()
            editor.putInt(TEXT_COLOR, value)
            editor.apply()
        }

    /**
     * Same conversion: 0xffff0000 is 4294901760 as a Long and -65536 after toInt().
     */
    var textBackgroundColor: Int
        get() = preferences.getInt(TEXT_BACKGROUND_COLOR, 0xffff0000.toInt())
        set(value) {
            val editor = preferences.edit()
            editor.putInt(TEXT_BACKGROUND_COLOR, value)
            editor.apply()
        }

    /**
     * X and Y are separate keys saved by separate apply() calls, so a reader on another thread
     * that runs between the two setters can see the new X with the old Y.
     */
    var lastXPositionOfBanner: Int
        get() = preferences.getInt(LAST_X_POSITION_OF_BANNER, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LAST_X_POSITION_OF_BANNER, value)
            editor.apply()
        }

    var lastYPositionOfBanner: Int
        get() = preferences.getInt(LAST_Y_POSITION_OF_BANNER, 300)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LAST_Y_POSITION_OF_BANNER, value)
            editor.apply()
        }

    /**
     * Until written, both camera coordinates read -1, as do the magic button coordinates, while
     * the banner reads (0, 300) and the logo reads (0, 0).
     */
    var lastXPositionOfCamera: Int
        get() = preferences.getInt(LAST_X_POSITION_OF_CAMERA, -1)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LAST_X_POSITION_OF_CAMERA, value)
            editor.apply()
        }

    var lastYPositionOfCamera: Int
        get() = preferences.getInt(LAST_Y_POSITION_OF_CAMERA, -1)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LAST_Y_POSITION_OF_CAMERA, value)
            editor.apply()
        }

    var lastXPositionOfLogo: Int
        get() = preferences.getInt(LAST_X_POSITION_OF_LOGO, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LAST_X_POSITION_OF_LOGO, value)
            editor.apply()
        }

    var lastYPositionOfLogo: Int
        get() = preferences.getInt(LAST_Y_POSITION_OF_LOGO, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LAST_Y_POSITION_OF_LOGO, value)
            editor.apply()
        }

    var lastXPositionOfMagicButton: Int
        get() = preferences.getInt(LAST_X_POSITION_OF_MAGIC_BUTTON, -1)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LAST_X_POSITION_OF_MAGIC_BUTTON, value)
            editor.apply()
        }

    var lastYPositionOfMagicButton: Int
        get() = preferences.getInt(LAST_Y_POSITION_OF_MAGIC_BUTTON, -1)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LAST_Y_POSITION_OF_MAGIC_BUTTON, value)
            editor.apply()
        }

    var fileNameFormat: String
        get() = preferences.getString(FILE_NAME_FORMAT, "yyyy_MM_dd_HH_mm_ss")!!
        set(value) {
            val editor = preferences.edit()
            editor.putString(FILE_NAME_FORMAT, value)
            editor.apply()
        }

    var logoImageSize: Int
        get() = preferences.getInt(LOGO_IMAGE_SIZE, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LOGO_IMAGE_SIZE, value)
            editor.apply()
        }

    /**
     * Opacity defaults are 100 for the logo and camera and 80 for the magic button; stored values
     * are returned without clamping.
     */
    var logoOpacity: Int
        get() = preferences.getInt(LOGO_OPACITY, 100)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LOGO_OPACITY, value)
            editor.apply()
        }

    var showLogo: Boolean
        get() = preferences.getBoolean(SHOW_LOGO, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(SHOW_LOGO, value)
            editor.apply()
        }

    /**
     * 0xffff0031 is 4294901809 as a Long, and toInt() turns it into -65487 by subtracting 2^32.
     */
    var paintColor: Int
        get() = preferences.getInt(PAINT_COLOR, 0xffff0031.toInt())
        set(value) {
            val editor = preferences.edit()
            editor.putInt(PAINT_COLOR, value)
            editor.apply()
        }

    var recordingEngine: Int
        get() = preferences.getInt(RECORDING_ENGINE, 1)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(RECORDING_ENGINE, value)
            editor.apply()
        }

    var enableMagicButton: Boolean
        get() = preferences.getBoolean(ENABLE_MAGIC_BUTTON, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(ENABLE_MAGIC_BUTTON, value)
            editor.apply()
        }

    var simpleEnableMagicButton: Boolean
        get() = preferences.getBoolean(SIMPLE_ENABLE_MAGIC_BUTTON, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(SIMPLE_ENABLE_MAGIC_BUTTON, value)
            editor.apply()
        }

    var magicButtonOpacity: Int
        get() = preferences.getInt(MAGIC_BUTTON_OPACITY, 80)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(MAGIC_BUTTON_OPACITY, value)
            editor.apply()
        }

    var enableShowCamera: Boolean
        get() = preferences.getBoolean(ENABLE_SHOW_CAMERA, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(ENABLE_SHOW_CAMERA, value)
            editor.apply()
        }

    var cameraId: Int
        get() = preferences.getInt(CAMERA_ID, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(CAMERA_ID, value)
            editor.apply()
        }

    var cameraOpacity: Int
        get() = preferences.getInt(CAMERA_OPACITY, 100)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(CAMERA_OPACITY, value)
            editor.apply()
        }

    var cameraSize: Int
        get() = preferences.getInt(CAMERA_SIZE, 1)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(CAMERA_SIZE, value)
            editor.apply()
        }

    var lockPositionMagicButton: Boolean
        get() = preferences.getBoolean(LOCK_POSITION_MAGIC_BUTTON, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(LOCK_POSITION_MAGIC_BUTTON, value)
            editor.apply()
        }

    var lockPositionBannerText: Boolean
        get() = preferences.getBoolean(LOCK_POSITION_BANNER_TEXT, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(LOCK_POSITION_BANNER_TEXT, value)
            editor.apply()
        }

    var lockPositionLogo: Boolean
        get() = preferences.getBoolean(LOCK_POSITION_LOGO, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(LOCK_POSITION_LOGO, value)
            editor.apply()
        }

    var lockPositionCamera: Boolean
        get() = preferences.getBoolean(LOCK_POSITION_CAMERA, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(LOCK_POSITION_CAMERA, value)
            editor.apply()
        }

    var nightMode: Int
        get() = preferences.getInt(NIGHT_MODE, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(NIGHT_MODE, value)
            editor.apply()
        }

    var showFloatingToolbox: Boolean
        get() = preferences.getBoolean(SHOW_FLOATING_TOOLBOX, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(SHOW_FLOATING_TOOLBOX, value)
            editor.apply()
        }

    var locationStorageType: Int
        get() = preferences.getInt(LOCATION_STORAGE_TYPE, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(LOCATION_STORAGE_TYPE, value)
            editor.apply()
        }

    /**
     * This is the only nullable setting: getString with a null default returns null until a string
     * is saved, and putString with null removes the entry, so the getter returns null again.
     */
    var externalStorageUri: String?
        get() = preferences.getString(EXTERNAL_STORAGE_URI, null)
        set(value) {
            val editor = preferences.edit()
            editor.putString(EXTERNAL_STORAGE_URI, value)
            editor.apply()
        }

    var cameraOrientation: Int
        get() = preferences.getInt(CAMERA_ORIENTATION, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(CAMERA_ORIENTATION, value)
            editor.apply()
        }

    var enableMaxFileSize: Boolean
        get() = preferences.getBoolean(ENABLE_MAX_FILE_SIZE, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(ENABLE_MAX_FILE_SIZE, value)
            editor.apply()
        }

    /**
     * Saved with putLong and read with getLong, default 100L; changing this property to Int would
     * make getInt throw on devices that already hold a Long under this key.
     */
    var maxFileSize: Long
        get() = preferences.getLong(MAX_FILE_SIZE, 100L)
        set(value) {
            val editor = preferences.edit()
            editor.putLong(MAX_FILE_SIZE, value)
            editor.apply()
        }

    var enableCamera2Api: Boolean
        get() = preferences.getBoolean(ENABLE_CAMERA2_API, false)
        set(value) {
            val editor = preferences.edit()
            editor.putBoolean(ENABLE_CAMERA2_API, value)
            editor.apply()
        }

    var camera2ApiTemplateType: Int
        get() = preferences.getInt(
            CAMERA2_API_TEMPLATE_TYPE,
            0
        )
        set(value) {
            val editor = preferences.edit()
            editor.putInt(CAMERA2_API_TEMPLATE_TYPE, value)
            editor.apply()
        }

    var audioSampleRate: Int
        get() = preferences.getInt(AUDIO_SAMPLE_RATE, 1)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(AUDIO_SAMPLE_RATE, value)
            editor.apply()
        }

    var audioChannel: Int
        get() = preferences.getInt(AUDIO_CHANNEL, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(AUDIO_CHANNEL, value)
            editor.apply()
        }

    var audioSource: Int
        get() = preferences.getInt(AUDIO_SOURCE, 0)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(AUDIO_SOURCE, value)
            editor.apply()
        }

    var screenshotFormatAndQuality: Int
        get() = preferences.getInt(SCREENSHOT_FORMAT_AND_QUALITY, 2)
        set(value) {
            val editor = preferences.edit()
            editor.putInt(SCREENSHOT_FORMAT_AND_QUALITY, value)
            editor.apply()
        }

    /**
     * Holds the key strings, the singleton reference and the default directory, all shared by
     * every caller in the process.
     */
    companion object {

        /**
         * Each string is the key under which one property is stored, and the string value, not the
         * constant's name, is what sits in the file. Changing a string makes that property fall
         * back to its default for data already saved, and giving two properties the same string
         * would make them overwrite each other.
         */
        private const val VIDEO_SIZE = "VIDEO_SIZE"
        private const val COUNT_DOWN_TIME = "COUNT_DOWN_TIME"
        private const val VIDEO_ORIENTATION = "VIDEO_ORIENTATION"
        private const val VIDEO_BIT_RATE = "VIDEO_BIT_RATE"
        private const val VIDEO_ENCODER = "VIDEO_ENCODER"
        private const val VIDEO_FRAME_RATE = "VIDEO_FRAME_RATE"
        private const val VIDEO_DIRECTORY = "VIDEO_DIRECTORY"
        private const val RECORD_SOUND = "RECORD_SOUND"
        private const val QUALITY_SOUND = "QUALITY_SOUND"
        private const val SHOW_TOUCH = "SHOW_TOUCH"
        private const val STOP_WHEN_SCREEN_OFF = "STOP_WHEN_SCREEN_OFF"
        private const val STOP_RECORDING_BY_NOTIFICATION = "STOP_RECORDING_BY_NOTIFICATION"
        private const val STOP_BY_SHAKE = "STOP_BY_SHAKE"
        private const val SHOW_TEXT = "SHOW_TEXT"
        private const val TEXT_CONTENT = "TEXT_CONTENT"
        private const val TEXT_SIZE = "TEXT_SIZE"
        private const val TEXT_COLOR = "TEXT_COLOR"
        private const val TEXT_BACKGROUND_COLOR = "TEXT_BACKGROUND_COLOR"
        private const val LAST_X_POSITION_OF_BANNER = "LAST_X_POSITION_OF_BANNER"
        private const val LAST_Y_POSITION_OF_BANNER = "LAST_Y_POSITION_OF_BANNER"
        private const val LAST_X_POSITION_OF_CAMERA = "LAST_X_POSITION_OF_CAMERA"
        private const val LAST_Y_POSITION_OF_CAMERA = "LAST_Y_POSITION_OF_CAMERA"
        private const val LAST_X_POSITION_OF_LOGO = "LAST_X_POSITION_OF_LOGO"
        private const val LAST_Y_POSITION_OF_LOGO = "LAST_Y_POSITION_OF_LOGO"
        private const val LAST_X_POSITION_OF_MAGIC_BUTTON = "LAST_X_POSITION_OF_MAGIC_BUTTON"
        private const val LAST_Y_POSITION_OF_MAGIC_BUTTON = "LAST_Y_POSITION_OF_MAGIC_BUTTON"
        private const val FILE_NAME_FORMAT = "FILE_NAME_FORMAT"
        private const val LOGO_IMAGE_SIZE = "LOGO_IMAGE_SIZE"
        private const val LOGO_OPACITY = "LOGO_OPACITY"
        private const val SHOW_LOGO = "SHOW_LOGO"
        private const val PAINT_COLOR = "PAINT_COLOR"
        private const val RECORDING_ENGINE = "RECORDING_ENGINE"
        private const val ENABLE_MAGIC_BUTTON = "ENABLE_MAGIC_BUTTON"
        private const val SIMPLE_ENABLE_MAGIC_BUTTON = "SIMPLE_ENABLE_MAGIC_BUTTON"
        private const val MAGIC_BUTTON_OPACITY = "MAGIC_BUTTON_OPACITY"
        private const val ENABLE_SHOW_CAMERA = "ENABLE_SHOW_CAMERA"
        private const val CAMERA_ID = "CAMERA_ID"
        private const val CAMERA_OPACITY = "CAMERA_OPACITY"
        private const val CAMERA_SIZE = "CAMERA_SIZE"
        private const val LOCK_POSITION_MAGIC_BUTTON = "LOCK_POSITION_MAGIC_BUTTON"
        private const val LOCK_POSITION_BANNER_TEXT = "LOCK_POSITION_BANNER_TEXT"
        private const val LOCK_POSITION_LOGO = "LOCK_POSITION_LOGO"
        private const val LOCK_POSITION_CAMERA = "LOCK_POSITION_CAMERA"
        private const val NIGHT_MODE = "NIGHT_MODE"
        private const val SHOW_FLOATING_TOOLBOX = "SHOW_FLOATING_TOOLBOX"
        private const val LOCATION_STORAGE_TYPE = "LOCATION_STORAGE_TYPE"
        private const val EXTERNAL_STORAGE_URI = "EXTERNAL_STORAGE_URI"
        private const val CAMERA_ORIENTATION = "CAMERA_ORIENTATION"
        private const val ENABLE_MAX_FILE_SIZE = "ENABLE_MAX_FILE_SIZE"
        private const val MAX_FILE_SIZE = "MAX_FILE_SIZE"
        private const val ENABLE_CAMERA2_API = "ENABLE_CAMERA2_API"
        private const val CAMERA2_API_TEMPLATE_TYPE = "CAMERA2_API_TEMPLATE_TYPE"
        private const val AUDIO_SAMPLE_RATE = "AUDIO_SAMPLE_RATE"
        private const val AUDIO_CHANNEL = "AUDIO_CHANNEL"
        private const val AUDIO_SOURCE = "AUDIO_SOURCE"
        private const val SCREENSHOT_FORMAT_AND_QUALITY = "SCREENSHOT_FORMAT_AND_QUALITY"

        @Volatile
        private var INSTANCE: SettingsStore? = null

        /**
         * Uses double-checked locking. The outer null check skips the lock once the store exists.
         * The inner check, made while synchronized on the companion, stops two threads that both
         * saw null from each building a store. Only the Context from the first successful call is
         * used; later arguments are ignored.
         */
        fun getInstance(context: Context): SettingsStore {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SettingsStore(context).also { INSTANCE = it }
            }
        }

        /**
         * Concatenated once when the companion is initialised; with a storage root of
         * /storage/emulated/0 it becomes "/storage/emulated/0/ScreenRecorder".
         */
        val defaultDirectory = (Environment.getExternalStorageDirectory().toString() +
                File.separator +
                "ScreenRecorder")
    }
}
