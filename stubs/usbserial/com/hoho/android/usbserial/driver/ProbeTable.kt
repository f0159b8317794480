// Replacement for usb-serial-for-android (see UsbSerialPort.kt).
package com.hoho.android.usbserial.driver

/** Maps USB vendor and product ids to the driver class that opens such a device. */
class ProbeTable {
    private val products = HashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(vendorId: Int, productId: Int, driverClass: Class<out UsbSerialDriver>): ProbeTable {
        products[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? = products[vendorId to productId]
}
