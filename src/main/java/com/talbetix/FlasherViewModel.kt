/*
 * Keeps the flasher screen's state in one StateFlow and drives firmware loading and flashing from
 * it. loadFirmware reads the picked file on the IO dispatcher and inspects its header bytes. It
 * stores the result as the firmware that flash later writes. flash checks that the image fits,
 * marks the state busy, opens the first serial port of the USB device and runs the EspLoader steps
 * in a fixed order. Progress and log lines come back through status and log. The finally block
 * closes the port and clears busy whether the run succeeds or fails.
 */
package com.talbetix

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbetix.esp.EspLoader
import com.talbetix.esp.SerialTransport
import com.hoho.android.usbserial.driver.UsbSerialDriver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlasherViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    fun log(msg: String) {
        // log is also called from the IO coroutine through the loader callback, and
        // SimpleDateFormat is not thread-safe, so formatting is done under a lock.
        val line = "${synchronized(timeFmt) { timeFmt.format(Date()) }}  $msg"
        // Keeps only the last 400 lines and drops empty ones. For example, the initial "" log
        // splits into [""], so the first real line is stored without a leading blank line.
        _state.update { it.copy(log = (it.log.lines() + line).takeLast(400).filter { l -> l.isNotEmpty() }.joinToString("\n")) }
    }

    private fun status(msg: String, progress: Int? = null) {
        // A null progress leaves the bar where it was, so text-only updates don't reset it.
        _state.update { it.copy(status = msg, progress = progress ?: it.progress) }
    }

    fun configurePromptShown() {
        _state.update { it.copy(promptConfigure = false) }
    }

    fun loadFirmware(uri: Uri) {
        viewModelScope.launch {
            try {
                val fw = withContext(Dispatchers.IO) {
                    val ctx = getApplication<Application>()
                    // The name comes from the provider's display name, then the URI's last path
                    // segment, then "firmware.bin".
                    val name = ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                        val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (c.moveToFirst() && i >= 0) c.getString(i) else null
                    } ?: uri.lastPathSegment ?: "firmware.bin"
                    // A null stream throws here, and the catch below turns that into a log line.
                    val data = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    analyze(name, data)
                }
                _state.update { it.copy(firmware = fw) }
                log("Loaded %s (%,d bytes)".format(fw.name, fw.data.size))
                if (!fw.validMagic) log("WARNING: file doesn't start with ESP image magic 0xE9 — is this really an ESP32 .bin?")
            } catch (e: Exception) {
                log("Could not read file: ${e.message}")
            }
        }
    }

    private fun analyze(name: String, data: ByteArray): Firmware {
        // Kotlin bytes are signed, so each byte is masked to 0–255 before being compared with
        // 0xE9.
        val validMagic = data.isNotEmpty() && (data[0].toInt() and 0xFF) == 0xE9
        // Requiring a size above 0x8002 keeps index 0x8001 in range. A file counts as merged if it
        // has these two bytes or a name containing "merged" or "factory".
        val hasImageMagic = data.size > 0x8002 &&
                (data[0x8000].toInt() and 0xFF) == 0xAA && (data[0x8001].toInt() and 0xFF) == 0x50
        val looksMerged = hasImageMagic || name.lowercase().let { it.contains("merged") || it.contains("factory") }
        return Firmware(name, data, looksMerged, validMagic)
    }

    fun flash(driver: UsbSerialDriver, opts: FlashOptions) {
        val fw = _state.value.firmware ?: return
        // Busy is set synchronously before the launch below, so a second call made while flashing
        // returns here.
        if (_state.value.busy) return

        // Widening to Long avoids Int overflow. For example, offset 0x10000 plus 0x7F0000 bytes
        // equals 0x800000, which exactly fills 8 MB and is allowed.
        if (opts.offset.toLong() + fw.data.size > opts.flashSize) {
            log("ERROR: image (0x%X bytes at 0x%X) is larger than the %d MB flash.".format(
                fw.data.size, opts.offset, opts.flashSize / 1048576))
            return
        }

        _state.update { it.copy(busy = true, progress = 0, status = "Connecting…") }
        viewModelScope.launch(Dispatchers.IO) {
            val manager = getApplication<Application>().getSystemService(Context.USB_SERVICE) as UsbManager
            // Only the first port of the driver is used.
            val port = driver.ports[0]
            try {
                val conn = manager.openDevice(driver.device)
                    ?: throw IllegalStateException("Couldn't open USB device (permission denied?)")
                port.open(conn)
                val transport = SerialTransport(port).also { it.setBaud(115200) }
                // For this vendor ID, the baud change below is skipped.
                val usesNativeUsb = driver.device.vendorId == 0x303A // Espressif → native USB Serial/JTAG

                val loader = EspLoader(transport, usesNativeUsb) { log(it) }
                loader.connect()
                val chip = loader.detectChip()
                log("Chip: $chip")
                if (chip != "ESP32-S3") log("WARNING: Heltec V3/V4 should be ESP32-S3. Continuing anyway.")

                loader.spiAttach()
                // The flash size is set after SPI attach and before any erase or write.
                loader.setFlashSize(opts.flashSize)
                if (!usesNativeUsb && opts.baud != 115200) loader.changeBaud(opts.baud)

                if (opts.eraseFirst) {
                    status("Erasing…", 0)
                    loader.eraseAll(opts.flashSize) { status("Erasing… $it%", it) }
                }
                status("Writing…", 0)
                loader.flash(fw.data, opts.offset) { status("Writing… $it%", it) }
                // The reset runs only after the write returns without throwing.
                loader.hardReset()

                status("Done! Firmware flashed and verified.", 100)
                log("SUCCESS")
                _state.update { it.copy(promptConfigure = true) }
            } catch (e: Exception) {
                log("FAILED: ${e.message ?: e.javaClass.simpleName}")
                status("Failed: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // Close errors are ignored so that busy is always cleared.
                try { port.close() } catch (_: Exception) {}
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
