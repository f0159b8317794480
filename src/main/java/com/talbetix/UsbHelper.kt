package com.talbetix

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.ProbeTable
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber

object UsbHelper {

    // Return every USB-serial device matched by usb-serial-for-android's default prober, plus the
    // ESP32-S3 native USB device (VID:PID 303A:1001) opened as CDC-ACM. Devices already found by the
    // default prober are not added twice.
    fun findDrivers(usb: UsbManager): List<UsbSerialDriver> {
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usb).toMutableList()
        val table = ProbeTable().addProduct(0x303A, 0x1001, CdcAcmSerialDriver::class.java)
        for (d in UsbSerialProber(table).findAllDrivers(usb)) {
            // Dedupe by deviceName, so a 303A:1001 device the default prober already matched keeps
            // its default driver.
            if (drivers.none { it.device.deviceName == d.device.deviceName }) drivers.add(d)
        }
        return drivers
    }

    // Human-readable label for a device: a known chip name for the Heltec bridge chips, otherwise the
    // product name reported by the device, followed by its VID:PID tag.
    fun describe(d: UsbDevice): String {
        // Matched on vendor ID alone, so any product from these vendors gets the chip label.
        val vendor = when (d.vendorId) {
            0x303A  -> "ESP32-S3 native USB (Heltec V4)"
            0x10C4  -> "CP210x USB-UART (Heltec V3)"
            0x1A86  -> "CH34x USB-UART"
            else    -> d.productName ?: "USB serial"
        }
        // %04X zero-pads to four uppercase hex digits, e.g. vendorId 0x303A and productId 0x1001
        // give "[303A:1001]".
        return "%s  [%04X:%04X]".format(vendor, d.vendorId, d.productId)
    }
}
