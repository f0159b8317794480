// Replacement for usb-serial-for-android (see UsbSerialPort.kt). Every port here speaks CDC-ACM's
// class requests; the bridges' own vendor requests are not written.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private val claimed = mutableListOf<UsbInterface>()
        private var controlIndex = 0
        private lateinit var inEndpoint: UsbEndpoint
        private lateinit var outEndpoint: UsbEndpoint
        private var lines = 0

        override fun open(connection: UsbDeviceConnection) {
            if (this.connection != null) throw IOException("Already open")
            val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            // The data interface holds the bulk endpoints; the control interface, if any, takes the
            // class requests.
            val data = interfaces.firstOrNull { i ->
                (0 until i.endpointCount).count { i.getEndpoint(it).type == UsbConstants.USB_ENDPOINT_XFER_BULK } >= 2
            } ?: throw IOException("No bulk data interface")
            val control = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: data
            for (i in listOf(control, data).distinct()) {
                if (!connection.claimInterface(i, true)) throw IOException("Could not claim interface ${i.id}")
                claimed += i
            }
            controlIndex = control.id
            for (e in (0 until data.endpointCount).map { data.getEndpoint(it) }) {
                if (e.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                if (e.direction == UsbConstants.USB_DIR_IN) inEndpoint = e else outEndpoint = e
            }
            this.connection = connection
        }

        override fun close() {
            val c = connection ?: throw IOException("Already closed")
            claimed.forEach { c.releaseInterface(it) }
            claimed.clear()
            c.close()
            connection = null
        }

        private fun connection() = connection ?: throw IOException("Port not open")

        private fun classRequest(request: Int, value: Int, data: ByteArray?) {
            val n = connection().controlTransfer(REQUEST_TYPE, request, value, controlIndex, data, data?.size ?: 0, 5000)
            if (n < 0) throw IOException("Control request 0x%02X failed".format(request))
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            // Line coding: rate (4 bytes, little-endian), stop bits (0 = 1, 1 = 1.5, 2 = 2), parity, data bits.
            val stop = when (stopBits) { 1 -> 0; 3 -> 1; else -> 2 }
            // Stop bits other than 1 and 3 go out as two, and the rate, parity and data bits are
            // sent unchecked. The library's port throws IllegalArgumentException for a rate at or
            // below zero or an unknown stop-bit value.
            val coding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                stop.toByte(), parity.toByte(), dataBits.toByte(),
            )
            classRequest(SET_LINE_CODING, 0, coding)
        }

        override fun setDTR(value: Boolean) = setLine(1, value)
        override fun setRTS(value: Boolean) = setLine(2, value)

        private fun setLine(bit: Int, on: Boolean) {
            lines = if (on) lines or bit else lines and bit.inv()
            classRequest(SET_CONTROL_LINE_STATE, lines, null)
        }

        override fun write(src: ByteArray, timeout: Int) {
            var off = 0
            while (off < src.size) {
                val n = connection().bulkTransfer(outEndpoint, src, off, src.size - off, timeout)
                if (n <= 0) throw IOException("Write failed after $off of ${src.size} bytes")
                off += n
            }
        }

        // A failed transfer reads as 0, the same as a timeout. The library's port checks the
        // connection after a failure that returns early and throws IOException if the connection
        // is gone.
        override fun read(dest: ByteArray, timeout: Int): Int =
            connection().bulkTransfer(inEndpoint, dest, dest.size, timeout).coerceAtLeast(0)
    }

    private companion object {
        const val REQUEST_TYPE = 0x21 // class request to an interface, host to device
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
    }
}
