// Stand-in for the ESP32-S3 ROM loader (see StandInRadio.kt): SLIP-framed commands, answered from an
// in-memory flash image of the board's size.
package com.talbetix.standin

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.Inflater

class RomLoader(flashSize: Int) {
    /** Flash contents; it starts out holding an older image (zeros), not erased flash. */
    val flash = ByteArray(flashSize)
    val commands = mutableListOf<Int>()
    var flashSizeSet = 0
        private set
    var baud = 115200
        private set

    private val frame = ByteArrayOutputStream()
    private var inFrame = false
    private var escaped = false
    private var inflater: Inflater? = null
    private var writeAt = 0

    fun receive(bytes: ByteArray): ByteArray {
        val reply = ByteArrayOutputStream()
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            when {
                v == 0xC0 && inFrame && frame.size() > 0 -> { reply.write(answer(frame.toByteArray())); frame.reset(); inFrame = false }
                v == 0xC0 -> inFrame = true
                escaped -> { frame.write(if (v == 0xDC) 0xC0 else if (v == 0xDD) 0xDB else v); escaped = false }
                v == 0xDB -> escaped = true
                inFrame -> frame.write(v)
            }
        }
        return reply.toByteArray()
    }

    private fun answer(p: ByteArray): ByteArray {
        val h = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        val op = p[1].toInt() and 0xFF
        val size = h.getShort(2).toInt() and 0xFFFF
        val chk = h.getInt(4)
        val data = ByteBuffer.wrap(p, 8, size).slice().order(ByteOrder.LITTLE_ENDIAN)
        fun word(i: Int) = data.getInt(i * 4)
        commands += op
        var value = 0
        var body = ByteArray(0)
        var error = 0
        // Only these commands are handled; FLASH_DEFL_END and every other command that the real
        // ROM loader accepts get status 1 with error 0x05 here.
        when (op) {
            SYNC, SPI_ATTACH -> {}
            // Every register except the chip-detect one reads as 0, whereas the real ROM returns
            // that register's actual contents.
            READ_REG -> value = if (word(0) == 0x40001000) 9 else 0 // chip magic: ESP32-S3
            SPI_SET_PARAMS -> flashSizeSet = word(1)
            CHANGE_BAUDRATE -> baud = word(0)
            FLASH_DEFL_BEGIN -> {
                val erase = word(0); writeAt = word(3)
                if (writeAt + erase > flash.size) error = 0x05
                else { flash.fill(0xFF.toByte(), writeAt, writeAt + erase); inflater = Inflater() }
            }
            FLASH_DEFL_DATA -> {
                val block = p.copyOfRange(8 + 16, 8 + 16 + word(0))
                val inf = inflater
                if (inf == null || block.fold(0xEF) { c, b -> c xor (b.toInt() and 0xFF) } != chk) error = 0x07
                else {
                    inf.setInput(block)
                    while (!inf.needsInput() && !inf.finished() && writeAt < flash.size) writeAt += inf.inflate(flash, writeAt, flash.size - writeAt)
                }
            }
            SPI_FLASH_MD5 -> {
                val md5 = MessageDigest.getInstance("MD5").apply { update(flash, word(0), word(1)) }.digest()
                body = md5.joinToString("") { "%02x".format(it) }.toByteArray(Charsets.US_ASCII)
            }
            else -> error = 0x05
        }
        body += byteArrayOf(if (error != 0) 1 else 0, error.toByte(), 0, 0)
        val resp = ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(1).put(op.toByte()).putShort(body.size.toShort()).putInt(value).put(body).array()
        return slip(resp)
    }

    private fun slip(p: ByteArray): ByteArray {
        val o = ByteArrayOutputStream()
        o.write(0xC0)
        for (b in p) when (val v = b.toInt() and 0xFF) {
            0xC0 -> { o.write(0xDB); o.write(0xDC) }
            0xDB -> { o.write(0xDB); o.write(0xDD) }
            else -> o.write(v)
        }
        o.write(0xC0)
        return o.toByteArray()
    }

    companion object {
        const val SPI_SET_PARAMS = 0x0B
        const val SYNC = 0x08
        const val READ_REG = 0x0A
        const val SPI_ATTACH = 0x0D
        const val CHANGE_BAUDRATE = 0x0F
        const val FLASH_DEFL_BEGIN = 0x10
        const val FLASH_DEFL_DATA = 0x11
        const val SPI_FLASH_MD5 = 0x13
    }
}
