/*
 * Events: a reboot, noting whether it follows a save, or a save's outcome.
 */
package com.talbetix

sealed class ConfigEvent {
    data class Rebooting(val afterSave: Boolean) : ConfigEvent()
    data class Saved(val ok: Int, val failed: List<String>, val radioChanged: Boolean) : ConfigEvent()
}
