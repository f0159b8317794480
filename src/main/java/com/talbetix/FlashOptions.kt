/*
 * Bundles flash size, offset, erase-first choice and baud rate into one immutable set of flashing
 * settings.
 */
package com.talbetix

data class FlashOptions(
    val flashSize: Int,
    val offset: Int,
    val eraseFirst: Boolean,
    val baud: Int,
)
