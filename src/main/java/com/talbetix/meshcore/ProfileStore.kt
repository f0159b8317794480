package com.talbetix.meshcore

import android.content.Context
import org.json.JSONObject

/**
 * Named saved-setting profiles, stored as one JSON object:
 *   { "<name>": { "counter": 1, "values": { "name": "My Room {n}", "lat": "…", … } } }
 *
 * Values are stored as strings.
 *
 * The counter: if name contains the literal token "{n}", it is replaced with the
 * counter zero-padded to 2 digits when values are read for applying.
 */
class ProfileStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("profiles", Context.MODE_PRIVATE)

    private fun root(): JSONObject =
        try { JSONObject(prefs.getString("all", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    private fun write(o: JSONObject) = prefs.edit().putString("all", o.toString()).apply()

    /**
     * Sorting ignores case, so "alpha" lists before "Beta".
     */
    fun names(): List<String> = root().keys().asSequence().toList()
        .sortedBy { it.lowercase() }

    fun save(name: String, values: Map<String, String>) {
        val o = root()
        val existing = o.optJSONObject(name)
        // Re-saving an existing name keeps its counter and replaces all its values; a new name
        // starts at 1.
        val counter = existing?.optInt("counter", 1) ?: 1
        o.put(name, JSONObject()
            .put("counter", counter)
            .put("values", JSONObject(values)))
        write(o)
    }

    fun delete(name: String) {
        val o = root(); o.remove(name); write(o)
    }

    fun counter(name: String): Int = root().optJSONObject(name)?.optInt("counter", 1) ?: 1

    fun increment(name: String) {
        val o = root()
        // An unknown name is left alone; incrementing never creates a profile.
        val p = o.optJSONObject(name) ?: return
        p.put("counter", p.optInt("counter", 1) + 1)
        o.put(name, p); write(o)
    }

    /** Values ready to apply: {n} replaced with zero-padded counter in the name. */
    fun valuesForApply(name: String): Map<String, String> {
        val p = root().optJSONObject(name) ?: return emptyMap()
        val values = p.optJSONObject("values") ?: return emptyMap()
        // Pads to at least two digits without truncating: counter 7 gives "07", 123 gives "123".
        val num = String.format("%02d", p.optInt("counter", 1))
        return values.keys().asSequence().associateWith { k ->
            val v = values.optString(k)
            // Only the "name" value is substituted, and every "{n}" in it: "My Room {n}" with
            // counter 3 becomes "My Room 03".
            if (k == "name") v.replace("{n}", num) else v
        }
    }

    fun usesCounter(name: String): Boolean =
        root().optJSONObject(name)?.optJSONObject("values")
            ?.optString("name")?.contains("{n}") == true
}
