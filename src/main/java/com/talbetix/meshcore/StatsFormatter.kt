package com.talbetix.meshcore

import org.json.JSONObject
import java.util.Locale

/**
 * Plain-text renderer for repeater status and neighbour replies.
 *
 * Replies are not assumed to be JSON:
 *  - [block] pretty-prints a JSON object when it IS JSON, otherwise prints the
 *    raw reply verbatim (never dropped).
 *  - [neighbors] decodes "id:heard_at:snr*4" lines, turning the heard
 *    timestamp into "X ago", and skipping unparseable rows rather than
 *    garbling them.
 */
object StatsFormatter {

    /** "69732" seconds -> "19h 22m" (compact, human). */
    fun duration(secs: Long): String {
        // 69732 gives 0d 19h 22m 12s, shown as "19h 22m"; seconds appear only under an hour.
        val d = secs / 86400; val h = (secs % 86400) / 3600
        val m = (secs % 3600) / 60; val s = secs % 60
        return when {
            d > 0 -> "${d}d ${h}h ${m}m"
            h > 0 -> "${h}h ${m}m"
            else -> "${m}m ${s}s"
        }
    }

    private fun prettyKey(k: String): String = k.replace('_', ' ').replaceFirstChar { it.uppercase() }

    private fun prettyValue(k: String, v: Any): String {
        val key = k.lowercase(Locale.US)
        // Numbers sent as strings are formatted too.
        val num = (v as? Number)?.toDouble() ?: v.toString().toDoubleOrNull()
        return when {
            // First matching branch wins, so a millivolt key never reaches the uptime or SNR
            // checks; 3700 becomes "3.70 V".
            num != null && (key.endsWith("_mv") || key == "mv" || key.contains("millivolt")) ->
                String.format(Locale.US, "%.2f V", num / 1000.0)
            num != null && (key.contains("uptime") || key.endsWith("_secs")) && !key.contains("air") ->
                duration(num.toLong())
            num != null && key.contains("air") && key.contains("sec") ->
                duration(num.toLong())
            num != null && (key.contains("rssi") || key.contains("noise")) ->
                "${num.toInt()} dBm"
            num != null && key.contains("snr") ->
                String.format(Locale.US, "%.1f dB", num)
            else -> v.toString()
        }
    }

    /**
     * The friendly multi-line block for the stored raw status reply. JSON ->
     * pretty key/value list; anything else -> the reply verbatim (no data lost).
     */
    fun block(raw: String?): String {
        if (raw.isNullOrBlank()) return "  (no reply)"
        val text = raw.trim()
        // JSON arrays and other text go to the verbatim path.
        if (text.startsWith("{")) {
            try {
                val obj = JSONObject(text)
                return obj.keys().asSequence().joinToString("\n") { k ->
                    "  ${prettyKey(k)}: ${prettyValue(k, obj.get(k))}"
                }
            } catch (_: Exception) { /* not valid JSON -> fall through to verbatim */ }
        }
        // Verbatim: show every line the repeater sent, never drop info.
        return text.lines().joinToString("\n") { "  $it" }
    }

    /** Neighbour lines ("id:heard_at:snr*4") -> readable list,
     *  turning the heard timestamp into a relative "X ago". */
    fun neighbors(raw: String?, nowEpoch: Long): String {
        // A blank reply yields no rows and prints "(none heard yet)", not "(no reply)".
        if (raw == null) return "  (no reply)"
        val rows = raw.lines().mapNotNull { line ->
            val p = line.trim().split(":")
            if (p.size < 3) return@mapNotNull null
            val heardAt = p[1].toLongOrNull() ?: return@mapNotNull null // unknown -> skip, never garble
            // Field 2 holds SNR times four, so "-26" becomes -6.5 dB; an unparseable value prints
            // "?".
            val snr = p[2].toDoubleOrNull()?.div(4.0)
            // Field 1 is used as an absolute epoch, not an age; 0 or a value after nowEpoch prints
            // "time unknown" instead of a negative duration.
            val heard = if (heardAt in 1..nowEpoch)
                "${duration(nowEpoch - heardAt)} ago" else "time unknown"
            "  ${p[0]}   SNR ${snr?.let { String.format(Locale.US, "%.1f dB", it) } ?: "?"}   heard $heard"
        }
        return if (rows.isEmpty()) "  (none heard yet)" else rows.joinToString("\n")
    }
}
