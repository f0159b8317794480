/*
 * Holds named firmware bytes with two format flags; equality compares the array by reference.
 */
package com.talbetix

data class Firmware(
    val name: String,
    val data: ByteArray,
    val looksMerged: Boolean,
    val validMagic: Boolean,
)
