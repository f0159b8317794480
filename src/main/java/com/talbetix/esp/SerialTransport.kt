/*
 * Wraps a usb-serial port with a 16 KiB read buffer so callers can take one byte at a time against
 * an absolute deadline. readByte refills the buffer from the port only when pos has reached len.
 * flushInput empties both the buffer and data pending on the port. Baud, DTR and RTS calls pass
 * straight through.
 */
package com.talbetix.esp

import android.os.SystemClock
import com.hoho.android.usbserial.driver.UsbSerialPort

/**
 * Synchronous, buffered byte I/O over a usb-serial-for-android port, with
 * baud / DTR / RTS control.
 */
class SerialTransport(private val port: UsbSerialPort) {

    private val buf = ByteArray(16 * 1024)
    private var pos = 0
    private var len = 0

    fun setBaud(baud: Int) = port.setParameters(
        baud, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE
    )

    fun setDtr(v: Boolean) = port.setDTR(v)
    fun setRts(v: Boolean) = port.setRTS(v)

    fun write(data: ByteArray) {
        port.write(data, 3000)
    }

    /** Read one byte, waiting until [deadline] (milliseconds since boot). */
    fun readByte(deadline: Long): Int {
        while (pos >= len) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            if (remaining <= 0) return -1
            // Each port read waits at most 1 s (at least 1 ms), so the deadline is rechecked
            // regularly.
            val t = remaining.coerceIn(1, 1000).toInt()
            val n = port.read(buf, t)
            pos = 0
            // An empty or failed read leaves the buffer empty, and the loop tries again until the
            // deadline.
            len = if (n > 0) n else 0
        }
        return buf[pos++].toInt() and 0xFF
    }

    fun flushInput() {
        pos = 0; len = 0
        val scratch = ByteArray(buf.size)
        // Reads at most 50 times with 20 ms waits, stopping at the first empty read.
        repeat(50) {
            val n = port.read(scratch, 20)
            if (n <= 0) return
        }
    }
}
