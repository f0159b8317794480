// Replacement for usb-serial-for-android (see UsbSerialPort.kt).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbSerialProber(private val table: ProbeTable) {

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.sortedBy { it.deviceName }.mapNotNull { d ->
            table.findDriver(d.vendorId, d.productId)
                ?.getConstructor(UsbDevice::class.java)?.newInstance(d)
        }

    /**
     * Here both bridges map to CdcAcmSerialDriver, whereas the library's own table gives CP210x to
     * Cp21xxSerialDriver and CH34x to Ch34xSerialDriver.
     */
    companion object {
        /** The USB-UART bridges: CP210x and CH34x. The ESP32-S3's own USB (303A:1001) is not listed. */
        fun getDefaultProber() = UsbSerialProber(
            ProbeTable()
                .addProduct(0x10C4, 0xEA60, CdcAcmSerialDriver::class.java)
                .addProduct(0x10C4, 0xEA70, CdcAcmSerialDriver::class.java)
                .addProduct(0x1A86, 0x7523, CdcAcmSerialDriver::class.java)
                .addProduct(0x1A86, 0x55D4, CdcAcmSerialDriver::class.java),
        )
    }
}
