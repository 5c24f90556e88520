/*
 * Drives the screenshot flow end to end under Robolectric: takeScreenshot launches
 * ScreenRecordSupportActivity, answers its projection request with a proxy-backed grant, starts
 * TakeScreenShotService, then posts a frame into the service's ImageReader, whose pixels come from
 * the ScreenFrame shadow. Each test checks what follows: the saved file and database rows, the
 * notification's share, edit and delete actions, the floating menu's visibility, or that a running
 * recording is stopped instead. setUp points storage at a fresh temporary folder, and tearDown
 * clears the compat override and the services' static instances so no state carries into the next
 * test.
 */
package com.drareren.screenrecorder.service

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.compat.Compatibility
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.provider.MediaStore
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import com.drareren.screenrecorder.TestMediaProvider
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.data.local.AppDatabase
import com.drareren.screenrecorder.taskrecording.ScreenRecordSupportActivity
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.waitFor
import com.hardware.screenrecorder.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenshotTest.ScreenFrame::class])
class ScreenshotTest {

    /** The mirrored screen's frame: Robolectric's reader images carry no pixels, so this gives them [frame]'s. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class ScreenFrame : ShadowImageReader.ShadowSurfaceImage() {
        /**
         * Reports a single plane that holds frame's ARGB_8888 pixels at 4 bytes each, so the row
         * stride is frame.width * 4. A frame 8 pixels wider than the reader therefore carries 32
         * extra bytes at the end of every row.
         */
        @Implementation
        fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
            override fun getRowStride() = frame.width * 4
            override fun getPixelStride() = 4
            // Each call gets a fresh buffer. It is rewound after the copy so that whoever reads it
            // starts at position 0, not at the end.
            override fun getBuffer(): ByteBuffer = ByteBuffer.allocate(frame.byteCount).also { frame.copyPixelsToBuffer(it); it.rewind() }
        })

        companion object {
            // takeScreenshot sets this before the frame is posted; reading it earlier throws,
            // because it is lateinit.
            lateinit var frame: Bitmap
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val shadowApp = shadowOf(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Set by the projection proxy when stop is called on it; takeScreenshot asserts it after
     * destroying the service.
     */
    private var projectionStopped = false

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        TestMediaProvider.install()
        // A folder that does not exist yet, as on a fresh install
        SettingsStore.getInstance(app).videoDirectory = File(tmp.root, "ScreenRecorder").path
        // Reports the overlay permission as granted for every test.
        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric enables every compat change; for the app's targetSdk 28 the system keeps the
        // projection's callback-before-capture rule (since 34) off.
        Compatibility.setOverrides(Compatibility.ChangeConfig(emptySet(), setOf(269849258L)))
    }

    @After
    fun tearDown() {
        // Drops the override set in setUp so it doesn't carry into later tests.
        Compatibility.clearOverrides()
        // Destroys any menu service a test left in its static instance.
        MenuControllerService.instance?.onDestroy()
        // Clears ScreenRecorderService's private static instance by reflection;
        // screenshotStartStopsARunningRecording sets it to fake a running recording.
        ScreenRecorderService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** The user's consent as the system returns it: RESULT_OK with a projection token. */
    private fun grantedProjection(): Intent {
        // The binder is both the extra the grant carries and, through attachInterface below, the
        // object whose local interface is the proxy.
        val token = Binder()
        // The proxy answers only what a projection client touches here. asBinder returns the
        // token, and stop records the call. Any other method gets 0, true or null according to its
        // return type, so unexpected calls don't throw.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { proxy, method, args ->
            when (method.name) {
                "asBinder" -> token
                "stop" -> { projectionStopped = true; null }
                "equals" -> proxy === args[0]
                "hashCode" -> 0
                "toString" -> "projection"
                else -> when (method.returnType) {
                    // Primitive return types need a non-null value, or unboxing the proxy's result
                    // would fail.
                    Integer.TYPE -> 0
                    java.lang.Boolean.TYPE -> true
                    else -> null
                }
            }
        }
        // The descriptor must match the one asInterface looks up, so the proxy is returned locally
        // instead of being wrapped for IPC.
        token.attachInterface(projection as IInterface, "android.media.projection.IMediaProjection")
        // Mirrors the system's result intent, which carries the projection binder under
        // EXTRA_MEDIA_PROJECTION.
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) })
    }

    /** Runs ScreenRecordSupportActivity's [request] through the consent to the saved screenshot, playing the system's part. */
    private fun takeScreenshot(request: Intent = Intent(app, ScreenRecordSupportActivity::class.java).putExtra("EXTRA_KEY_TAKE_ACTION", 2), saved: Boolean = true) {
        // Clears notifications from an earlier call so the wait below only sees this screenshot's
        // notification.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        val activity = Robolectric.buildActivity(ScreenRecordSupportActivity::class.java, request).setup().get()
        // Answering the activity's consent request with RESULT_OK and the token plays the user's
        // approval; the activity must then be finishing.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, grantedProjection())
        assertTrue(activity.isFinishing)

        val service = Robolectric.buildService(TakeScreenShotService::class.java, shadowApp.nextStartedService).create().startCommand(0, 1)
        // Advances the main looper 300 ms so work the service posted has run before its
        // imageReader field is read.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // imageReader is private, so it is read by reflection.
        val reader = TakeScreenShotService::class.java.getDeclaredField("imageReader").apply { isAccessible = true }.get(service.get()) as ImageReader
        // The screen is red; each row ends in 8 blue padding pixels, as a device's reader may pad them.
        ScreenFrame.frame = Bitmap.createBitmap(reader.width + 8, reader.height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            for (y in 0 until height) setPixels(IntArray(8) { Color.BLUE }, 0, 8, reader.width, y, 8, 1)
        }
        // Posting an empty canvas to the reader's surface makes an image available to the service;
        // its pixels come from ScreenFrame, not from this canvas.
        reader.surface.run { unlockCanvasAndPost(lockCanvas(null)) }

        if (saved) {
            // A save shows up as notification 1235. After that, the only service that stopped must
            // be TakeScreenShotService.
            waitFor(100) { notifications.getNotification(1235) != null }
            // generateSequence drains every recorded stop, so a stop of any other service also
            // fails this set comparison.
            assertEquals(setOf(TakeScreenShotService::class.java.name),
                    generateSequence { shadowApp.nextStoppedService }.map { it.component!!.className }.toSet())
        } else {
            // With no save there is no notification to wait on, so the looper is drained and the
            // service must have stopped itself.
            ShadowLooper.idleMainLooper()
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
        }
        service.destroy()
        // In both outcomes the projection has been stopped by the time the service is destroyed.
        assertTrue(projectionStopped)
    }

    /**
     * Reads screenshot_link directly from the database, one string per row.
     */
    private fun screenshotRows() = AppDatabase.getDatabase(app).openHelper.readableDatabase
            .query("SELECT screenshot_link FROM tbl_screenshot").use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    @Test
    fun screenshotIsSavedInTheChosenFormatAndShownInTheGrid() {
        val settings = SettingsStore.getInstance(app)
        // Format 4 must give a PNG and format 0 a JPEG; 0x89 and 0xFF are the first bytes of those
        // formats' standard signatures.
        for ((format, extension, magic) in listOf(Triple(4, "png", 0x89.toByte()), Triple(0, "jpg", 0xFF.toByte()))) {
            settings.screenshotFormatAndQuality = format
            takeScreenshot()

            // single requires exactly one file with the extension, so a duplicate write or a wrong
            // extension fails.
            val file = File(settings.videoDirectory).listFiles()!!.single { it.extension == extension }
            assertEquals(magic, file.readBytes()[0])
            val saved = BitmapFactory.decodeFile(file.path)
            assertEquals(ScreenFrame.frame.width - 8, saved.width)
            // Only the PNG gets pixel checks, because JPEG's lossy compression shifts colours.
            if (format == 4) {
                assertEquals(Color.RED, saved.getPixel(0, 0))
                assertEquals(Color.RED, saved.getPixel(saved.width - 1, saved.height - 1))
            }
        }
        assertEquals(2, screenshotRows().size)
        // The media store must list both entries, in the order they were saved.
        assertEquals(listOf("image/png", "image/jpeg"), app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.MediaColumns.MIME_TYPE), null, null, null)!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } })

        // MainActivity is opened with storage permissions granted, then switched to the screenshot
        // page by its drawer item.
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.navView)!!.menu.performIdentifierAction(R.id.nav_screenshot, 0)
        // The grid must both report and lay out two items. The row count is checked again so that
        // opening the grid is shown to delete nothing.
        waitFor(100) { main.findViewById<RecyclerView>(R.id.recyclerView)?.let { it.adapter!!.itemCount == 2 && it.childCount == 2 } ?: false }
        assertEquals(2, screenshotRows().size)
    }

    @Test
    fun aMissingStorageFolderSavesNothingAndStopsTheService() {
        // Points storage at a document tree that this test environment doesn't provide, so the
        // save has no folder to write to.
        SettingsStore.getInstance(app).apply { locationStorageType = 1; externalStorageUri = "content://com.android.externalstorage.documents/tree/primary%3APictures" }
        takeScreenshot(saved = false)
        assertEquals(0, screenshotRows().size)
    }

    @Test
    fun notificationSharesEditsAndDeletesTheScreenshot() {
        takeScreenshot()
        val uri = Uri.parse(screenshotRows().single())
        // The actions are expected in the order share, edit, delete.
        val actions = notifications.getNotification(1235).actions

        actions[0].actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Each pending intent is delivered through the main looper. The activity it starts wraps
        // the real intent in EXTRA_INTENT.
        val share = shadowApp.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        actions[1].actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val edit = shadowApp.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_EDIT, edit.action)
        assertEquals(uri, edit.data)

        // The file is captured before the delete, since nothing is left to list afterwards.
        val file = File(SettingsStore.getInstance(app).videoDirectory).listFiles()!!.single()
        actions[2].actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(file.exists())
        assertEquals(0, screenshotRows().size)
        // Deleting also cancels the notification.
        assertNull(notifications.getNotification(1235))
    }

    @Test
    fun floatingMenuShowsAgainAfterItsScreenshot() {
        Robolectric.buildService(MenuControllerService::class.java).create().startCommand(0, 1)
        val menu = MenuControllerService.instance!!.overlayController!!.menuLayout!!
        // The screenshot button hides the menu and starts the support activity; takeScreenshot
        // then runs that same intent.
        menu.findViewById<View>(R.id.btnTakeScreenShot)!!.performClick()
        assertEquals(View.GONE, menu.visibility)

        takeScreenshot(shadowApp.nextStartedActivity)
        assertEquals(View.VISIBLE, menu.visibility)
    }

    @Test
    fun screenshotStartStopsARunningRecording() {
        // A built service in the static instance fakes a running recording. The screenshot request
        // must then stop ScreenRecorderService and finish without asking for consent.
        ScreenRecorderService::class.java.getDeclaredField("instance").apply { isAccessible = true }
                .set(null, Robolectric.buildService(ScreenRecorderService::class.java).get())
        val activity = Robolectric.buildActivity(ScreenRecordSupportActivity::class.java,
                Intent(app, ScreenRecordSupportActivity::class.java).putExtra("EXTRA_KEY_TAKE_ACTION", 2)).setup().get()

        assertEquals(ScreenRecorderService::class.java.name, shadowApp.nextStoppedService.component!!.className)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(activity.isFinishing)
    }
}
