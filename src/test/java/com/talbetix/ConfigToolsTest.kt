package com.talbetix

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import com.sun.net.httpserver.HttpServer
import com.talbetix.standin.StandInRadio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfigToolsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The preset store of the application that the view model holds (androidx keeps its factory's across tests). */
    private fun ConfigActivity.presetPrefs() = vm.getApplication<android.app.Application>().getSharedPreferences("presets", Context.MODE_PRIVATE)

    @Test
    fun presetsLiveThenSavedThenBuiltIn() {
        val json = """{"config":{"suggested_radio_settings":{"entries":[
            {"title":"Test Ridge","frequency":"868.100","spreading_factor":"9","bandwidth":"125","coding_rate":"6","network_settings":{"path_hash_size":2}}]}}}"""
        // Port 0 lets the system pick a free port. The handler answers every path with the same
        // JSON and a length that matches it.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> val b = json.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        server.start()
        val default = System.getProperty("talbetix.presets.url")
        // The activity takes its preset URL from this system property, so the fetch reaches the
        // local server instead of the network.
        System.setProperty("talbetix.presets.url", "http://127.0.0.1:${server.address.port}/api/v1/config")
        try {
            val a = openConfig(null)
            assertEquals("Presets: live from meshcore.nz", a.text(R.id.presetSource))
            val sp = a.view<Spinner>(R.id.presetSpinner)
            // Item 0 is not a preset, so the first entry is at 1. Its label joins frequency, BW,
            // SF, CR and path_hash_size 2 as "2B paths".
            assertEquals("Test Ridge — 868.100 MHz / BW125 / SF9 / CR6 / 2B paths", sp.adapter.getItem(1))
            // A successful fetch caches the response text unchanged.
            assertEquals(json, a.presetPrefs().getString("json", null))
        } finally {
            server.stop(0)
            System.setProperty("talbetix.presets.url", default)
        }
        // With the server stopped and the URL restored, the fetch fails and the copy cached by the
        // first activity is used.
        val b = openConfig(null)
        assertEquals("Presets: saved copy (offline)", b.text(R.id.presetSource))
        // A truncated JSON cannot be parsed, so the third activity falls back to the built-in
        // list.
        b.presetPrefs().edit().putString("json", "{\"config\":").commit()
        val c = openConfig(null)
        assertEquals("Presets: built-in list (offline)", c.text(R.id.presetSource))
        // Clears the cache so a later test does not start from this saved copy.
        c.presetPrefs().edit().clear().commit()
    }

    @Test
    fun pickingPresetFillsRadioAndHashModeOnly() {
        val v4 = StandInRadio.v4().attach()
        val a = openConfig(v4)
        val sent = v4.cli.received.size
        val sp = a.view<Spinner>(R.id.presetSpinner)
        // Picks the preset by its label prefix, since its position depends on the list in use.
        sp.setSelection((0 until sp.count).first { (sp.adapter.getItem(it) as String).startsWith("Canada") })
        waitUntil("preset applied") { a.text(R.id.freqEdit) == "910.525" }
        assertEquals(listOf("62.5", "7", "5"), listOf(R.id.bwSpinner, R.id.sfSpinner, R.id.crSpinner).map { a.view<Spinner>(it).selectedItem })
        // The preset's path hash size also sets path.hash.mode, shown here as 3 bytes, mode 2.
        assertEquals("3 bytes (mode 2)", (a.field("path.hash.mode") as Spinner).selectedItem)
        assertEquals("Canada filled in. Tap SAVE to write it to the radio.", ShadowToast.getTextOfLatestToast())
        // Choosing a preset only fills the form; nothing reaches the radio until Save.
        assertEquals(sent, v4.cli.received.size)
    }

    @Test
    fun statsRefreshAndAutoRefresh() {
        val v4 = StandInRadio.v4().attach()
        val a = openConfig(v4)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(125))
        a.view<Button>(R.id.statsButton).performClick()
        waitUntil("stats") { a.text(R.id.statsText).isNotEmpty() }
        val stats = a.text(R.id.statsText)
        for (line in listOf("Core (battery, uptime):\n  Battery mv: 4.01 V\n  Uptime secs: 2h 5m", "Noise floor: -112 dBm",
            "Last snr: 9.3 dB", "Packets:\n  Recv: 2", "5e6f7081   SNR -6.5 dB   heard 2h 5m ago", "Power source: usb"))
            assertTrue(line, stats.contains(line))

        // Each refresh sends one stats-core, so the count is the number of refreshes; the button
        // press above made 1.
        fun refreshes() = v4.cli.received.count { it == "stats-core" }
        a.view<SwitchCompat>(R.id.autoStatsSwitch).isChecked = true
        // Switching auto refresh on refreshes at once, giving 2.
        waitUntil("first auto refresh") { refreshes() == 2 }
        // Moving the looper clock 10 s runs the next scheduled refresh, giving 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil("second auto refresh") { refreshes() == 3 }
        a.view<SwitchCompat>(R.id.autoStatsSwitch).isChecked = false
        // With the switch off, 30 s of looper time and a real 200 ms pause for background threads
        // must bring no further stats-core.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(200)
        assertEquals(3, refreshes())
    }

    /**
     * Opens the profile list, taps item 0, then confirms the dialog that follows, and returns the
     * label shown for that profile.
     */
    private fun ConfigActivity.applyFirstProfile(): String {
        view<Button>(R.id.applyProfileButton).performClick()
        val list = latestDialog().listView
        val label = list.adapter.getItem(0) as String
        list.performItemClick(null, 0, 0)
        // The item click is handled on the looper, so it must run before the follow-up dialog can
        // be clicked.
        idleMain()
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        return label
    }

    @Test
    fun profilesSaveApplyNumberAndDelete() {
        val v4 = StandInRadio.v4().attach()
        val a = openConfig(v4)
        (a.field("name") as EditText).setText("Ridge-RPT-{n}")
        a.view<Button>(R.id.saveProfileButton).performClick()
        val save = latestDialog()
        (save.window!!.decorView.touchables.first { it is EditText } as EditText).setText("County")
        save.click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Profile \"County\" saved", ShadowToast.getTextOfLatestToast())

        // A new profile shows #01 as the next number, and applying it writes 01 into the name.
        assertEquals("County  (next #01)", a.applyFirstProfile())
        assertEquals("Ridge-RPT-01", (a.field("name") as EditText).text.toString())
        a.tapAndWait(R.id.saveButton)
        // Saving to the radio with the profile applied advances its counter, so the next apply
        // gives 02.
        assertEquals("Saved with profile \"County\" — next repeater gets #02.", a.text(R.id.profileText))
        assertEquals("County  (next #02)", a.applyFirstProfile())
        assertEquals("Ridge-RPT-02", (a.field("name") as EditText).text.toString())

        a.view<Button>(R.id.applyProfileButton).performClick()
        latestDialog().listView.performItemClick(null, 0, 0)
        // The neutral button deletes the selected profile, after a confirmation dialog.
        latestDialog().click(DialogInterface.BUTTON_NEUTRAL)
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Deleted County", ShadowToast.getTextOfLatestToast())
        a.view<Button>(R.id.applyProfileButton).performClick()
        // With no profiles left, the button shows a hint dialog instead of a list.
        assertTrue(latestDialog().message.startsWith("Fill in the form"))
    }

    @Test
    fun profileNeedsFormAndName() {
        val a = openConfig(null)
        a.view<Button>(R.id.saveProfileButton).performClick()
        // An empty form is refused with a toast before any name dialog opens.
        assertEquals("The form is empty — fill in some settings first.", ShadowToast.getTextOfLatestToast())
        (a.field("name") as EditText).setText("Ridge")
        a.view<Button>(R.id.saveProfileButton).performClick()
        // Confirming with the name left blank is refused with a toast.
        latestDialog().click(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Profile needs a name.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun phoneLocationFillsLatLon() {
        val a = openConfig(null)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        a.button("Use phone location").performClick()
        // Feeds a denial back through onRequestPermissionsResult, as the system would after the
        // user declines.
        val request = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("Location permission denied.", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With permission granted but both GPS and network providers off, the button asks the user
        // to turn on Location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        a.button("Use phone location").performClick()
        assertEquals("Turn on Location in your phone settings.", ShadowToast.getTextOfLatestToast())

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -41.2864603; longitude = 174.776236; accuracy = 8f; time = System.currentTimeMillis()
        })
        a.button("Use phone location").performClick()
        // The fix is shown to five decimals: -41.2864603 gives -41.28646 and 174.776236 gives
        // 174.77624.
        assertEquals("-41.28646", (a.field("lat") as EditText).text.toString())
        assertEquals("174.77624", (a.field("lon") as EditText).text.toString())
    }
}
