/*
 * Exercises the settings pages shown by FullScreenActivity at fragment indexes 0 to 3 and by
 * LogoActivity. Each test clicks rows, fills and confirms dialogs or moves seek bars, then checks
 * both SettingsStore and the views. assertOn demands that a setting and its switch agree, release
 * imitates lifting a finger from a seek bar, and confirm idles the main looper so work posted by a
 * dialog button runs. The logo test follows the Crop library's pick-then-crop flow through
 * activity results. It relies on the two shadows at the end of the file so images are decoded from
 * their real bytes.
 */
package com.drareren.screenrecorder.tasksettings

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.app.ActionBar
import android.support.v7.widget.SwitchCompat
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.drareren.screenrecorder.tasksettings.logo.LogoActivity
import com.drareren.screenrecorder.util.FormatUtils
import com.drareren.screenrecorder.util.SettingsStore
import com.hardware.screenrecorder.R
import com.larswerkman.holocolorpicker.ColorPicker
import com.soundcloud.android.crop.Crop
import com.soundcloud.android.crop.CropImageActivity
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FdImageDecoderShadow::class, ImagesMediaShadow::class])
class FullScreenPagesTest {

    /**
     * These are getters, not stored values, so each use reads the application and settings
     * instance current at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = SettingsStore.getInstance(app)

    private fun page(index: Int): FullScreenActivity = Robolectric.buildActivity(FullScreenActivity::class.java,
            Intent(app, FullScreenActivity::class.java).putExtra(FullScreenActivity.EXTRA_KEY_FRAGMENT_INDEX, index)).setup().get()

    private fun logoPage() = Robolectric.buildActivity(LogoActivity::class.java).setup().get()

    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)!!
    private fun Activity.click(vararg ids: Int) = ids.forEach { v<View>(it).performClick() }
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()
    private fun Activity.assertOn(setting: Boolean, switchId: Int) = assertTrue(setting && v<SwitchCompat>(switchId).isChecked)
    /**
     * Setting progress alone does not call onStopTrackingTouch, so the listener is invoked
     * directly. The pages store seek-bar values only on this call.
     */
    private fun Activity.release(id: Int, progress: Int) = v<SeekBar>(id).let {
        it.progress = progress
        shadowOf(it).onSeekBarChangeListener.onStopTrackingTouch(it)
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the dialog's positive button posts to the main looper before the test
        // reads settings or views.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun stopOptionsStoreTheSwitchesAndKeepScreenOffOrNotificationOn() {
        val page = page(0)
        // After these three clicks, shake and notification stop must be on while screen-off stays
        // off, with the stop-option toast shown.
        page.click(R.id.btnStopByShake, R.id.btnScreenOff, R.id.btnShowNotification)
        page.assertOn(settings.stopByShake, R.id.btnSwitchStopByShake)
        assertFalse(settings.stopWhenScreenOff || page.v<SwitchCompat>(R.id.btnSwitchWhenScreenOff).isChecked)
        assertEquals(app.getString(R.string.stop_option_message), ShadowToast.getTextOfLatestToast())
        page.assertOn(settings.stopRecordingByNotification, R.id.btnSwitchShowNotification)

        page.click(R.id.btnScreenOff, R.id.btnShowNotification)
        assertFalse(settings.stopRecordingByNotification || page.v<SwitchCompat>(R.id.btnSwitchShowNotification).isChecked)
        // Clearing toasts makes the next check see a toast from this click, not the earlier one.
        ShadowToast.reset()
        page.click(R.id.btnScreenOff)
        assertEquals(app.getString(R.string.stop_option_message), ShadowToast.getTextOfLatestToast())
        page.assertOn(settings.stopWhenScreenOff, R.id.btnSwitchWhenScreenOff)
    }

    @Test
    fun bannerTextSwitchesDialogsColoursAndPreview() {
        val page = page(1)
        page.click(R.id.btnShowBannerText, R.id.btnLockPosition)
        page.assertOn(settings.showText, R.id.btnSwitchShowBannerText)
        page.assertOn(settings.lockPositionBannerText, R.id.btnSwitchLockPosition)

        for ((row, input) in listOf(R.id.btnAddText to "Hello", R.id.btnTextSize to "30")) {
            page.click(row)
            // Both dialogs use the same txtContent field, and the size text 30 must be stored as
            // the integer 30.
            dialog().findViewById<EditText>(R.id.txtContent)!!.setText(input)
            confirm()
        }
        assertEquals("Hello" to 30, settings.textContent to settings.textSize)
        assertEquals(app.getString(R.string.current_text) + "Hello", page.text(R.id.txtCurrentText))
        assertEquals("30", page.text(R.id.txtCurrentTextSize))

        for ((row, colour) in listOf(R.id.btnTextColor to Color.BLUE, R.id.btnTextBackgroundColor to Color.GREEN)) {
            page.click(row)
            // Sets the picker's colour directly instead of dragging the wheel.
            dialog().findViewById<ColorPicker>(R.id.picker)!!.color = colour
            confirm()
        }
        assertEquals(Color.BLUE to Color.GREEN, settings.textColor to settings.textBackgroundColor)
        // The colour swatches are GradientDrawables, and their colour state list's default colour
        // is the chosen one.
        assertEquals(listOf(Color.BLUE, Color.GREEN), listOf(R.id.textColorPreview, R.id.textBackgroundColorPreview)
                .map { (page.v<View>(it).background as GradientDrawable).color!!.defaultColor })
        val preview = page.v<TextView>(R.id.bannerTextPreview)
        assertEquals("Hello", preview.text.toString())
        // The expected size is 30 sp converted to pixels with the display metrics, the unit
        // TextView.textSize reports.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30f, app.resources.displayMetrics), preview.textSize, 0.01f)
        assertEquals(Color.BLUE to Color.GREEN, preview.currentTextColor to (preview.background as ColorDrawable).color)
    }

    @Test
    fun magicButtonSwitchesAndOpacity() {
        val page = page(2)
        page.click(R.id.btnMagicButtonSettings, R.id.btnSimpleMagicButtonSettings, R.id.btnLockPosition)
        page.assertOn(settings.enableMagicButton, R.id.btnSwitchMagicButtonSettings)
        page.assertOn(settings.simpleEnableMagicButton, R.id.btnSwitchSimpleMagicButtonSettings)
        page.assertOn(settings.lockPositionMagicButton, R.id.btnSwitchLockPosition)
        assertEquals("80%", page.text(R.id.txtOpacityType))

        // Moving the bar updates the percentage label at once, but the stored opacity stays at its
        // default of 80 until release.
        page.v<SeekBar>(R.id.seekBarOpacity).progress = 35
        assertEquals("35%" to 80, page.text(R.id.txtOpacityType) to settings.magicButtonOpacity)
        page.release(R.id.seekBarOpacity, 35)
        assertEquals(35, settings.magicButtonOpacity)
    }

    @Test
    fun cameraSettingsStoreAndShowTheirChoices() {
        val page = page(3)
        page.click(R.id.btnShowCamera, R.id.btnUseCamera2API, R.id.btnLockPosition)
        page.assertOn(settings.enableShowCamera, R.id.btnSwitchShowCamera)
        page.assertOn(settings.enableCamera2Api, R.id.btnSwitchShowCamera2API)
        page.assertOn(settings.lockPositionCamera, R.id.btnSwitchLockPosition)

        for ((row, item) in listOf(R.id.btnTemplateType to 1, R.id.btnChooseCamera to 1, R.id.btnCameraSize to 2, R.id.btnCameraOrientation to 2)) {
            page.click(row)
            // Picks the list item at that index. The stored values are those indices, and the
            // labels show Record, Back, Small and Landscape.
            shadowOf(dialog()).clickOnItem(item)
        }
        assertEquals(listOf(1, 1, 2, 2), settings.run { listOf(camera2ApiTemplateType, cameraId, cameraSize, cameraOrientation) })
        assertEquals(listOf("Record", "Back", "Small", "Landscape"),
                listOf(R.id.txtTemplateType, R.id.txtCamera, R.id.txtCameraSize, R.id.txtCameraOrientation).map { page.text(it) })

        assertEquals("100%", page.text(R.id.txtOpacityValue))
        page.release(R.id.seekBarOpacity, 45)
        assertEquals(45 to "45%", settings.cameraOpacity to page.text(R.id.txtOpacityValue))
    }

    @Test
    fun upArrowClosesEachPage() {
        val pages = (0..3).map { page(it) } + logoPage()
        // Idles the main looper once after building all pages. Each page must then show home-as-up
        // and finish when home is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        for (page in pages) {
            assertTrue(page.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
            shadowOf(page).clickMenuItem(android.R.id.home)
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun logoSwitchesAndSeekBarsStoreAndShapeThePreview() {
        val page = logoPage()
        page.click(R.id.btnShowLogo, R.id.btnLockPosition)
        page.assertOn(settings.showLogo, R.id.btnSwitchShowLogo)
        page.assertOn(settings.lockPositionLogo, R.id.btnSwitchLockPosition)

        page.v<SeekBar>(R.id.seekBarResize).progress = 20
        page.v<SeekBar>(R.id.seekBarOpacity).progress = 40
        // Advances the main looper one second so the preview reacts to both bars. The stored size
        // and opacity keep their defaults of 0 and 100 until release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val logo = page.v<ImageView>(R.id.logoImage)
        // Resize progress 20 is expected to give a logo 68 dp wide, and opacity 40 an alpha of
        // 0.4.
        assertEquals(FormatUtils.dpToPx(68f, app).toInt(), logo.layoutParams.width)
        assertEquals(0.4f, logo.alpha, 0.01f)
        assertEquals("40%", page.text(R.id.txtOpacityValue))
        assertEquals(0 to 100, settings.logoImageSize to settings.logoOpacity)

        page.release(R.id.seekBarResize, 20)
        page.release(R.id.seekBarOpacity, 40)
        assertEquals(20 to 40, settings.logoImageSize to settings.logoOpacity)
    }

    @Test
    fun logoChooseImagePicksCropsAndSavesTheLogo() {
        val page = logoPage()
        page.click(R.id.btnChooseImage)
        val pick = shadowOf(page).nextStartedActivityForResult
        assertEquals(Crop.REQUEST_PICK, pick.requestCode)

        // The 12-pixel picked image and the 6-pixel crop output have different widths, so the
        // saved logo's width shows which one was kept.
        val picked = image(File(app.cacheDir, "picked.png"), 12)
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        val crop = shadowOf(page).nextStartedActivityForResult
        assertEquals(CropImageActivity::class.java.name, crop.intent.component!!.className)
        assertEquals(picked, crop.intent.data)

        val output = crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // Writes the cropped image at the output Uri the crop intent carries, as the crop activity
        // would.
        image(File(output!!.path!!), 6)
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, output))

        val logo = File(app.externalCacheDir, "logo.jpg").path
        // Waits up to 251 times for 20 ms, about five seconds, for logo.jpg in the external cache
        // to decode with width 6. The loop stops sleeping once it does.
        for (i in 0..250) if (BitmapFactory.decodeFile(logo)?.width != 6) Thread.sleep(20)
        assertEquals(6, BitmapFactory.decodeFile(logo).width)
        // A newly opened logo page loads the saved logo.
        assertEquals(6, (logoPage().v<ImageView>(R.id.logoImage).drawable as BitmapDrawable).bitmap.width)

        // A crop error result must show the exception's message as a toast.
        shadowOf(page).receiveResult(crop.intent, Crop.RESULT_ERROR, Intent().putExtra("error", RuntimeException("crop failed")))
        assertEquals("crop failed", ShadowToast.getTextOfLatestToast())
    }

    private fun image(file: File, size: Int): Uri {
        // Encodes a blank size×size ARGB bitmap as a PNG and returns a file Uri to it.
        file.outputStream().use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }
}

/** Robolectric's legacy ImageDecoder lacks SDK 35's nCreate(fd, length, ...), through which a file Uri is decoded. */
@Implements(ImageDecoder::class, minSdk = 28)
class FdImageDecoderShadow : ShadowImageDecoder() {
    /**
     * Wraps the descriptor in a FileInputStream and passes it, with a 4096-byte buffer, to the
     * input-stream decoder creation that ShadowImageDecoder provides. length and preferAnimation
     * are not used.
     */
    companion object {
        @JvmStatic @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
                ImageDecoder_nCreateInputStream(FileInputStream(fd), ByteArray(4096), src)
    }
}

/** Robolectric's MediaStore.Images.Media.getBitmap returns a blank 100x100 bitmap; Android decodes the Uri. */
@Implements(MediaStore.Images.Media::class)
class ImagesMediaShadow {
    /**
     * Opens the Uri through the resolver and decodes the stream with BitmapFactory, closing the
     * stream afterwards.
     */
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    }
}
