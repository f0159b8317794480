// Stand-in for a Heltec V3 or V4 radio on USB, for Robolectric: it attaches itself through
// ShadowUsbManager and answers what the app sends, in the ESP32-S3 ROM loader's SLIP protocol
// (RomLoader) or the MeshCore repeater's serial CLI (MeshCli), from its own state.
package com.talbetix.standin

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

class StandInRadio(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val product: String,
    flashSize: Int,
) {
    /** The ESP32-S3's own USB is CDC-ACM (two interfaces); the UART bridges show one vendor interface. */
    val device: UsbDevice = UsbDevice.Builder(
        deviceName, vendorId, productId, 0, 0, 0, "Heltec", product, "1.0",
        arrayOf(UsbConfiguration(1, "serial", 0x80, 50).apply {
            setInterfaces(
                if (vendorId == 0x303A) arrayOf(
                    iface(0, UsbConstants.USB_CLASS_COMM, UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 16)),
                    iface(1, UsbConstants.USB_CLASS_CDC_DATA, *bulkPair()),
                ) else arrayOf(iface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, *bulkPair())),
            )
        }),
        "SN-$deviceName", false, false, false, false, false,
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "SN-$deviceName"
    })

    val rom = RomLoader(flashSize)
    val cli = MeshCli(product)

    /** A radio that takes every byte and never answers. */
    @Volatile var silent = false
    /** The rate that the last SET_LINE_CODING asked for. */
    var baud = 0
        private set

    private val out = ByteArrayOutputStream()

    fun attach(hasPermission: Boolean = true): StandInRadio {
        attached[deviceName] = this
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, hasPermission)
        return this
    }

    fun detach() {
        attached.remove(deviceName)
        shadowOf(usbManager()).removeUsbDevice(device)
    }

    /** CDC-ACM class requests; SET_LINE_CODING (0x20) carries the baud rate. DTR/RTS resets are not modelled. */
    @Synchronized
    fun control(request: Int, data: ByteArray?) {
        if (request == 0x20 && data != null && data.size >= 4) baud = (0..3).sumOf { (data[it].toInt() and 0xFF) shl (8 * it) }
    }

    /** Bytes the app sends: SLIP frames (they open with 0xC0) go to the ROM loader, text to the CLI. */
    @Synchronized
    fun receive(bytes: ByteArray) {
        if (silent) return
        if (bytes.isNotEmpty() && (bytes[0].toInt() and 0xFF) == 0xC0) out.write(rom.receive(bytes))
        else out.write(cli.receive(bytes))
    }

    @Synchronized
    fun take(max: Int): ByteArray {
        val all = out.toByteArray()
        out.reset()
        if (all.size > max) out.write(all, max, all.size - max)
        return all.copyOf(minOf(max, all.size))
    }

    companion object {
        val attached = ConcurrentHashMap<String, StandInRadio>()

        private const val MB = 1024 * 1024

        /** Heltec V4: the ESP32-S3's native USB (303A:1001), 16 MB flash. */
        fun v4() = StandInRadio("/dev/bus/usb/001/004", 0x303A, 0x1001, "Heltec V4", 16 * MB)

        /** Heltec V3: a CP210x bridge (10C4:EA60), 8 MB flash. */
        fun v3() = StandInRadio("/dev/bus/usb/001/003", 0x10C4, 0xEA60, "Heltec V3", 8 * MB)

        private fun usbManager() =
            RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager

        private fun bulkPair() = arrayOf(
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        )

        private fun iface(id: Int, cls: Int, vararg endpoints: UsbEndpoint) =
            UsbInterface(id, 0, null, cls, 0, 0).apply { setEndpoints(endpoints) }
    }
}
