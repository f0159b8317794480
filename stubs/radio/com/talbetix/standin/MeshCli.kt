// Stand-in for a MeshCore repeater's serial CLI (see StandInRadio.kt): lines end in \r and each is
// answered with a "  -> " line, from settings and counters kept in memory.
package com.talbetix.standin

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

class MeshCli(private val board: String) {
    val settings = linkedMapOf(
        "radio" to "869.618,62.5,8,8", "role" to "repeater", "pwrmgt.source" to "usb",
        "public.key" to "3f9a0c51d2e84b7761a0c9e2f4b3d5a6c7e8f90112233445566778899aabbccd",
        "tx" to "22", "radio.rxgain" to "on", "name" to "Heltec Repeater", "lat" to "0.0", "lon" to "0.0",
        "owner.info" to "", "guest.password" to "guest", "repeat" to "on", "path.hash.mode" to "0",
        "flood.max" to "64", "loop.detect" to "off", "multi.acks" to "0", "advert.interval" to "120",
        "flood.advert.interval" to "12", "txdelay" to "0.5", "direct.txdelay" to "0.3", "rxdelay" to "0.0",
        "dutycycle" to "50", "int.thresh" to "14", "agc.reset.interval" to "0",
    )
    var adminPassword = "password"
        private set
    /** Written by the app's serial thread while a test reads it. */
    val received: MutableList<String> = CopyOnWriteArrayList()
    var reboots = 0
        private set

    private var bootAt = SystemClock.elapsedRealtime()
    /** Seconds the radio's clock runs ahead of the phone's; set by `time`. */
    private var clockOffset = 0L
    private var adverts = 0
    private val line = ByteArrayOutputStream()

    fun epochNow() = System.currentTimeMillis() / 1000 + clockOffset

    fun receive(bytes: ByteArray): ByteArray {
        val reply = StringBuilder()
        for (b in bytes) {
            when (val c = b.toInt() and 0xFF) {
                '\r'.code -> { answer(line.toString(Charsets.UTF_8.name()))?.let { reply.append("  -> ").append(it).append("\r\n") }; line.reset() }
                '\n'.code -> {}
                else -> line.write(c)
            }
        }
        return reply.toString().toByteArray()
    }

    private fun answer(cmd: String): String? {
        received += cmd
        val word = cmd.substringBefore(' ')
        val arg = cmd.substringAfter(' ', "")
        return when (word) {
            "" -> "MeshCore ${version()} on $board"
            "get" -> settings[arg]?.let { "> $it" } ?: "Error: unknown config: $arg"
            "set" -> {
                val key = arg.substringBefore(' ')
                if (key !in settings || key == "role" || key == "public.key") "Error: unknown config: $key"
                else { settings[key] = arg.substringAfter(' ', ""); "OK" }
            }
            "password" -> { adminPassword = arg; "OK - password changed" }
            "ver" -> version()
            "board" -> board
            "advert" -> { adverts++; "OK - Advert sent" }
            "reboot" -> { reboots++; bootAt = SystemClock.elapsedRealtime(); null }
            "time" -> arg.toLongOrNull()?.let { clockOffset = it - System.currentTimeMillis() / 1000; "OK - clock set" }
                ?: "Error: invalid time"
            "clock" -> "%tT - %<td/%<tm/%<tY UTC".format(java.util.Date(epochNow() * 1000))
            "stats-core" -> """{"battery_mv":4012,"uptime_secs":${(SystemClock.elapsedRealtime() - bootAt) / 1000},"errors":0,"queue_len":0}"""
            "stats-radio" -> """{"noise_floor":-112,"last_rssi":-87,"last_snr":9.25,"tx_air_secs":${adverts * 2},"rx_air_secs":41}"""
            "stats-packets" -> """{"recv":${NEIGHBOURS.size},"sent":$adverts,"flood_tx":$adverts,"direct_tx":0}"""
            "neighbors" -> NEIGHBOURS.joinToString("\r\n") { (id, ago, snr4) -> "$id:${epochNow() - ago}:$snr4" }
            else -> "Unknown command: $word"
        }
    }

    private fun version() = "v1.9.1 (Build: 12-Nov-2025)"

    companion object {
        /** Neighbour id, seconds since heard, SNR × 4. */
        val NEIGHBOURS = listOf(Triple("a1b2c3d4", 300L, 38), Triple("5e6f7081", 7500L, -26))
    }
}
