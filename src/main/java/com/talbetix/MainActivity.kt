/*
 * Drives one screen that lists attached USB serial devices and lets the user pick a firmware file,
 * board, flash offset, baud rate and erase option, then starts an upload after a confirmation
 * dialog. User actions go to the view model (loading a file, logging, flashing). Its state flow
 * comes back through render, which updates progress, text, enabled inputs and the offset labels.
 * The drivers list is shared state: refreshDevices replaces it, and the spinner listener,
 * openConfig and onFlashClicked read it by position, so its order must match the device spinner's
 * items. USB attach and detach broadcasts, and attach intents delivered to this activity, both
 * trigger a refresh.
 */
package com.talbetix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.talbetix.databinding.ActivityMainBinding
import com.hoho.android.usbserial.driver.UsbSerialDriver
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private val vm: FlasherViewModel by viewModels()
    private lateinit var usb: UsbManager
    private lateinit var permission: UsbPermissionRequester

    /** Serial drivers currently shown in the device spinner (parallel to its items). */
    private var drivers: List<UsbSerialDriver> = emptyList()

    /**
     * Firmware last seen by render, compared by reference so the offset labels are rebuilt only
     * when the state carries a different firmware object.
     */
    private var lastFw: Firmware? = null

    /**
     * Opens the system document picker for any MIME type; a cancelled pick yields null and is
     * ignored.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.loadFirmware(uri)
    }

    // Refresh the device list whenever a board is plugged in or removed.
    private val attachReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            refreshDevices()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        Background.install(b.bgImage, b.headerSpace)

        usb = getSystemService(Context.USB_SERVICE) as UsbManager
        permission = UsbPermissionRequester(this)

        // onFlashClicked uses board and baud spinner positions as direct indexes into BOARDS and
        // BAUDS, so these adapters must be built from the same lists in the same order.
        b.boardSpinner.adapter = simpleAdapter(BOARDS.map { it.first })
        b.baudSpinner.adapter = simpleAdapter(BAUDS.map { it.toString() })
        // Fills the offset spinner before any firmware is loaded, so the first entry reads plain
        // Auto-detect.
        updateOffsetChoices()

        b.refreshButton.setOnClickListener { refreshDevices() }
        b.pickButton.setOnClickListener { pickFile.launch(arrayOf("*/*")) }
        b.flashButton.setOnClickListener { onFlashClicked() }
        b.configButton.setOnClickListener { openConfig() }

        // Picking a different device re-guesses which board it is from its USB vendor id.
        b.deviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val d = drivers.getOrNull(position) ?: return
                // Vendor id 0x303A selects board entry 1; any other id selects entry 0.
                b.boardSpinner.setSelection(if (d.device.vendorId == 0x303A) 1 else 0)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Auto-refresh when a USB device is attached/detached
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // Not exported, so other apps cannot send to it while system broadcasts still arrive; it
        // is unregistered in onDestroy.
        ContextCompat.registerReceiver(this, attachReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED and restarts on return,
            // so render does not touch views while stopped and receives the current state again on
            // resume.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vm.state.collect { render(it) }
            }
        }

        refreshDevices()
    }

    /**
     * An attach intent delivered to this running instance triggers the same refresh as the
     * broadcast.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) refreshDevices()
    }

    override fun onDestroy() {
        unregisterReceiver(attachReceiver)
        super.onDestroy()
    }

    private fun simpleAdapter(items: List<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /**
     * With no drivers, a single placeholder entry is shown while drivers stays empty, so later
     * getOrNull lookups by position return null and flashing or config proceed as if no device
     * were selected.
     */
    private fun refreshDevices() {
        drivers = UsbHelper.findDrivers(usb)
        b.deviceSpinner.adapter = if (drivers.isEmpty()) {
            simpleAdapter(listOf("No radio found — plug in via USB-OTG"))
        } else {
            simpleAdapter(drivers.map { UsbHelper.describe(it.device) })
        }
        if (drivers.isNotEmpty()) vm.log("Found ${drivers.size} serial device(s).")
    }

    /**
     * Rewrites the Auto label to say which offset Auto will pick, using the same looksMerged rule
     * as onFlashClicked; for example, a merged image reads Auto → 0x0. The selected position is
     * read before the adapter swap and restored after, so an explicit 0x0 or 0x10000 choice
     * survives loading a new file. coerceAtLeast(0) turns the no-selection value -1 into Auto.
     */
    private fun updateOffsetChoices(fw: Firmware? = null) {
        val autoLabel = when {
            fw == null -> "Auto-detect"
            fw.looksMerged -> "Auto → 0x0 (full/merged image detected)"
            else -> "Auto → 0x10000 (app-only update image)"
        }
        val current = b.offsetSpinner.selectedItemPosition.coerceAtLeast(0)
        b.offsetSpinner.adapter = simpleAdapter(
            listOf(
                autoLabel,
                "0x0 — full image (merged / factory .bin)",
                "0x10000 — app update only",
            )
        )
        b.offsetSpinner.setSelection(current)
    }

    private fun render(s: UiState) {
        b.progressBar.progress = s.progress
        b.statusText.text = s.status
        b.logText.text = s.log

        // While busy, every input is disabled; the flash button additionally needs loaded
        // firmware, so the line after the loop overrides its value.
        val inputs = listOf(
            b.flashButton, b.pickButton, b.refreshButton, b.deviceSpinner,
            b.boardSpinner, b.offsetSpinner, b.eraseCheck, b.baudSpinner, b.configButton,
        )
        inputs.forEach { it.isEnabled = !s.busy }
        b.flashButton.isEnabled = !s.busy && s.firmware != null

        // %,d groups digits, for example 1048576 bytes shows as 1,048,576 in an English locale.
        b.firmwareText.text = s.firmware?.let { "%s  (%,d bytes)".format(it.name, it.data.size) }
            ?: "No file selected"

        if (s.firmware !== lastFw) {
            lastFw = s.firmware
            updateOffsetChoices(s.firmware)
        }

        if (s.busy) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        if (s.promptConfigure) {
            // promptConfigure is reported back as shown on the same render that raises the dialog.
            vm.configurePromptShown()
            AlertDialog.Builder(this)
                .setTitle("Upload complete")
                .setMessage(
                    "The firmware is on the radio. Configure its settings " +
                        "(region, name, passwords…) now?\n\n" +
                        "The radio needs a few seconds to boot; the next screen waits for it."
                )
                .setPositiveButton("Configure") { _, _ -> openConfig() }
                .setNegativeButton("Not now", null)
                .show()
        }
    }

    /** Open the config screen, handing it the selected device if there is one. */
    private fun openConfig() {
        // The device spinner position indexes drivers; with the placeholder entry or no selection,
        // getOrNull gives null and the config screen opens without a device extra.
        val d = drivers.getOrNull(b.deviceSpinner.selectedItemPosition)
        val intent = Intent(this, ConfigActivity::class.java)
        if (d != null) intent.putExtra(ConfigActivity.EXTRA_DEVICE, d.device.deviceName)
        startActivity(intent)
    }

    private fun onFlashClicked() {
        val d = drivers.getOrNull(b.deviceSpinner.selectedItemPosition)
        if (d == null) {
            vm.log("No radio selected. Plug it in and tap Refresh.")
            return
        }
        // Without firmware the click does nothing; render normally keeps the button disabled in
        // that case.
        val fw = vm.state.value.firmware ?: return
        // Position 0 is Auto: merged images go to 0x0 and app-only images to 0x10000. Positions 1
        // and 2 force an offset regardless of the file.
        val offset = when (b.offsetSpinner.selectedItemPosition) {
            1 -> 0x0
            2 -> 0x10000
            else -> if (fw.looksMerged) 0x0 else 0x10000
        }
        // Spinner positions index BOARDS and BAUDS directly; for example, baud position 2 gives
        // 115200.
        val opts = FlashOptions(
            flashSize = BOARDS[b.boardSpinner.selectedItemPosition].second,
            offset = offset,
            eraseFirst = b.eraseCheck.isChecked,
            baud = BAUDS[b.baudSpinner.selectedItemPosition],
        )

        // Warnings appear only when a forced offset disagrees with looksMerged; Auto always agrees
        // with it, so Auto never adds one.
        val msg = buildString {
            // %X prints the offset in uppercase hex, so 65536 shows as 0x10000.
            append("Upload %s\nat 0x%X to %s?"
                .format(fw.name, offset, BOARDS[b.boardSpinner.selectedItemPosition].first))
            if (opts.eraseFirst) append(
                "\n\nThe whole flash will be erased first. " +
                    "All settings and keys on the radio will be lost."
            )
            if (offset == 0x10000 && fw.looksMerged) append(
                "\n\nWarning: this looks like a full image but you chose 0x10000."
            )
            if (offset == 0x0 && !fw.looksMerged) append(
                "\n\nWarning: this looks like an app-only image but you chose 0x0 — " +
                    "the board may not boot."
            )
        }

        // Permission is requested only after the user confirms, and flashing starts only if it is
        // granted. d and opts are captured at click time, so later spinner changes do not alter
        // this upload.
        AlertDialog.Builder(this)
            .setTitle("Ready to upload")
            .setMessage(msg)
            .setPositiveButton("Upload") { _, _ ->
                permission.request(d.device) { granted ->
                    if (granted) vm.flash(d, opts)
                    else vm.log("USB permission denied.")
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    companion object {
        /**
         * Flash sizes are in bytes, for example 8 * MB = 8,388,608.
         */
        private const val MB = 1024 * 1024

        private val BOARDS: List<Pair<String, Int>> = listOf(
            "Heltec V3 (ESP32-S3, 8 MB flash)" to 8 * MB,
            "Heltec V4 (ESP32-S3, 16 MB flash)" to 16 * MB,
        )

        /**
         * Ordered fastest first, so spinner position 0, the initial selection, means 921600.
         */
        private val BAUDS = listOf(921_600, 460_800, 115_200)
    }
}
