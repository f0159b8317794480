// Replacement for usb-serial-for-android, which no package registry here serves: only the members
// that the app calls, doing the work through Android's USB host API.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection

interface UsbSerialPort {
    fun open(connection: UsbDeviceConnection)
    fun close()
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun setDTR(value: Boolean)
    fun setRTS(value: Boolean)
    fun write(src: ByteArray, timeout: Int)

    /** Reads into [dest]; 0 when [timeout] ms pass with nothing to read. */
    fun read(dest: ByteArray, timeout: Int): Int

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
