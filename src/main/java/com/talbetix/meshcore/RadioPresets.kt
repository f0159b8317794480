/*
 * Supplies the suggested radio presets by trying a live download first, then the last good
 * download kept in shared preferences, then the JSON table embedded below. parse turns any of
 * these JSON texts into RadioPreset objects and is shared by all three paths, while load picks the
 * source and returns a label naming it with the list. The only state is one preferences entry,
 * which load writes after a live parse gives a non-empty list and reads when the download or its
 * parse fails.
 */
package com.talbetix.meshcore

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object RadioPresets {
    const val URL_CONFIG = "https://api.meshcore.nz/api/v1/config"
    private const val PREFS = "presets"
    private const val KEY = "json"

    // Bundled fallback used when neither the live list nor a saved copy is available.
    private val BUILT_IN = """
{"suggested_radio_settings":{"entries":[
{"title":"Australia","frequency":"915.800","spreading_factor":"10","bandwidth":"250","coding_rate":"5","network_settings":{"path_hash_size":2}},
{"title":"Australia (Narrow)","frequency":"916.575","spreading_factor":"7","bandwidth":"62.5","coding_rate":"7","network_settings":{"path_hash_size":2}},
{"title":"Australia (Mid)","frequency":"915.075","spreading_factor":"9","bandwidth":"125","coding_rate":"5","network_settings":{"path_hash_size":2}},
{"title":"Australia: SA, WA","frequency":"923.125","spreading_factor":"8","bandwidth":"62.5","coding_rate":"8","network_settings":{"path_hash_size":2}},
{"title":"Australia: QLD","frequency":"923.125","spreading_factor":"8","bandwidth":"62.5","coding_rate":"5","network_settings":{"path_hash_size":2}},
{"title":"Brazil","frequency":"923.125","spreading_factor":"8","bandwidth":"62.5","coding_rate":"8"},
{"title":"Canada","frequency":"910.525","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5","network_settings":{"path_hash_size":3}},
{"title":"Costa Rica","frequency":"910.525","spreading_factor":"11","bandwidth":"125","coding_rate":"5"},
{"title":"EU/UK (Narrow)","frequency":"869.618","spreading_factor":"8","bandwidth":"62.5","coding_rate":"8"},
{"title":"EU/UK (Deprecated)","frequency":"869.525","spreading_factor":"11","bandwidth":"250","coding_rate":"5"},
{"title":"Czech Republic (Narrow)","frequency":"869.432","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5","network_settings":{"path_hash_size":2}},
{"title":"EU 433MHz (Long Range)","frequency":"433.650","spreading_factor":"11","bandwidth":"250","coding_rate":"5"},
{"title":"EU 433MHz (Narrow)","frequency":"433.650","spreading_factor":"8","bandwidth":"62.5","coding_rate":"8"},
{"title":"Hungary","frequency":"869.618","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5","network_settings":{"path_hash_size":2}},
{"title":"Netherlands","frequency":"869.618","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5"},
{"title":"Netherlands (Limburg)","frequency":"869.618","spreading_factor":"8","bandwidth":"62.5","coding_rate":"8","network_settings":{"path_hash_size":2}},
{"title":"New Zealand (Narrow)","frequency":"917.375","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5","network_settings":{"path_hash_size":2}},
{"title":"New Zealand (Gisborne)","frequency":"917.375","spreading_factor":"11","bandwidth":"250","coding_rate":"5","network_settings":{"path_hash_size":1}},
{"title":"Portugal 433","frequency":"433.375","spreading_factor":"9","bandwidth":"62.5","coding_rate":"6"},
{"title":"Portugal 868","frequency":"869.618","spreading_factor":"7","bandwidth":"62.5","coding_rate":"6"},
{"title":"Slovakia","frequency":"869.618","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5","network_settings":{"path_hash_size":2}},
{"title":"Switzerland","frequency":"869.618","spreading_factor":"8","bandwidth":"62.5","coding_rate":"8"},
{"title":"Thailand","frequency":"921","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5"},
{"title":"USA","frequency":"910.525","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5"},
{"title":"USA - Southern California","frequency":"927.875","spreading_factor":"7","bandwidth":"62.5","coding_rate":"5","network_settings":{"path_hash_size":3}},
{"title":"Vietnam (Narrow)","frequency":"920.250","spreading_factor":"8","bandwidth":"62.5","coding_rate":"5"},
{"title":"Vietnam (Deprecated)","frequency":"920.250","spreading_factor":"11","bandwidth":"250","coding_rate":"5"}
]}}
""".trimIndent()

    /**
     * Accepts settings either wrapped in a "config" object or at the top level of the document.
     * Frequency and bandwidth stay as text, so "921" and "62.5" are kept exactly as written, while
     * spreading factor and coding rate must be integer strings.
     */
    fun parse(json: String): List<RadioPreset> {
        val root = JSONObject(json)
        val cfg = root.optJSONObject("config") ?: root
        // A missing required key throws JSONException, and a non-integer such as "7.5" throws
        // NumberFormatException below, so one bad entry fails the whole list rather than being
        // skipped.
        val entries = cfg.getJSONObject("suggested_radio_settings").getJSONArray("entries")
        return (0 until entries.length()).map { i ->
            val o = entries.getJSONObject(i)
            // pathHashSize is null when network_settings or its path_hash_size key is absent; for
            // example, Brazil gives null and Canada gives 3.
            val ns = o.optJSONObject("network_settings")
            RadioPreset(
                title = o.getString("title"),
                frequency = o.getString("frequency"),
                bandwidth = o.getString("bandwidth"),
                sf = o.getString("spreading_factor").toInt(),
                cr = o.getString("coding_rate").toInt(),
                pathHashSize = if (ns != null && ns.has("path_hash_size")) ns.getInt("path_hash_size") else null,
            )
        }
    }

    /** live → saved copy → built-in. Returns (presets, source label). */
    fun load(ctx: Context): Pair<List<RadioPreset>, String> {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The catch also covers parse errors, so a reply that is not valid preset JSON falls back
        // the same way as a network failure.
        try {
            // Both timeouts cap the wait before falling back to the saved copy. The request runs
            // on the calling thread. On Android's main thread it fails, so the result falls back.
            // The system property "talbetix.presets.url" points the live list at another server.
            val c = (URL(System.getProperty("talbetix.presets.url") ?: URL_CONFIG).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000; readTimeout = 5000
            }
            // Reads the whole body as UTF-8; an HTTP error status makes inputStream throw, which
            // sends control to the fallback.
            val text = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val p = parse(text)
            // A well-formed but empty list is neither saved nor returned, so an empty reply cannot
            // replace a good saved copy.
            if (p.isNotEmpty()) {
                // The raw text is stored rather than the parsed list, so an offline load re-runs
                // parse on it and gets the same presets.
                prefs.edit().putString(KEY, text).apply()
                return p to "live from meshcore.nz"
            }
        } catch (_: Exception) { /* offline or unreachable */ }

        // If the saved text no longer parses, the exception is swallowed and the built-in table is
        // used instead.
        prefs.getString(KEY, null)?.let {
            try { return parse(it) to "saved copy (offline)" } catch (_: Exception) {}
        }
        // This call is not guarded; every entry in the embedded table has all the keys parse
        // requires, so this last step still returns a list.
        return parse(BUILT_IN) to "built-in list (offline)"
    }
}
