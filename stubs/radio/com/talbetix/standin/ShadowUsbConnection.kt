// Stand-in for the USB wire under Robolectric: a shadow of UsbDeviceConnection that hands OUT bytes
// and control requests to the StandInRadio attached under the device's name and answers IN
// transfers from it. With nothing pending, an IN transfer lets Robolectric's clock run for its
// timeout and returns nothing, as a read that times out on a phone would.
package com.talbetix.standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UsbDeviceConnection::class)
class ShadowUsbConnection {
    private var radio: StandInRadio? = null

    @Implementation
    fun __constructor__(device: UsbDevice) {
        radio = StandInRadio.attached[device.deviceName]
    }

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = radio != null

    @Implementation
    fun releaseInterface(intf: UsbInterface) = radio != null

    @Implementation
    fun close() {
        radio = null
    }

    /**
     * Only the request and its payload reach the radio. The requestType, value, index and timeout
     * are ignored, and length always comes back, whereas Android reports the bytes actually moved
     * or a negative number.
     */
    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        val r = radio ?: return -1
        r.control(request, buffer?.copyOf(length))
        return length
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val r = radio ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            r.receive(buffer.copyOfRange(offset, offset + length))
            return length
        }
        val reply = r.take(length)
        if (reply.isEmpty()) {
            SystemClock.sleep(timeout.toLong())
            return -1
        }
        reply.copyInto(buffer, offset)
        return reply.size
    }
}
