/*
 * Drives an ESP ROM bootloader over a serial link. connect resets the board with DTR/RTS and
 * retries SYNC until the ROM answers, and it is called before the other commands. Every later
 * operation is one blocking exchange through command: an 8-byte header plus payload is SLIP-framed
 * and written, then frames are read through readFrame until one echoes the same opcode. Flash
 * images are deflated in memory, announced with FLASH_DEFL_BEGIN and sent in ROM_BLOCK-sized
 * packets. flash then compares the ROM's MD5 of the written range with one computed locally.
 */
package com.talbetix.esp

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.Deflater

/**
 * Speaks the ESP ROM bootloader's SLIP command protocol over a
 * [SerialTransport]: SYNC, READ_REG, SPI_ATTACH, SPI_SET_PARAMS,
 * FLASH_DEFL_BEGIN/DATA, SPI_FLASH_MD5, CHANGE_BAUDRATE, hard reset.
 *
 * Writes are sent deflate-compressed.
 */
class EspLoader(
    private val io: SerialTransport,
    private val usesNativeUsb: Boolean,
    private val log: (String) -> Unit,
) {
    /**
     * op is the echoed opcode, value is header bytes 4..7 read as an unsigned 32-bit number, and
     * data is everything after the header, including the trailing status bytes.
     */
    private class Response(val op: Int, val value: Long, val data: ByteArray)

    // ---- SLIP framing ----

    private fun slipEncode(payload: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(payload.size + 16)
        /**
         * Frames open and close with 0xC0. Payload bytes 0xC0 and 0xDB become DB DC and DB DD, so
         * the only raw 0xC0 bytes on the wire are delimiters.
         */
        out.write(0xC0)
        for (b in payload) {
            when (val v = b.toInt() and 0xFF) {
                0xC0 -> { out.write(0xDB); out.write(0xDC) }
                0xDB -> { out.write(0xDB); out.write(0xDD) }
                else -> out.write(v)
            }
        }
        out.write(0xC0)
        return out.toByteArray()
    }

    private fun readFrame(timeoutMs: Long): ByteArray {
        // One deadline covers both the wait for the opening byte and the whole frame body, so a
        // slow trickle cannot stretch the wait past timeoutMs.
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        // wait for opening 0xC0
        while (true) {
            // Any bytes before the first 0xC0 are discarded.
            val b = io.readByte(deadline)
            if (b < 0) throw EspTimeout("Timed out waiting for response")
            if (b == 0xC0) break
        }
        val out = ByteArrayOutputStream()
        var esc = false
        while (true) {
            var b = io.readByte(deadline)
            if (b < 0) throw EspTimeout("Timed out inside response frame")
            if (esc) {
                // After 0xDB, DC decodes to C0 and DD decodes to DB. Any other byte is kept
                // unchanged.
                b = when (b) { 0xDC -> 0xC0; 0xDD -> 0xDB; else -> b }
                out.write(b); esc = false
            } else when (b) {
                0xDB -> esc = true
                0xC0 -> {
                    val frame = out.toByteArray()
                    if (frame.isEmpty()) continue // tolerate duplicate 0xC0
                    return frame
                }
                else -> out.write(b)
            }
        }
    }

    // ---- packet helpers ----

    private fun le(vararg words: Long): ByteArray {
        // Each word is truncated to 32 bits and written little-endian. For example, le(0x10000)
        // gives 00 00 01 00.
        val b = ByteBuffer.allocate(words.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        words.forEach { b.putInt(it.toInt()) }
        return b.array()
    }

    private fun checksum(data: ByteArray, off: Int = 0, len: Int = data.size): Long {
        var c = CHECKSUM_SEED
        // XOR of every byte starting from the seed. For example, bytes 01 02 give 0xEF^0x01^0x02 =
        // 0xEC.
        for (i in off until off + len) c = c xor (data[i].toInt() and 0xFF)
        return c.toLong()
    }

    private fun command(op: Int, data: ByteArray, chk: Long = 0, timeoutMs: Long = 3000): Response {
        val pkt = ByteBuffer.allocate(8 + data.size).order(ByteOrder.LITTLE_ENDIAN)
        // Header layout: direction byte 0x00, opcode, 16-bit payload length, 32-bit checksum. Only
        // FLASH_DEFL_DATA passes a nonzero chk here.
        pkt.put(0x00).put(op.toByte()).putShort(data.size.toShort()).putInt(chk.toInt())
        pkt.put(data)
        io.write(slipEncode(pkt.array()))
        // Wait for the matching response; the ROM may emit stray frames.
        repeat(100) {
            // Each frame gets a fresh timeoutMs. A silent ROM makes readFrame throw EspTimeout out
            // of command on the first wait; it is not retried here.
            val resp = readFrame(timeoutMs)
            // A reply must be at least 8 bytes, carry direction 0x01 and echo the opcode. Other
            // frames are skipped.
            if (resp.size >= 8 && resp[0].toInt() and 0xFF == 0x01 &&
                resp[1].toInt() and 0xFF == op
            ) {
                val value = ByteBuffer.wrap(resp).order(ByteOrder.LITTLE_ENDIAN)
                    .getInt(4).toLong() and 0xFFFFFFFFL
                val body = resp.copyOfRange(8, resp.size)
                // The status block is the last STATUS_LEN bytes of the body. Its first byte is the
                // status and its second is the error code. A body shorter than that skips the
                // check.
                if (body.size >= STATUS_LEN) {
                    val status = body[body.size - STATUS_LEN].toInt() and 0xFF
                    val error = body[body.size - STATUS_LEN + 1].toInt() and 0xFF
                    if (status != 0) {
                        throw EspException("Command 0x%02X failed, error 0x%02X".format(op, error))
                    }
                }
                return Response(op, value, body)
            }
        }
        // Reached only after 100 frames that did not match.
        throw EspException("No valid response to command 0x%02X".format(op))
    }

    // ---- reset / connect ----

    private fun sleep(ms: Long) = SystemClock.sleep(ms)

    /**
     * Drives DTR low with RTS high for 100 ms, then DTR high with RTS low for 50 ms, then releases
     * DTR.
     */
    private fun classicReset() {
        io.setDtr(false); io.setRts(true); sleep(100)
        io.setDtr(true); io.setRts(false); sleep(50); io.setDtr(false)
    }

    /**
     * A longer three-step DTR/RTS sequence with 100 ms holds, ending with both lines low.
     */
    private fun usbJtagReset() {
        io.setRts(false); io.setDtr(false); sleep(100)
        io.setDtr(true); io.setRts(false); sleep(100)
        io.setRts(true); io.setDtr(false); io.setRts(true); sleep(100)
        io.setDtr(false); io.setRts(false)
    }

    /** Reset out of the ROM bootloader into the freshly flashed firmware. */
    fun hardReset() {
        log("Resetting board into new firmware…")
        try {
            // Pulses RTS with DTR low, holding it longer (200 ms vs 100 ms) on native USB, then
            // waits 200 ms after release. Failures are logged nowhere and never reach the caller.
            io.setDtr(false); io.setRts(true); sleep(if (usesNativeUsb) 200 else 100)
            io.setRts(false); sleep(200)
        } catch (_: Exception) {
            // Reset errors are ignored.
        }
    }

    private fun trySync(): Boolean {
        val payload = byteArrayOf(0x07, 0x07, 0x12, 0x20) +
            ByteArray(32) { 0x55.toByte() }
        // Up to five SYNC tries, each waiting 150 ms per frame.
        repeat(5) {
            try {
                command(SYNC, payload, timeoutMs = 150)
                // Drains up to eight further frames (50 ms each) so any extra SYNC replies do not
                // sit in the input ahead of the next command.
                repeat(8) {
                    // A timeout means the input has gone quiet, which counts as synced.
                    try { readFrame(50) } catch (_: EspTimeout) { return true }
                }
                return true
            } catch (_: EspTimeout) {
                // retry
            } catch (_: EspException) {
                // retry
            }
        }
        return false
    }

    /** Alternate reset strategies until the ROM bootloader answers SYNC. */
    fun connect(attempts: Int = 6) {
        // Reset styles alternate and the first try follows the transport. With usesNativeUsb true,
        // attempts 1, 3 and 5 use USB-JTAG and 2, 4 and 6 use classic. With false, the pattern is
        // reversed.
        repeat(attempts) { i ->
            val useUsbJtag = if (i % 2 == 0) usesNativeUsb else !usesNativeUsb
            log("Connecting (attempt ${i + 1}/$attempts, ${if (useUsbJtag) "USB-JTAG" else "classic"} reset)…")
            // A failed reset is only logged; SYNC is still attempted.
            try { if (useUsbJtag) usbJtagReset() else classicReset() } catch (e: Exception) {
                log("Reset failed: ${e.message}")
            }
            sleep(50)
            // Drops bytes that arrived during the reset so they are not parsed as replies.
            io.flushInput()
            if (trySync()) {
                log("Synced with ROM bootloader.")
                return
            }
        }
        throw EspException(
            "Could not talk to the bootloader. Hold the BOOT (PRG) button, " +
                "tap RST, release BOOT, then try again."
        )
    }

    // ---- commands ----

    fun readReg(addr: Long): Long = command(READ_REG, le(addr)).value

    fun detectChip(): String {
        val magic = readReg(CHIP_DETECT_MAGIC_REG)
        // Unknown values are reported as 8-digit hex.
        return CHIP_MAGIC[magic] ?: "Unknown (magic 0x%08X)".format(magic)
    }

    fun spiAttach() { command(SPI_ATTACH, ByteArray(8)) }

    fun setFlashSize(totalBytes: Int) {
        // Six little-endian words: the total flash size in bytes among fixed values.
        command(SPI_SET_PARAMS, le(0, totalBytes.toLong(), 0x10000, 0x1000, 0x100, 0xFFFF))
    }

    fun changeBaud(newBaud: Int) {
        // The ROM confirms at the old rate, so the host switches its own baud only after the reply
        // has been read. The pause and flush then discard bytes garbled by the switch.
        command(CHANGE_BAUDRATE, le(newBaud.toLong(), 0))
        io.setBaud(newBaud)
        sleep(50); io.flushInput()
        log("Baud rate changed to $newBaud")
    }

    private fun zlib(data: ByteArray): ByteArray {
        // The default Deflater output carries a zlib header and trailer.
        val d = Deflater(Deflater.BEST_COMPRESSION)
        d.setInput(data); d.finish()
        val out = ByteArrayOutputStream(data.size / 2 + 64)
        val buf = ByteArray(65536)
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        // end releases the Deflater's native memory.
        d.end()
        return out.toByteArray()
    }

    /** Compressed stream of [size] 0xFF bytes, built block-wise to limit memory. */
    private fun zlibOfFF(size: Int): ByteArray {
        val d = Deflater(Deflater.BEST_COMPRESSION)
        val ffBlock = ByteArray(65536) { 0xFF.toByte() }
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        var done = 0
        // Feeds the same 64 KiB block of 0xFF repeatedly, so input memory stays fixed. For
        // example, 4 MiB takes 64 chunks.
        while (done < size) {
            val chunk = minOf(65536, size - done)
            d.setInput(ffBlock, 0, chunk)
            done += chunk
            // Output is drained until the current input is consumed, because setInput replaces any
            // input still pending.
            while (!d.needsInput()) out.write(buf, 0, d.deflate(buf))
        }
        d.finish()
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end()
        return out.toByteArray()
    }

    private fun writeCompressed(
        compressed: ByteArray,
        uncompressedSize: Int,
        offset: Int,
        progress: (Int) -> Unit,
    ) {
        // Rounds up. For example, 2500 compressed bytes give 3 blocks, the last holding 452 bytes.
        val nBlocks = (compressed.size + ROM_BLOCK - 1) / ROM_BLOCK
        // The erase length is the uncompressed size rounded up to ROM_BLOCK. For example, 5000
        // becomes 5120.
        val eraseSize = ((uncompressedSize + ROM_BLOCK - 1) / ROM_BLOCK).toLong() * ROM_BLOCK
        // Allows 30 s per MiB with a 0.1 MiB floor (3000 ms), and the begin timeout is at least
        // 5000 ms. For example, 4 MiB gives 120000 ms.
        val erasePer = 30000 * (uncompressedSize / 1048576.0).coerceAtLeast(0.1)
        // Begin words: erase size, block count, block size, flash offset, 0.
        command(
            FLASH_DEFL_BEGIN, le(eraseSize, nBlocks.toLong(), ROM_BLOCK.toLong(), offset.toLong(), 0),
            timeoutMs = maxOf(5000L, erasePer.toLong())
        )
        for (i in 0 until nBlocks) {
            val block = compressed.copyOfRange(i * ROM_BLOCK, minOf((i + 1) * ROM_BLOCK, compressed.size))
            // Data header: actual block length, sequence number, two zero words. The checksum
            // covers only the block bytes.
            val payload = le(block.size.toLong(), i.toLong(), 0, 0) + block
            command(FLASH_DEFL_DATA, payload, checksum(block), timeoutMs = 15000)
            // Percent of blocks sent. For example, 3 blocks report 33, 66 and 100.
            progress(((i + 1) * 100L / nBlocks).toInt())
        }
    }

    /** Erase [flashSize] bytes of flash from offset 0 by writing 0xFF. */
    fun eraseAll(flashSize: Int, progress: (Int) -> Unit) {
        // MB is an integer division, so partial megabytes are dropped.
        log("Erasing %d MB flash…".format(flashSize / 1048576))
        // Erasing is done by writing a compressed image of 0xFF bytes from offset 0.
        writeCompressed(zlibOfFF(flashSize), flashSize, 0, progress)
        log("Erase complete.")
    }

    /** Write [image] at [offset], then verify with the ROM's MD5 command. */
    fun flash(image: ByteArray, offset: Int, progress: (Int) -> Unit) {
        // Pad to a 4-byte boundary with 0xFF.
        val pad = (4 - image.size % 4) % 4
        // For example, 1001 bytes get 3 bytes of 0xFF, making 1004.
        val padded = if (pad != 0) {
            image + ByteArray(pad) { 0xFF.toByte() }
        } else {
            image
        }
        val compressed = zlib(padded)
        log("Writing %,d bytes (%,d compressed) at 0x%X…".format(padded.size, compressed.size, offset))
        val t0 = SystemClock.elapsedRealtime()
        writeCompressed(compressed, padded.size, offset, progress)
        val dt = (SystemClock.elapsedRealtime() - t0) / 1000.0
        log("Wrote in %.1f s (%.1f kbit/s effective)".format(dt, padded.size * 8 / dt / 1000))

        log("Verifying MD5…")
        // The hash covers the padded image, matching the length sent to SPI_FLASH_MD5.
        val md5 = MessageDigest.getInstance("MD5").digest(padded)
        val md5Hex = md5.joinToString("") { "%02x".format(it) }
        // Allows 8 s per MiB plus 3 s, at least 5 s. For example, 1 MiB gives 11000 ms.
        val md5Timeout = maxOf(5000L, padded.size * 8000L / 1048576 + 3000)
        val resp = command(SPI_FLASH_MD5, le(offset.toLong(), padded.size.toLong(), 0, 0), timeoutMs = md5Timeout)
        // data may be 32 hex ASCII chars (+status) or 16 raw bytes (+status)
        val raw = resp.data.copyOfRange(0, resp.data.size - STATUS_LEN)
        val flashMd5 = when (raw.size) {
            16 -> raw.joinToString("") { "%02x".format(it) }
            // Lowercased so it compares with the lowercase local hex.
            32 -> String(raw, Charsets.US_ASCII).lowercase()
            else -> throw EspException("Unexpected MD5 response length ${raw.size}")
        }
        if (flashMd5 != md5Hex) {
            throw EspException("Verify FAILED: flash $flashMd5 != file $md5Hex")
        }
        log("Verify OK ($flashMd5)")
    }

    companion object {
        // ROM bootloader protocol constants
        const val CHECKSUM_SEED = 0xEF
        const val FLASH_BEGIN = 0x02
        const val FLASH_DEFL_BEGIN = 0x10
        const val FLASH_DEFL_DATA = 0x11
        const val SPI_FLASH_MD5 = 0x13
        const val SPI_ATTACH = 0x0D
        const val CHANGE_BAUDRATE = 0x0F
        const val SPI_SET_PARAMS = 0x0B
        const val READ_REG = 0x0A
        const val SYNC = 0x08
        /**
         * Size in bytes of each FLASH_DEFL_DATA packet and the erase rounding unit.
         */
        const val ROM_BLOCK = 0x400
        const val CHIP_DETECT_MAGIC_REG = 0x40001000L
        const val STATUS_LEN = 4

        /**
         * Keys are unsigned Longs so they match the masked value returned by readReg. Two keys
         * name the same chip.
         */
        val CHIP_MAGIC = mapOf(
            0x00F01D83L to "ESP32",
            0x000007C6L to "ESP32-S2",
            0x00000009L to "ESP32-S3",
            0x6921506FL to "ESP32-C3",
            0x1B31506FL to "ESP32-C3",
            0x2CE0806FL to "ESP32-C6",
        )
    }
}
