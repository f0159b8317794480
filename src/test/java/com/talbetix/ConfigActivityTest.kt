package com.talbetix

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.talbetix.meshcore.ConfigFields
import com.talbetix.meshcore.Kind
import com.talbetix.standin.StandInRadio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Builds ConfigActivity for [radio] and, when it has USB permission, waits for its settings to be read. */
fun openConfig(radio: StandInRadio?, read: Boolean = radio != null): ConfigActivity {
    val app = RuntimeEnvironment.getApplication()
    // With no radio, device_name is put with a null value; opensWithNoRadio shows this leads to
    // the "No radio found" state.
    val intent = Intent(app, ConfigActivity::class.java).putExtra("device_name", radio?.deviceName)
    // setup() takes the activity through create, start and resume, so its views exist and its
    // first connect attempt has begun before any wait.
    val a = Robolectric.buildActivity(ConfigActivity::class.java, intent).setup().get()
    // read is true by default only when a radio is given. connectFailurePaths passes false because
    // a silent or permission-denied radio never reaches this status, and the wait would time out
    // after 30 seconds.
    if (read) waitUntil("settings read") { a.text(R.id.statusText) == "Connected — settings loaded" }
    // The preset list loads apart from the radio, so this wait runs even with no radio. It stops
    // later preset assertions from racing the load.
    waitUntil("presets") { !a.text(R.id.presetSource).endsWith("loading…") }
    return a
}

/** The control that ConfigActivity built for [key]: the view after its label in dynamicFields. */
fun ConfigActivity.field(key: String): View {
    // Takes the direct children of dynamicFields in layout order; the activity lays out each field
    // as a label TextView followed by its control.
    val rows = view<LinearLayout>(R.id.dynamicFields).let { p -> (0 until p.childCount).map { p.getChildAt(it) } }
    // first throws if key is not in ConfigFields.ALL, so a misspelt key fails the test at once
    // rather than matching some other row.
    val label = ConfigFields.ALL.first { it.key == key }.label
    // The control comes right after its label, hence the index plus one; labels are matched by
    // exact text.
    return rows[rows.indexOfFirst { it is TextView && it.text == label } + 1]
}

/**
 * Finds a button that the activity adds inside the form itself, such as "Use phone location", by
 * its exact text among the direct children of dynamicFields. A missing text throws from first.
 */
fun ConfigActivity.button(text: String) =
    view<LinearLayout>(R.id.dynamicFields).let { p -> (0 until p.childCount).map { p.getChildAt(it) } }
        .first { it is Button && it.text == text } as Button

/** Taps [id] and waits for the dialog or toast that the tap leads to. */
fun ConfigActivity.tapAndWait(id: Int) {
    // The latest dialog and toast are remembered before the click, and the wait compares them by
    // identity. A new toast with the same text as the last one still ends the wait.
    val dialog = ShadowDialog.getLatestDialog()
    val toast = ShadowToast.getLatestToast()
    view<View>(id).performClick()
    waitUntil("a dialog or toast") { ShadowDialog.getLatestDialog() !== dialog || ShadowToast.getLatestToast() !== toast }
}

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    @Test
    fun opensWithNoRadio() {
        val a = openConfig(null)
        assertTrue(a.text(R.id.deviceText).startsWith("No radio found"))
        // Every field must get a Spinner exactly when its kind is CHOICE, even with no radio. The
        // key is the assertion message, so a failure names the field.
        for (f in ConfigFields.ALL) assertEquals(f.key, f.kind == Kind.CHOICE, a.field(f.key) is Spinner)
    }

    @Test
    fun connectsAndReadsEverySetting() {
        val v4 = StandInRadio.v4().attach()
        v4.cli.settings["radio"] = "915.800,250,10,5" // the Australia preset, which carries a path-hash size
        val a = openConfig(v4)
        val info = a.text(R.id.infoText)
        for (line in listOf("Board: Heltec V4", "Role: repeater", "Firmware: v1.9.1", "Public key: 3f9a0c51d2e84b77…"))
            assertTrue(line, info.contains(line))
        assertTrue(a.text(R.id.logText).contains("Firmware: MeshCore v1.9.1"))
        assertEquals("915.800", a.text(R.id.freqEdit))
        // The radio setting is split across freqEdit and three spinners: "915.800,250,10,5" gives
        // 915.800 in the edit box and 250, 10 and 5 as bandwidth, SF and CR.
        assertEquals(listOf("250", "10", "5"), listOf(R.id.bwSpinner, R.id.sfSpinner, R.id.crSpinner).map { a.view<Spinner>(it).selectedItem })
        // Only readable fields are compared. A Spinner's position is one ahead of f.choices
        // because position 0 is not a choice, so position 3 shows choices[2].
        for (f in ConfigFields.ALL.filter { it.readable }) {
            val shown = when (val v = a.field(f.key)) {
                is EditText -> v.text.toString()
                else -> f.choices[(v as Spinner).selectedItemPosition - 1]
            }
            assertEquals(f.key, v4.cli.settings[f.key], shown)
        }
        // The preset spinner moves to the preset whose values match what was read.
        assertTrue((a.view<Spinner>(R.id.presetSpinner).selectedItem as String).startsWith("Australia — 915.800 MHz"))
        assertNull(ShadowToast.getTextOfLatestToast())
        // Saving without edits must toast "Nothing changed." and send no command, so the received
        // count stays where it was.
        val sentBefore = v4.cli.received.size
        a.tapAndWait(R.id.saveButton)
        assertEquals("Nothing changed.", ShadowToast.getTextOfLatestToast())
        assertEquals(sentBefore, v4.cli.received.size)
    }

    @Test
    fun connectFailurePaths() {
        val silent = StandInRadio.v4().attach().apply { silent = true }
        val a = openConfig(silent, read = false)
        waitUntil("no reply") { a.text(R.id.statusText) == "No reply from radio" }
        assertFalse(a.view<Button>(R.id.saveButton).isEnabled)

        silent.detach()
        val denied = StandInRadio.v3().attach(hasPermission = false)
        val b = openConfig(denied, read = false)
        // Stands in for the user declining the system prompt. The activity must log the denial and
        // send the radio nothing at all.
        answerUsbPermission(false)
        waitUntil("denied") { b.text(R.id.logText).contains("USB permission denied.") }
        assertTrue(denied.cli.received.isEmpty())
    }

    @Test
    fun savesOnlyChangedValues() {
        val v4 = StandInRadio.v4().attach()
        val a = openConfig(v4)
        val sentBefore = v4.cli.received.size
        (a.field("name") as EditText).setText("Ridge-RPT-07")
        (a.field("flood.max") as EditText).setText("32")
        (a.field("password") as EditText).setText("s3cret")
        a.view<EditText>(R.id.freqEdit).setText("869.525")
        a.tapAndWait(R.id.saveButton)
        val sent = v4.cli.received.drop(sentBefore)
        // Expected order: the radio line first, then name, then the admin password as its own
        // "password" command rather than a "set", then flood.max. Unedited fields send nothing.
        assertEquals(listOf("set radio 869.525,62.5,8,8", "set name Ridge-RPT-07", "password s3cret", "set flood.max 32"), sent)
        val dialog = latestDialog()
        assertTrue(dialog.message.startsWith("Saved 4 setting(s)."))
        assertTrue(dialog.message.contains("only take effect after a reboot"))
        val log = a.text(R.id.logText)
        // The log masks the password as **** and never shows the typed value.
        assertTrue(log.contains("✓ password **** → OK") && !log.contains("s3cret"))
        assertEquals("869.525,62.5,8,8", v4.cli.settings["radio"])
        assertEquals("Ridge-RPT-07", v4.cli.settings["name"])
        assertEquals("s3cret", v4.cli.adminPassword)
        // After a successful save the password box is emptied, so the next Save does not send it
        // again.
        assertEquals("", (a.field("password") as EditText).text.toString())

        (a.field("flood.max") as EditText).setText("32.0")
        a.tapAndWait(R.id.saveButton)
        assertEquals("Nothing changed.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun invalidInputIsRefusedAndNothingSent() {
        val v4 = StandInRadio.v4().attach()
        val a = openConfig(v4)
        val sentBefore = v4.cli.received.size
        (a.field("tx") as EditText).setText("30")
        (a.field("lat") as EditText).setText("95")
        (a.field("name") as EditText).setText("Ridge-{n}")
        (a.field("txdelay") as EditText).setText("1.2.3")
        // Position 0 of the SF spinner leaves SF without a value, which is reported under the
        // Radio message.
        a.view<Spinner>(R.id.sfSpinner).setSelection(0)
        a.tapAndWait(R.id.saveButton)
        val errors = latestDialog().message
        // Each bad value gets its own line. TX power 30 is outside 1–22, latitude 95 is out of
        // range, the name still holds the {n} placeholder, and "1.2.3" is not a number.
        for (e in listOf("Radio: frequency, bandwidth, SF and CR", "TX power must be 1–22 dBm.", "Latitude must be",
            "Node name still contains {n}", "TX delay factor, flood (0–2): not a number."))
            assertTrue(e, errors.contains(e))
        (a.field("name") as EditText).setText("x".repeat(32))
        a.tapAndWait(R.id.saveButton)
        assertTrue(latestDialog().message.contains("Name is too long (31 bytes max)."))
        assertEquals("Please fix", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Neither refused save sent anything to the radio.
        assertEquals(sentBefore, v4.cli.received.size)
    }

    @Test
    fun clearsGuestPasswordSyncsClockAndListsRejectedKeys() {
        val v4 = StandInRadio.v4().attach()
        v4.cli.settings.remove("agc.reset.interval") // older firmware without this key
        val a = openConfig(v4)
        (a.field("agc.reset.interval") as EditText).setText("600")
        // With the clock sync box ticked, Save also sends a "time" command.
        a.view<CheckBox>(R.id.syncClockCheck).isChecked = true
        val dynamic = a.view<LinearLayout>(R.id.dynamicFields)
        ((0 until dynamic.childCount).map { dynamic.getChildAt(it) }.first { it is CheckBox } as CheckBox).isChecked = true
        a.tapAndWait(R.id.saveButton)
        assertEquals("", v4.cli.settings["guest.password"])
        assertTrue(a.text(R.id.logText).contains("✓ guest password cleared (read back blank)"))
        // "time" must be followed by epoch seconds, at least nine digits.
        assertTrue(v4.cli.received.any { it.matches(Regex("time \\d{9,}")) })
        val body = latestDialog().message
        assertTrue(body.startsWith("Saved 1 setting(s)."))
        assertTrue(body.contains("Not saved (older firmware may not support these):\n• AGC reset interval (seconds, 0 = off) (Error: unknown config: agc.reset.interval)"))

        // The rejected value is not taken as applied: the next Save sends it again.
        a.view<CheckBox>(R.id.syncClockCheck).isChecked = false
        a.tapAndWait(R.id.saveButton)
        // Exactly 2 means the rejected value was sent once per Save.
        assertEquals(2, v4.cli.received.count { it == "set agc.reset.interval 600" })
    }

    @Test
    fun saveAndRebootThenRebootNow() {
        val v4 = StandInRadio.v4().attach()
        val a = openConfig(v4)
        (a.field("flood.max") as EditText).setText("16")
        // Save and reboot toasts, closes the connection and disables Save until the next read.
        a.tapAndWait(R.id.saveRebootButton)
        assertEquals("Radio is rebooting with the new settings.", ShadowToast.getTextOfLatestToast())
        waitUntil("closed") { a.view<Button>(R.id.connectButton).text == "Connect / Read from radio" }
        assertEquals(1, v4.cli.reboots)
        assertFalse(a.view<Button>(R.id.saveButton).isEnabled)

        // Reconnecting reads the settings again and re-enables Save.
        a.view<Button>(R.id.connectButton).performClick()
        waitUntil("read again") { a.view<Button>(R.id.saveButton).isEnabled }
        (a.field("flood.max") as EditText).setText("8")
        a.tapAndWait(R.id.saveButton)
        // After a plain Save, the result dialog's positive button reboots at once. That is the
        // second reboot, and Save is disabled again.
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        waitUntil("rebooted") { v4.cli.reboots == 2 && !a.view<Button>(R.id.saveButton).isEnabled }
    }

    @Test
    fun sendsAdvert() {
        val a = openConfig(StandInRadio.v4().attach())
        a.view<Button>(R.id.advertButton).performClick()
        waitUntil("advert") { a.text(R.id.logText).contains("Advert → OK - Advert sent") }
    }
}
