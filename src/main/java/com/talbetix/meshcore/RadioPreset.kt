package com.talbetix.meshcore

data class RadioPreset(
    val title: String,
    val frequency: String,   // MHz, as text
    val bandwidth: String,   // kHz, as text ("250", "62.5", …)
    val sf: Int,
    val cr: Int,
    val pathHashSize: Int?,  // null when the entry has no path_hash_size
) {
    /**
     * Example: "910.525 MHz / BW62.5 / SF7 / CR5", with " / 2B paths" appended when pathHashSize
     * is 2.
     */
    val summary: String
        get() = "$frequency MHz / BW$bandwidth / SF$sf / CR$cr" +
            (pathHashSize?.let { " / ${it}B paths" } ?: "")
}
