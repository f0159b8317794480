/*
 * Shared helpers for the Robolectric tests in this package. Robolectric runs the main looper only
 * when told to, and the app's USB threads post their results there. waitUntil therefore alternates
 * idleMain with 5 ms sleeps for up to 30 seconds, then throws IllegalStateException naming what it
 * waited for.
 */
package com.talbetix

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers: views by id, waiting on the app's background work, and its dialogs. */
fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

fun Activity.text(id: Int) = view<TextView>(id).text.toString()

/** Runs the main looper's due work (spinner callbacks, posted clicks). */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [cond] holds; the app's USB work runs on its own threads meanwhile. */
fun waitUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        idleMain()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(5)
    }
}

/**
 * Throws ClassCastException if no dialog has been shown or the latest one is not an AlertDialog.
 */
fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

val Dialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.click(which: Int) {
    // The looper runs after the click so that the dialog's handlers and any dialog they open are
    // in place.
    getButton(which).performClick()
    idleMain()
}

/** Answers the app's pending USB permission request, as the system's dialog would. */
fun answerUsbPermission(granted: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    // setPackage sends the broadcast to the app itself under the action it uses for its permission
    // request.
    app.sendBroadcast(Intent("com.talbetix.USB_PERMISSION").setPackage(app.packageName)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
}
