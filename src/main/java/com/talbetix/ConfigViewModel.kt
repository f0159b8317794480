/*
 * Drives a MeshCore radio's text CLI over a USB serial port and publishes what it learns through a
 * StateFlow of ConfigState, with one-off outcomes sent as ConfigEvent values. connect opens the
 * first port of the driver and waits for a CLI reply. It then reads every readable setting into
 * the loaded baseline that the screen compares edits against. save, reboot, sendAdvert and readAll
 * run through runOp, which holds the mutex and the busy flag. refreshStats only tries the mutex
 * and skips the refresh when it is taken. Every port action needs a successful connect first,
 * because a null cli turns each of them into a no-op.
 */
package com.talbetix

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talbetix.meshcore.ConfigFields
import com.talbetix.meshcore.MeshCoreCli
import com.talbetix.meshcore.RadioPresets
import com.talbetix.meshcore.StatsFormatter
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConfigViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * port and cli are set in connect and cleared together in closeLocked. Code that finds cli
     * null returns without touching the port.
     */
    private var port: UsbSerialPort? = null
    private var cli: MeshCoreCli? = null

    private val _state = MutableStateFlow(ConfigState())
    val state: StateFlow<ConfigState> = _state

    /**
     * Events are sent with tryEmit, which never suspends. An event that finds the four-slot buffer
     * full is dropped, not delivered.
     */
    private val _events = MutableSharedFlow<ConfigEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<ConfigEvent> = _events

    /**
     * connect and runOp wait for this lock with withLock, while refreshStats only calls tryLock,
     * so a stats refresh never queues behind a save.
     */
    private val mutex = Mutex() // one port op at a time
    /**
     * SimpleDateFormat keeps mutable state and log is called from IO coroutines, so every use of
     * it goes through synchronized.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    init {
        viewModelScope.launch(Dispatchers.IO) {
            val (list, note) = RadioPresets.load(getApplication())
            _state.update { it.copy(presets = list, presetSource = note) }
        }
    }

    fun log(msg: String) {
        // The whole log is split into lines on each call and only the last 300 non-empty lines are
        // kept. A message that contains newlines therefore counts as several lines toward that
        // cap.
        val stamped = "${synchronized(timeFmt) { timeFmt.format(Date()) }}  $msg"
        _state.update { s ->
            s.copy(log = (s.log.lines() + stamped).filter { it.isNotEmpty() }.takeLast(300).joinToString("\n"))
        }
    }

    private fun status(msg: String) = _state.update { it.copy(status = msg) }

    /** Open the device and read back every setting it reports. */
    fun connect(driver: UsbSerialDriver) {
        // This check only skips the call while a flagged op is running. Two calls that pass it
        // together are still serialized by the mutex.
        if (_state.value.busy) return
        viewModelScope.launch(Dispatchers.IO) {
            mutex.withLock {
                _state.update { it.copy(busy = true) }
                try {
                    // Closing first means a reconnect drops the previous port and cli before
                    // opening the new one.
                    closeLocked()
                    val usb = getApplication<Application>().getSystemService(Context.USB_SERVICE) as UsbManager
                    val conn = usb.openDevice(driver.device)
                        ?: error("Couldn't open USB device")
                    // Only the driver's first port is used.
                    val usbPort = driver.ports[0]
                    usbPort.open(conn)
                    // Set before init, so a failing init is closed by the catch below.
                    port = usbPort
                    val c = MeshCoreCli(usbPort).also { it.init() }
                    cli = c
                    status("Waiting for radio to answer…")
                    log("Connected to ${UsbHelper.describe(driver.device)}")
                    // waitForCli is followed by readAllLocked only when it returns a non-null
                    // reply. Any exception goes to the catch block, which closes the port.
                    val reply = c.waitForCli()
                    // A null reply means the radio never answered the CLI. The port is closed and
                    // connected stays false.
                    if (reply == null) {
                        closeLocked()
                        status("No reply from radio")
                        log("No CLI reply. This screen works with MeshCore Repeater / Room Server " +
                            "firmware. Companion firmware has no text CLI over USB.")
                        return@withLock
                    }
                    _state.update { it.copy(connected = true) }
                    log("Firmware: $reply")
                    readAllLocked()
                } catch (e: Exception) {
                    closeLocked()
                    status("Connect failed: ${e.message}")
                    log("Connect failed: ${e.message}")
                } finally {
                    // This also runs on the return@withLock path after a missing reply, so busy is
                    // always cleared.
                    _state.update { it.copy(busy = false) }
                }
            }
        }
    }

    fun readAll() = runOp { readAllLocked() }

    /**
     * Expects the mutex to be held, as it is when called from connect or from readAll through
     * runOp.
     */
    private fun readAllLocked() {
        val c = cli ?: return
        status("Reading settings…")
        val loaded = mutableMapOf<String, String>()
        // A key whose read times out or returns an error is left out of loaded, so the info lines
        // below drop it as well.
        for (key in listOf("radio", "role", "public.key")) readSetting(c, loaded, key)
        for (f in ConfigFields.ALL) if (f.readable) readSetting(c, loaded, f.key)

        // A timed-out ver reply becomes an empty string, and the Firmware line is then omitted.
        val version = c.command("ver", 1500) ?: ""
        val board = c.command("board", 1500)?.takeIf { it.isNotBlank() && !MeshCoreCli.isError(it) }
        // Only present values produce a line. For example, if board returns an error and role is
        // missing, info holds just the Firmware and Public key lines, and the key shows only its
        // first 16 characters.
        val info = listOf(
            board?.let { "Board: $it" },
            loaded["role"]?.let { "Role: $it" },
            version.takeIf { it.isNotBlank() }?.let { "Firmware: $it" },
            loaded["public.key"]?.let { "Public key: ${it.take(16)}…" },
        ).filterNotNull().joinToString("\n")

        _state.update {
            it.copy(
                info = info,
                loaded = loaded,
                loadedVersion = it.loadedVersion + 1,
            )
        }
        log("Read ${loaded.size} settings from radio.")
        status("Connected — settings loaded")
    }

    private fun readSetting(c: MeshCoreCli, out: MutableMap<String, String>, key: String) {
        val reply = c.command("get $key", 1500) ?: return
        if (!MeshCoreCli.isError(reply)) out[key] = reply
    }

    /**
     * Apply a batch of changes. [commands] is `(label, cli-command)`;
     * [newValues] is `field.key -> typed text`; the values the radio accepted become the new baseline.
     */
    fun save(
        commands: List<Pair<String, String>>,
        newValues: Map<String, String>,
        radioChanged: Boolean,
        syncClock: Boolean,
        rebootAfter: Boolean,
        clearGuest: Boolean = false,
    ) {
        runOp {
            val c = cli ?: return@runOp
            status("Saving…")
            var ok = 0
            val failed = mutableListOf<String>()
            val failedCmds = mutableSetOf<String>()
            var guestCleared = false
            for ((label, cmd) in commands) {
                val reply = c.command(cmd, 2500)
                // Commands that start with "password " are masked before they reach the log.
                val echo = if (cmd.startsWith("password ")) "password ****" else cmd
                when {
                    reply == null -> { failed += "$label (no reply)"; failedCmds += cmd; log("✗ $echo → no reply") }
                    MeshCoreCli.isError(reply) -> { failed += "$label ($reply)"; failedCmds += cmd; log("✗ $echo → $reply") }
                    else -> { ok++; log("✓ $echo → $reply") }
                }
            }
            if (clearGuest) {
                // The trailing space sends an empty value. The reply is ignored, and the read-back
                // below decides the result.
                c.command("set guest.password ", 2500)
                // Verify by read-back: count it as cleared only when the radio reports a blank value.
                val rb = c.command("get guest.password", 1500)
                // Only an empty-string reply counts as cleared. A timeout or any other text adds
                // an entry to failed.
                if (rb != null && rb.isEmpty()) {
                    guestCleared = true
                    ok++
                    log("✓ guest password cleared (read back blank)")
                } else {
                    failed += "Clear guest password (radio still reports: ${rb ?: "no reply"})"
                    log("✗ guest password not cleared → ${rb ?: "no reply"}")
                }
            }
            if (syncClock) {
                // Sends Unix time in whole seconds.
                val reply = c.command("time ${System.currentTimeMillis() / 1000}", 2000)
                log("Clock sync → ${reply ?: "no reply"}")
            }
            // Promote the accepted values to the loaded baseline instead of re-reading them.
            _state.update {
                // Keys in the accepted values override the old baseline. Keys that weren't sent, or
                // whose command failed, keep their last read value, so they still show as changed.
                val accepted = newValues.filter { (key, v) -> "set $key $v" !in failedCmds }
                val withGuest = if (guestCleared) accepted + ("guest.password" to "") else accepted
                it.copy(loaded = it.loaded + withGuest)
            }
            status(if (failed.isEmpty()) "Saved $ok setting(s)" else "Saved $ok, ${failed.size} failed")
            // A reboot is requested only when nothing failed. It emits Rebooting instead of Saved,
            // so the caller gets exactly one of the two events.
            if (rebootAfter && failed.isEmpty()) {
                rebootLocked(afterSave = true)
            } else {
                _events.tryEmit(ConfigEvent.Saved(ok, failed, radioChanged))
            }
        }
    }

    fun reboot() = runOp { rebootLocked(afterSave = false) }

    /** Pull the nerd-stats view. Skipped (not queued) while an op is running. */
    fun refreshStats() {
        // Returns early while busy or disconnected.
        if (_state.value.busy || cli == null) return
        viewModelScope.launch(Dispatchers.IO) {
            if (!mutex.tryLock()) return@launch
            try {
                // cli is checked again after locking, because a close can run between the first
                // check and tryLock.
                val c = cli ?: return@launch
                val core = c.commandMulti("stats-core")
                val radio = c.commandMulti("stats-radio")
                val packets = c.commandMulti("stats-packets")
                val neighbors = c.commandMulti("neighbors")
                val clock = c.command("clock", 1500)
                val pwrSrc = c.command("get pwrmgt.source", 1500)
                    ?.takeUnless { MeshCoreCli.isError(it) }
                // The current time in seconds is passed to the neighbor formatter along with the
                // neighbor reply.
                val nowSec = System.currentTimeMillis() / 1000
                val stats = buildString {
                    append("Core (battery, uptime):").append('\n'); append(StatsFormatter.block(core)).append('\n')
                    append("Radio:").append('\n'); append(StatsFormatter.block(radio)).append('\n')
                    append("Packets:").append('\n'); append(StatsFormatter.block(packets)).append('\n')
                    append("Neighbors (last 8 adverts heard):").append('\n')
                    append(StatsFormatter.neighbors(neighbors, nowSec)).append('\n')
                    if (clock != null) append("Radio clock: $clock").append('\n')
                    if (pwrSrc != null) append("Power source: $pwrSrc").append('\n')
                    append("Updated ${synchronized(timeFmt) { timeFmt.format(Date()) }}")
                }
                _state.update { it.copy(stats = stats) }
            } catch (e: Exception) {
                log("Stats error: ${e.message}")
            } finally {
                mutex.unlock()
            }
        }
    }

    fun sendAdvert() = runOp {
        // A missing cli and a timed-out reply both log as "no reply".
        val reply = cli?.command("advert", 2000) ?: "no reply"
        log("Advert → $reply")
    }

    private fun rebootLocked(afterSave: Boolean) {
        val c = cli ?: return
        log("Rebooting radio…")
        // The reply and any error are ignored and the timeout is short, because the link is closed
        // right after anyway.
        try { c.command("reboot", 300) } catch (_: Exception) {}
        closeLocked()
        status("Radio rebooting. Tap Connect to read settings again (wait ~5 s).")
        _events.tryEmit(ConfigEvent.Rebooting(afterSave))
    }

    /** Run a port operation off the main thread; failures land in the log. */
    private fun runOp(block: suspend () -> Unit) {
        // Same early busy skip as connect. The block runs under the mutex with busy set for its
        // whole duration.
        if (_state.value.busy) return
        viewModelScope.launch(Dispatchers.IO) {
            mutex.withLock {
                _state.update { it.copy(busy = true) }
                try {
                    block()
                } catch (e: Exception) {
                    log("Error: ${e.message}")
                    status("Error: ${e.message}")
                    // Any error in a block closes the connection, so the next operation needs a
                    // new connect.
                    closeLocked()
                } finally {
                    _state.update { it.copy(busy = false) }
                }
            }
        }
    }

    /**
     * The Locked suffix marks callers that hold the mutex. An exception from close is swallowed,
     * so the fields and the connected flag are always reset.
     */
    private fun closeLocked() {
        try { port?.close() } catch (_: Exception) {}
        port = null
        cli = null
        _state.update { it.copy(connected = false) }
    }

    override fun onCleared() {
        // Closes the port without taking the mutex.
        try { port?.close() } catch (_: Exception) {}
    }
}
