package com.talbetix

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

// requestPermission is non-blocking — the OS shows a dialog and calls back via a BroadcastReceiver that must
// be registered inside the Activity. Encapsulate that registration and the lifecycle bookkeeping here so
// callers only pass a callback.
class UsbPermissionRequester(private val activity: ComponentActivity) {
    private val action = "com.talbetix.USB_PERMISSION"
    private val usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    private var pending: ((Boolean) -> Unit)? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != action) return
            // A missing extra counts as denied.
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            pending?.invoke(granted)
            // Cleared so a repeated broadcast cannot fire the same callback twice.
            pending = null
        }
    }

    init {
        ContextCompat.registerReceiver(activity, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                try {
                    activity.unregisterReceiver(receiver)
                } catch (e: Exception) {
                }
            }
        })
    }

    // Request access to [device]; complete [callback] with the grant result. Already-granted devices resolve
    // synchronously without showing the dialog.
    fun request(device: UsbDevice, callback: (Boolean) -> Unit) {
        if (usb.hasPermission(device)) { callback(true); return }
        // Only one callback is held; a second request before the answer replaces the first, which
        // then never fires.
        pending = callback
        // From Android 12 the system writes the device and grant extras into this intent, which
        // requires it to be mutable.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // The explicit package lets the broadcast reach a receiver registered as not exported.
        val intent = PendingIntent.getBroadcast(activity, 0, Intent(action).setPackage(activity.packageName), flags)
        usb.requestPermission(device, intent)
    }
}
