/*
 * Immutable snapshot of connection status, log, loaded settings and radio presets; defaults
 * describe an idle, disconnected session with nothing loaded, and updates are made with copy().
 */
package com.talbetix

import com.talbetix.meshcore.RadioPreset

data class ConfigState(
    val busy: Boolean = false,
    val connected: Boolean = false,
    val status: String = "Not connected",
    val info: String = "",
    val log: String = "",
    val loaded: Map<String, String> = emptyMap(),
    val loadedVersion: Int = 0,
    val presets: List<RadioPreset> = emptyList(),
    val presetSource: String = "loading…",
    val stats: String = "",
)
