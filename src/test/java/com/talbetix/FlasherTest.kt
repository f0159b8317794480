package com.talbetix

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.hardware.usb.UsbManager
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.Spinner
import com.talbetix.standin.StandInRadio
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class FlasherTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.select(radio: StandInRadio) {
        val sp = view<Spinner>(R.id.deviceSpinner)
        // Matches the spinner entry by UsbHelper.describe's text. idleMain runs the selection
        // callback, which also picks the board.
        sp.setSelection((0 until sp.count).first { sp.adapter.getItem(it) == UsbHelper.describe(radio.device) })
        idleMain()
    }

    private fun MainActivity.pick(name: String, data: ByteArray) {
        // Writes the file to the cache directory so that a file Uri can be handed back as the
        // picker's result.
        val f = File(app.cacheDir, name).apply { writeBytes(data) }
        view<Button>(R.id.pickButton).performClick()
        // The activity's ACTION_OPEN_DOCUMENT launch is caught, then answered with RESULT_OK and
        // the file's Uri.
        val started = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // The file is read off the main thread, so this waits until firmwareText names it.
        waitUntil("firmware loaded") { text(R.id.firmwareText).startsWith(name) }
    }

    /** Taps Flash and Upload, then answers the USB permission request as the system would. */
    private fun MainActivity.flash(grant: Boolean = true) {
        view<Button>(R.id.flashButton).performClick()
        // Confirms the Flash and Upload dialog before answering permission.
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        answerUsbPermission(grant)
    }

    private fun MainActivity.awaitEnd() =
        waitUntil("flash end") { text(R.id.statusText).let { it.startsWith("Done") || it.startsWith("Failed") } && view<Button>(R.id.refreshButton).isEnabled }

    /**
     * Byte 0 is set to 0xE9 so that the image passes the magic check.
     */
    private fun image(size: Int) = Random(size).nextBytes(size).also { it[0] = 0xE9.toByte() }

    @Test
    fun listsRadiosPicksBoardAndRefreshesOnAttach() {
        val v4 = StandInRadio.v4().attach()
        val v3 = StandInRadio.v3().attach()
        val a = start()
        val devices = a.view<Spinner>(R.id.deviceSpinner)
        // v3 is listed before v4 although it was attached second.
        assertEquals(listOf(UsbHelper.describe(v3.device), UsbHelper.describe(v4.device)),
            (0 until devices.count).map { devices.adapter.getItem(it) })
        assertEquals("CP210x USB-UART (Heltec V3)  [10C4:EA60]", devices.adapter.getItem(0))
        a.select(v4)
        assertTrue((a.view<Spinner>(R.id.boardSpinner).selectedItem as String).startsWith("Heltec V4"))
        a.select(v3)
        assertTrue((a.view<Spinner>(R.id.boardSpinner).selectedItem as String).startsWith("Heltec V3"))

        StandInRadio("/dev/bus/usb/001/005", 0x1A86, 0x7523, "CH340 radio", 4 shl 20).attach()
        // The attach broadcast alone makes the list refresh, without tapping Refresh.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        waitUntil("third radio") { devices.count == 3 }
        // The new radio is listed at position 1, between the two others.
        assertEquals("CH34x USB-UART  [1A86:7523]", devices.adapter.getItem(1))
        v3.detach()
        // Refresh rebuilds the list at once, so the detached radio is gone without a wait.
        a.view<Button>(R.id.refreshButton).performClick()
        assertEquals(2, devices.count)
    }

    @Test
    fun pickedFileShowsNameSizeMagicAndOffsetGuess() {
        val a = start()
        // 0x9000 is 36,864 bytes, shown with grouping. Byte 0 is zero, so the magic warning is
        // logged.
        a.pick("app.bin", ByteArray(0x9000).also { it[0x8000] = 0xAA.toByte(); it[0x8001] = 0x50 })
        assertEquals("app.bin  (36,864 bytes)", a.text(R.id.firmwareText))
        assertTrue(a.text(R.id.logText).contains("doesn't start with ESP image magic 0xE9"))
        assertTrue((a.view<Spinner>(R.id.offsetSpinner).selectedItem as String).startsWith("Auto → 0x0 "))
        // A name with "factory" guesses offset 0x0. update.bin guesses 0x10000, the same as the
        // app.bin pick.
        a.pick("firmware-factory.bin", image(100))
        assertTrue((a.view<Spinner>(R.id.offsetSpinner).selectedItem as String).startsWith("Auto → 0x0 "))
        a.pick("update.bin", image(100))
        assertTrue((a.view<Spinner>(R.id.offsetSpinner).selectedItem as String).startsWith("Auto → 0x10000 "))
        // Only app.bin lacks the 0xE9 first byte, so the warning appears exactly once.
        assertEquals(1, a.text(R.id.logText).split("WARNING: file doesn't start").size - 1)
    }

    @Test
    fun flashesAppImageToV4AndOffersConfigure() {
        // The V4 starts without USB permission, and flash() grants it after the confirm.
        val v4 = StandInRadio.v4().attach(hasPermission = false)
        val a = start()
        a.select(v4)
        val fw = image(300_000)
        a.pick("update.bin", fw)
        a.flash()
        a.awaitEnd()
        assertEquals("Done! Firmware flashed and verified.", a.text(R.id.statusText))
        assertEquals(100, a.view<ProgressBar>(R.id.progressBar).progress)
        val log = a.text(R.id.logText)
        for (line in listOf("Synced with ROM bootloader.", "Chip: ESP32-S3", "Writing 300,000 bytes", "Verify OK (", "SUCCESS"))
            assertTrue(line, log.contains(line))
        // The image lands at 0x10000, the offset guessed for update.bin.
        assertArrayEquals(fw, v4.rom.flash.copyOfRange(0x10000, 0x10000 + fw.size))
        // 16 shl 20 is 16,777,216 bytes, the flash size set for this board.
        assertEquals(16 shl 20, v4.rom.flashSizeSet)

        val done = latestDialog()
        assertEquals("The firmware is on the radio.", done.message.substringBefore(" Configure"))
        // The positive button opens ConfigActivity for the radio just flashed.
        done.click(DialogInterface.BUTTON_POSITIVE)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, next.component!!.className)
        assertEquals(v4.deviceName, next.getStringExtra("device_name"))
    }

    @Test
    fun flashesMergedImageToV3AfterEraseAtChosenBaud() {
        val v3 = StandInRadio.v3().attach()
        val a = start()
        a.select(v3)
        a.view<Spinner>(R.id.baudSpinner).setSelection(1)
        a.view<CheckBox>(R.id.eraseCheck).isChecked = true
        val fw = image(65_536)
        a.pick("heltec_v3-merged.bin", fw)
        // No permission answer is needed here because this V3 was attached with permission.
        a.view<Button>(R.id.flashButton).performClick()
        val confirm = latestDialog()
        // A "merged" file name goes to offset 0x0.
        assertTrue(confirm.message.contains("at 0x0 to Heltec V3"))
        assertTrue(confirm.message.contains("The whole flash will be erased first."))
        confirm.click(DialogInterface.BUTTON_POSITIVE)
        a.awaitEnd()
        val log = a.text(R.id.logText)
        for (line in listOf("classic reset", "Baud rate changed to 460800", "Erase complete.", "Verify OK ("))
            assertTrue(line, log.contains(line))
        assertEquals(460800, v3.rom.baud)
        assertEquals(460800, v3.baud)
        assertArrayEquals(fw, v3.rom.flash.copyOf(fw.size))
        // Everything after the image, up to 8 shl 20 = 8,388,608 bytes, must read 0xFF, showing
        // the erase covered the whole flash.
        assertTrue(v3.rom.flash.copyOfRange(fw.size, 8 shl 20).all { it == 0xFF.toByte() })
    }

    @Test
    fun refusesOversizeImageAndDeniedPermission() {
        val v3 = StandInRadio.v3().attach(hasPermission = false)
        val a = start()
        a.pick("update.bin", image(8 shl 20))
        // The first attempt is denied. The second is granted but refused for size, before any
        // bootloader or CLI traffic.
        a.flash(grant = false)
        waitUntil("denied") { a.text(R.id.logText).contains("USB permission denied.") }
        a.flash()
        waitUntil("size error") { a.text(R.id.logText).contains("is larger than the 8 MB flash.") }
        assertTrue(v3.rom.commands.isEmpty() && v3.cli.received.isEmpty())
    }

    @Test
    fun silentRadioFailsAndFlashIsEnabledAgain() {
        val v4 = StandInRadio.v4().attach().apply { silent = true }
        val a = start()
        a.select(v4)
        a.pick("update.bin", image(1000))
        a.flash()
        a.awaitEnd()
        // A silent radio never syncs. The flash fails with this status and Flash is enabled again
        // for a retry.
        assertTrue(a.text(R.id.statusText).startsWith("Failed: Could not talk to the bootloader."))
        assertTrue(a.view<Button>(R.id.flashButton).isEnabled)
    }
}
