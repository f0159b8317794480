package com.talbetix.meshcore

import android.os.SystemClock
import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.ByteArrayOutputStream

/**
 * MeshCore serial CLI at 115200 8N1.
 *
 * Replies are read line by line; the value is the trimmed text after the
 * "-> " marker.
 */
class MeshCoreCli(private val port: UsbSerialPort) {

    private val buf = ByteArray(4096)

    fun init() {
        port.setParameters(115200, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
        // Release DTR/RTS; failures are ignored.
        try { port.setDTR(false); port.setRTS(false) } catch (_: Exception) {}
    }

    private fun now() = SystemClock.elapsedRealtime()

    /** Drain any stale bytes before a command. */
    private fun drain() {
        repeat(50) {
            val n = port.read(buf, 20)
            if (n <= 0) return
        }
    }

    /**
     * Send one CLI command and return the cleaned reply, or null on timeout.
     * Blocking -- call from a background thread.
     */
    fun command(cmd: String, timeoutMs: Long = 2000): String? {
        drain()
        port.write("$cmd\r".toByteArray(), 2000)

        val deadline = now() + timeoutMs
        val line = ByteArrayOutputStream()
        while (now() < deadline) {
            val n = port.read(buf, (deadline - now()).coerceIn(1, 200).toInt())
            for (i in 0 until maxOf(n, 0)) {
                val b = buf[i].toInt() and 0xFF
                if (b == '\n'.code) {
                    val raw = line.toString(Charsets.UTF_8.name())
                    parse(raw)?.let { return it }
                    line.reset() // line without a reply marker; keep reading
                } else {
                    line.write(b)
                }
            }
        }
        // No newline seen in time: try what we have
        return parse(line.toString(Charsets.UTF_8.name()))
    }

    /**
     * Like [command], but collects every reply line until no data has arrived
     * for [idleMs]. The first line carrying a "-> " marker is parsed as in
     * [command]; every non-blank line after it is kept as is.
     * Returns the lines joined with '\n', or null if no reply line arrived in time.
     * Blocking -- call from a background thread.
     */
    fun commandMulti(cmd: String, timeoutMs: Long = 3000, idleMs: Long = 400): String? {
        drain()
        port.write("$cmd\r".toByteArray(), 2000)

        val deadline = now() + timeoutMs
        val line = ByteArrayOutputStream()
        val out = mutableListOf<String>()
        var headerSeen = false
        var lastData = now()
        while (now() < deadline && (!headerSeen || now() - lastData <= idleMs)) {
            val n = port.read(buf, 100)
            if (n > 0) lastData = now()
            for (i in 0 until maxOf(n, 0)) {
                val b = buf[i].toInt() and 0xFF
                if (b == '\n'.code) {
                    val raw = line.toString(Charsets.UTF_8.name()).trim()
                    line.reset()
                    if (!headerSeen) {
                        parse(raw)?.let { headerSeen = true; if (it.isNotEmpty()) out.add(it) }
                    } else if (raw.isNotBlank()) {
                        out.add(raw.trim())
                    }
                } else {
                    line.write(b)
                }
            }
        }
        // Flush any final partial (no trailing LF)
        if (line.size() > 0) {
            val raw = line.toString(Charsets.UTF_8.name()).trim()
            if (!headerSeen) { parse(raw)?.let { headerSeen = true; out.add(it) } }
            else if (raw.isNotBlank()) out.add(raw)
        }
        return if (headerSeen) out.joinToString("\n") else null
    }

    private fun parse(raw: String): String? {
        val t = raw.trim()
        val idx = t.indexOf("-> ")
        if (idx < 0) return null            // no reply marker on this line
        return t.substring(idx + 3).trim().removePrefix("> ").removePrefix(">").trim()
    }

    /**
     * Probe until the device answers. Returns any reply seen, or null if
     * nothing in time.
     */
    fun waitForCli(timeoutMs: Long = 12_000): String? {
        val deadline = now() + timeoutMs
        try { port.write("\r".toByteArray(), 500) } catch (_: Exception) {}
        while (now() < deadline) {
            val r = command("", 1200)  // empty line just prompts a reply
            if (!r.isNullOrBlank()) return r
        }
        return null
    }

    companion object {
        /** True if the reply looks like an error message rather than a value. */
        fun isError(reply: String): Boolean {
            val l = reply.lowercase()
            return l.startsWith("err") || l.contains("unknown")
                || l.contains("invalid") || l.contains("not supported") || l.startsWith("fail")
        }
    }
}
