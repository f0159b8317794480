/*
 * Immutable screen state; every update replaces it with a copy.
 */
package com.talbetix

data class UiState(
    val busy: Boolean = false,
    val progress: Int = 0,
    val status: String = "Idle",
    val log: String = "",
    val firmware: Firmware? = null,
    val promptConfigure: Boolean = false,
)
