/*
 * Drives the settings screen of MainActivity under Robolectric and checks that each row writes
 * SettingsStore or shared preferences and then updates its summary text, opens its dialog or
 * starts its activity. Every test first calls openSettings, which assigns main. The activity,
 * settings and dialog getters read their source again on each use, so they follow the current
 * activity and the most recent alert dialog. Each interaction helper idles the main looper
 * afterwards, so posted work such as dialog creation and listener callbacks has run before the
 * next assertion.
 */
package com.drareren.screenrecorder.tasksettings

import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.DocumentsContract.Document
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.drareren.screenrecorder.activity.MainActivity
import com.drareren.screenrecorder.tasksettings.logo.LogoActivity
import com.drareren.screenrecorder.util.SettingsStore
import com.drareren.screenrecorder.waitFor
import com.drareren.simple_file_chooser.FileChooserActivity
import com.hardware.screenrecorder.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {

    /**
     * Only openSettings assigns this, and every other member reads it, so each test must call
     * openSettings first.
     */
    private lateinit var main: ActivityController<MainActivity>
    private val activity get() = main.get()
    private val settings get() = SettingsStore.getInstance(activity)
    /**
     * Read again on each use, so after a click that opens a new alert dialog this refers to that
     * dialog.
     */
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog()

    private fun openSettings() {
        // The extra asks MainActivity to show its settings page at launch, and setup takes the
        // activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                MainActivity::class.java).putExtra("EXTRA_KEY_OPEN_SETTINGS", true)).setup()
        awaitSettings()
    }

    private fun awaitSettings() {
        // Polls until the frame holds a SettingsFragment, then drains the looper so the fragment's
        // views are bound before the tests read them.
        waitFor(300, 5000) { activity.supportFragmentManager.findFragmentById(R.id.frame) is SettingsFragment }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Clicks, item choices and button presses each idle the looper, so the handler's effects are
     * visible when the helper returns.
     */
    private fun click(id: Int) = activity.requireViewById<View>(id).performClick().also { idle() }
    private fun choose(item: Int) = shadowOf(dialog).clickOnItem(item).also { idle() }
    private fun press(button: Int) = dialog.getButton(button).performClick().also { idle() }
    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()
    private fun on(id: Int) = activity.requireViewById<CompoundButton>(id).isChecked
    /**
     * Pops the next intent the activity started, or null if it started none.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * One single-choice row: the row to click, the dialog item to pick, the value expected in
     * preferences, the summary view and its expected text.
     */
    private class Row(val row: Int, val item: Int, val stored: Any, val summary: Int, val shown: String)

    @Test
    fun singleChoiceRowsStoreTheMappedValueAndShowIt() {
        // a navigation bar takes 126 px from the app's window
        shadowOf(ShadowDisplay.getDefaultDisplay()).apply { setRealWidth(1080); setRealHeight(2340); setWidth(1080); setHeight(2214) }
        openSettings()
        val prefs = activity.getSharedPreferences("screen_recorder", 0)
        /**
         * The first size option follows the display's real size, 2340 by 1080, not the window's
         * 2214 px height; the second item is 1920x1080.
         */
        listOf(Row(R.id.btnVideoSize, 0, "2340x1080", R.id.txtVideoSize, "2340x1080"),
                Row(R.id.btnVideoSize, 1, "1920x1080", R.id.txtVideoSize, "1920x1080"),
                Row(R.id.btnFileNameFormat, 2, "yyyyMMdd_HHmmss", R.id.txtFileNameFormat, "yyyyMMdd_HHmmss"),
                Row(R.id.btnVideoOrientation, 1, 1, R.id.txtVideoOrientation, "Portrait"),
                Row(R.id.btnVideoBitRate, 3, 16, R.id.txtVideoBitrate, "Video bit rate (16 Mbps)"),
                Row(R.id.btnFrameRate, 4, 60, R.id.txtFrameRate, "Frame rate (60 fps)"),
                Row(R.id.btnVideoEncoder, 2, 2, R.id.txtVideoEncoder, "H.265 (HEVC)"),
                Row(R.id.btnSoundQuality, 2, 256, R.id.txtQualitySound, "Audio quality (256 Kbps)"),
                Row(R.id.btnAudioSampleRate, 0, 0, R.id.txtAudioSampleRate, "48000 Hz"),
                Row(R.id.btnAudioChannel, 1, 1, R.id.txtAudioChannel, "Stereo"),
                Row(R.id.btnAudioSource, 1, 1, R.id.txtAudioSource, "Unprocessed microphone"),
                Row(R.id.btnRecordingEngine, 0, 0, R.id.txtRecordingEngine, "Single file (no pause)"),
                Row(R.id.btnScreenShot, 4, 4, R.id.txtScreenshotFAQ, "PNG")
        ).forEach {
            // A snapshot of every stored preference, so the test can show that the cancelled
            // dialog changes nothing and that the pick changes exactly one entry.
            val before = prefs.all
            click(it.row)
            press(BUTTON_NEGATIVE)
            assertEquals(before, prefs.all)
            click(it.row)
            choose(it.item)
            // The set difference keeps only entries whose key is new or whose value changed, and
            // single fails unless exactly one did. Each row must therefore pick a value other than
            // the one already stored.
            assertEquals(it.stored, (prefs.all.entries - before.entries).single().value)
            assertEquals(it.shown, text(it.summary))
        }
    }

    @Test
    fun belowNougatTheEncodersLackHevcAndEngine1TakesTheDefaultFolder() {
        openSettings()
        // This is set after the screen is open, so only code that reads SDK_INT from here on sees
        // M.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        click(R.id.btnVideoEncoder)
        // At the older level the encoder dialog offers two items, while the first test picks a
        // third item, H.265.
        assertEquals(2, shadowOf(dialog).items.size)
        settings.locationStorageType = 1
        click(R.id.btnRecordingEngine)
        choose(1)
        // Picking engine item 1 while storage type 1 is stored resets the type to 0 and shows the
        // default directory.
        assertEquals(0, settings.locationStorageType)
        assertEquals(SettingsStore.defaultDirectory, text(R.id.txtDirectoryPath))
    }

    @Test
    fun countdownStoresTheSecondsWhenTheTouchEnds() {
        openSettings()
        click(R.id.btnCountDownTime)
        val seekBar = dialog.requireViewById<SeekBar>(R.id.seekBarTime)
        seekBar.progress = 7
        // Moving the bar changes the dialog label to 7 at once, but the stored value stays at 3
        // until the touch ends.
        assertEquals("7" to 3, dialog.requireViewById<TextView>(R.id.txtCurrentDelayTime).text.toString() to settings.countDownTime)
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals("Countdown: 7s" to 7, text(R.id.txtCountDownTime) to settings.countDownTime)
    }

    @Test
    fun switchesFlipAndStore() {
        openSettings()
        click(R.id.btnRecordSound)
        // Record sound starts on and the floating toolbox starts off, so one click each leaves the
        // values checked here.
        assertFalse(settings.recordSound || on(R.id.btnSwitchRecordSound))
        click(R.id.btnShowFloatingToolBox)
        assertTrue(settings.showFloatingToolbox && on(R.id.btnSwitchShowFloatingToolBox))
        click(R.id.btnShowTouch)
        assertTrue(settings.showTouch && on(R.id.btnSwitchShowTouch))
        // Turning touches on opens a dialog, and its positive button opens the developer options
        // screen.
        val touchDialog = dialog
        press(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started().action)
        click(R.id.btnShowTouch)
        assertFalse(settings.showTouch || on(R.id.btnSwitchShowTouch))
        // Turning touches off shows no new dialog, so the latest dialog is still the one shown
        // when touches were turned on.
        assertTrue(touchDialog === dialog)
    }

    @Test
    fun autoCreateNewFileTakesASizeFrom1To4096() {
        openSettings()
        // Each pair is the text typed into the size field and the size expected afterwards. Zero,
        // a negative number, a value above 4096 and a number too large for Long all leave 1
        // stored, while 4096 is kept as typed.
        for ((input, size) in listOf("1" to 1L, "0" to 1L, "4097" to 1L, "-5" to 1L, "99999999999999999999" to 1L, "4096" to 4096L)) {
            // The switch is forced off first, so the next click turns it on and opens the size
            // dialog.
            if (on(R.id.btnSwitchAutoCreateNewFile)) click(R.id.btnAutoCreateNewFile)
            click(R.id.btnAutoCreateNewFile)
            assertTrue(settings.enableMaxFileSize && on(R.id.btnSwitchAutoCreateNewFile))
            dialog.requireViewById<EditText>(R.id.editMaxFileSize).setText(input)
            press(BUTTON_POSITIVE)
            assertEquals(input, size, settings.maxFileSize)
        }
        assertEquals("Start a new file every 4096 MB", text(R.id.txtMaxFileSize))
        click(R.id.btnAutoCreateNewFile)
        assertFalse(settings.enableMaxFileSize || on(R.id.btnSwitchAutoCreateNewFile))
    }

    @Test
    fun storageLocationTakesTheChosenFolderOrAWritableTree() {
        openSettings()
        // Clicks the storage row, chooses a source in the dialog and confirms it, then returns the
        // intent that was started for a result.
        fun pick(item: Int): Intent {
            click(R.id.btnChooseDirectory)
            choose(item)
            press(BUTTON_POSITIVE)
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        // Item 0 opens the in-app folder chooser and passes it the current video directory.
        val chooser = pick(0)
        assertEquals(FileChooserActivity::class.java.name, chooser.component!!.className)
        assertEquals(settings.videoDirectory, chooser.getStringExtra("INIT_DIRECTORY_EXTRA"))
        shadowOf(activity).receiveResult(chooser, 8, Intent().putExtra("RESULT_DIRECTORY_EXTRA", "/sdcard/Clips"))
        assertEquals("/sdcard/Clips" to "/sdcard/Clips", settings.videoDirectory to text(R.id.txtDirectoryPath))

        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")
        var flags = 0
        // Takes the place of the documents provider. Every query gets one directory row named
        // Movies, whose flags come from the captured flags variable, so the loop below can make
        // the folder writable or not.
        ShadowContentResolver.registerProviderInternal(tree.authority, object : ContentProvider() {
            override fun query(u: Uri, columns: Array<String>?, w: String?, a: Array<String>?, o: String?) = MatrixCursor(columns).apply {
                // Each requested column is mapped to its value, and columns that are not mapped
                // get null.
                addRow(columns!!.map { mapOf(Document.COLUMN_MIME_TYPE to Document.MIME_TYPE_DIR, Document.COLUMN_FLAGS to flags,
                        Document.COLUMN_DISPLAY_NAME to "Movies")[it] })
            }
            override fun onCreate() = true
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, w: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, w: String?, a: Array<String>?) = 0
        })
        for (writable in listOf(false, true)) {
            flags = if (writable) Document.FLAG_DIR_SUPPORTS_CREATE else 0
            val picker = pick(1)
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
            shadowOf(activity).receiveResult(picker, RESULT_OK, Intent().setData(tree).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            // A tree without FLAG_DIR_SUPPORTS_CREATE is refused with a toast, and nothing is
            // stored.
            if (!writable) assertEquals(null to "Can't write on SD Card", settings.externalStorageUri to ShadowToast.getTextOfLatestToast())
        }
        // The writable tree is stored by URI, switches the storage type to 1 and shows the
        // folder's display name.
        assertEquals(Triple(tree.toString(), 1, "Movies"), Triple(settings.externalStorageUri, settings.locationStorageType, text(R.id.txtDirectoryPath)))
    }

    @Test
    fun nightModeAndLanguageRestartTheScreenWithTheChoiceApplied() {
        openSettings()
        click(R.id.btnNightMode)
        // Item 2 stores night mode 2 and restarts MainActivity as a new task with CLEAR_TOP set.
        choose(2)
        assertEquals(2, settings.nightMode)
        val restart = started()
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, restart.flags)
        // A fresh activity built from the restart intent must come up in night mode.
        val night = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals(UI_MODE_NIGHT_YES, night.resources.configuration.uiMode and UI_MODE_NIGHT_MASK)

        click(R.id.btnLanguage)
        // Item 1 stores the code fr and its list position in the default preferences and applies
        // the locale to the activity's resources.
        choose(1)
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        assertEquals("fr" to 1, prefs.getString("LANG", null) to prefs.getInt("position", 0))
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        // The screen is rebuilt, so the test waits for the settings fragment again before it reads
        // the summaries.
        awaitSettings()
        assertEquals("French" to "Always dark", text(R.id.txtLanguage) to text(R.id.txtNightMode))
    }

    @Test
    fun pageRowsOpenTheirPages() {
        openSettings()
        listOf(R.id.btnStopOptions to StopOptionsFragment::class.java, R.id.btnAddBannerText to BannerTextFragment::class.java,
                R.id.btnMagicButton to MagicButtonSettingsFragment::class.java, R.id.btnCameraSettings to CameraSettingsFragment::class.java
        ).forEach { (row, page) ->
            click(row)
            // Each page row starts FullScreenActivity, and building that activity from the started
            // intent shows which fragment it puts in the frame.
            val screen = Robolectric.buildActivity(FullScreenActivity::class.java, started()).setup().get()
            assertEquals(page, screen.supportFragmentManager.findFragmentById(R.id.frame)!!.javaClass)
        }
        // The logo row starts its own activity, and the translate row opens an https page for
        // viewing.
        click(R.id.btnAddLogo)
        assertEquals(LogoActivity::class.java.name, started().component!!.className)
        click(R.id.btnTranslate)
        assertEquals(Intent.ACTION_VIEW to "https", started().let { it.action to it.data!!.scheme })
    }
}
