/*
 * Shows a connected radio's settings as an editable form and writes only the changed values back
 * as text commands. onCreate builds the fixed radio spinners and one control per ConfigFields
 * entry, keyed in views. render then applies ConfigViewModel state; the form is refilled only when
 * loadedVersion changes. save compares the form with the last loaded values, checks ranges and
 * hands the command list to vm.save, and results come back through onEvent. Profiles in
 * ProfileStore and the phone's location only fill the form; nothing reaches the radio until SAVE.
 */
package com.talbetix

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.button.MaterialButton
import com.talbetix.databinding.ActivityConfigBinding
import com.talbetix.meshcore.ConfigFields
import com.talbetix.meshcore.FieldSpec
import com.talbetix.meshcore.Kind
import com.talbetix.meshcore.ProfileStore
import com.talbetix.meshcore.RadioPreset
import com.hoho.android.usbserial.driver.UsbSerialDriver
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

/**
 * Reads a connected radio's settings over USB serial and writes changes back.
 */
class ConfigActivity : AppCompatActivity() {

    /**
     * View binding, inflated in onCreate; every other method reads it, so none may run before
     * onCreate.
     */
    private lateinit var b: ActivityConfigBinding
    private lateinit var usb: UsbManager
    private lateinit var permission: UsbPermissionRequester
    private lateinit var profiles: ProfileStore

    /**
     * Activity-scoped ViewModel that survives recreation; its state.value.loaded is the baseline
     * that save compares against.
     */
    internal val vm: ConfigViewModel by viewModels()

    /** key -> the view that edits it (EditText for text/number, Spinner for choice). */
    private val views = LinkedHashMap<String, View>()
    /**
     * Assigned only in addRow when a field with key "guest.password" is built; save reads it
     * unconditionally.
     */
    private lateinit var clearGuestCheck: CheckBox
    /**
     * The running auto-refresh coroutine; setAutoStats cancels it before starting another.
     */
    private var statsJob: Job? = null
    /**
     * Name of the profile last applied to the form; bumpProfileCounter consumes and clears it
     * after a successful write.
     */
    private var appliedProfile: String? = null
    /**
     * Presets behind the preset spinner; presets[i] sits at spinner position i + 1, because
     * position 0 is the placeholder.
     */
    private var presets: List<RadioPreset> = emptyList()
    /**
     * loadedVersion last copied into the form. Starting at -1 makes the first differing version
     * fill the form, and later renders with the same version leave the user's edits alone.
     */
    private var populatedVersion = -1

    /**
     * Registered as a field so it exists before the activity starts. Either fine or coarse being
     * granted is enough to try fetchLocation.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            if (granted.values.any { it }) fetchLocation() else toast("Location permission denied.")
        }

    /** Position to ignore if it's echoed back as our own programmatic setSelection, so
     *  matchPreset() never fires applyPreset. */
    private var programmaticPresetPos = -1

    /**
     * Wires the UI once per activity instance. A fresh launch also starts a USB connect right
     * away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityConfigBinding.inflate(layoutInflater)
        setContentView(b.root)
        Background.install(b.bgImage, b.headerSpace)
        title = "Configure radio"
        usb = getSystemService(USB_SERVICE) as UsbManager
        permission = UsbPermissionRequester(this)
        profiles = ProfileStore(this)

        // Numeric spinner lists are an optional first entry plus real values.
        b.bwSpinner.adapter = listAdapter(listOf(NOT_SET) + ConfigFields.BANDWIDTHS)
        b.sfSpinner.adapter = listAdapter(listOf(NOT_SET) + ConfigFields.SFS)
        b.crSpinner.adapter = listAdapter(listOf(NOT_SET) + ConfigFields.CRS)

        // Must run before any render, because populate and save find controls through the views
        // map filled here.
        buildDynamicFields()

        // Only an explicit pick runs here; programmatic selections from matchPreset() are skipped.
        b.presetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // An echo of matchPreset's own setSelection is swallowed once, and the marker is
                // reset so later picks of that position still count.
                if (pos == programmaticPresetPos) { programmaticPresetPos = -1; return }
                if (pos == 0) return // placeholder entry
                // Position 1 maps to presets[0]; getOrNull ignores a position with no preset
                // behind it.
                presets.getOrNull(pos - 1)?.let(::applyPreset)
            }

            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }

        b.connectButton.setOnClickListener { connect() }
        b.saveButton.setOnClickListener { save(reboot = false) }
        b.saveRebootButton.setOnClickListener { save(reboot = true) }
        b.advertButton.setOnClickListener { vm.sendAdvert() }
        b.applyProfileButton.setOnClickListener { chooseProfile() }
        b.saveProfileButton.setOnClickListener { saveProfileDialog() }
        b.statsButton.setOnClickListener { vm.refreshStats() }
        b.autoStatsSwitch.setOnCheckedChangeListener { _, on -> setAutoStats(on) }

        // observeConfig runs only while the activity is at least STARTED, and is restarted after
        // each stop/start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                observeConfig(this@ConfigActivity)
            }
        }

        // On recreation (for example rotation) there is no auto-connect; the ViewModel still holds
        // the earlier connection state.
        if (savedInstanceState == null) connect()
    }

    /**
     * Shared spinner adapter factory for both the fixed and the dynamic spinners.
     */
    private fun listAdapter(items: List<String>): ArrayAdapter<String> =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /** Render every ConfigFields entry as a labelled control, grouped under section headings. */
    private fun buildDynamicFields() {
        // Starts as "Radio", so fields of that section get no heading of their own. A heading is
        // added each time the section changes, so a section that reappears later gets a second
        // heading.
        var section = "Radio"
        for (f in ConfigFields.ALL) {
            if (f.section != section) {
                section = f.section
                b.dynamicFields.addView(
                    TextView(this).apply {
                        text = section
                        setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleMedium)
                        setPadding(0, dp(16), 0, 0)
                    },
                )
            }
            addRow(b.dynamicFields, f)
        }
    }

    /**
     * Adds a label, then a control chosen by kind, and registers the control under f.key; a
     * repeated key would replace the earlier entry in views.
     */
    private fun addRow(parent: LinearLayout, f: FieldSpec) {
        parent.addView(
            TextView(this).apply {
                text = f.label
                setPadding(0, dp(8), 0, 0)
            },
        )

        val control: View = when (f.kind) {
            Kind.CHOICE -> Spinner(this).apply {
                // Choice spinners also put NOT_SET first, so choices[i] shows at position i + 1.
                adapter = listAdapter(listOf(NOT_SET) + f.choiceLabels)
            }
            Kind.TEXT -> EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT
                setSingleLine(true)
            }
            Kind.NUMBER -> EditText(this).apply {
                // Flags are OR-ed onto the number class, e.g. a decimal, signed field allows
                // "-0.5".
                var t = InputType.TYPE_CLASS_NUMBER
                if (f.decimal) t = t or InputType.TYPE_NUMBER_FLAG_DECIMAL
                if (f.signed) t = t or InputType.TYPE_NUMBER_FLAG_SIGNED
                inputType = t
            }
        }
        // The only place views is filled; populate, currentValue, applyValues and useLocation all
        // look controls up here by key.
        views[f.key] = control
        parent.addView(control)

        // A helper button under the longitude box, a clear-guest checkbox under guest.password.
        when (f.key) {
            "lon" -> parent.addView(
                MaterialButton(this).apply {
                    text = "Use phone location"
                    setOnClickListener { requestLocation() }
                },
            )
            "guest.password" -> {
                clearGuestCheck = CheckBox(this).apply {
                    text = "Clear guest password (no guest logins)"
                }
                parent.addView(clearGuestCheck)
            }
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ---- state bridge ---------------------------------------------------------------------

    internal fun render(s: ConfigState) {
        // Maps one state snapshot onto the screen; called for every emission, so each step is
        // either cheap or guarded by a change check.
        b.statusText.text = s.status
        b.infoText.text = s.info
        b.logText.text = s.log
        b.presetSource.text = "Presets: ${s.presetSource}"
        // Write actions need a connection and no operation in flight; Connect only needs the
        // latter.
        b.saveButton.isEnabled = s.connected && !s.busy
        b.saveRebootButton.isEnabled = s.connected && !s.busy
        b.advertButton.isEnabled = s.connected && !s.busy
        b.statsButton.isEnabled = s.connected && !s.busy
        // An empty stats string keeps the last stats on screen rather than blanking them.
        if (s.stats.isNotEmpty()) b.statsText.text = s.stats
        b.connectButton.isEnabled = !s.busy
        b.connectButton.text = if (s.connected) "Read settings again" else "Connect / Read from radio"

        // The adapter is rebuilt only when the preset list changes, because a new adapter resets
        // the selection. matchPreset then re-selects the matching entry if radio values are known.
        if (s.presets != presets) {
            presets = s.presets
            b.presetSpinner.adapter = listAdapter(
                listOf("Choose a region preset…") + presets.map { "${it.title} — ${it.summary}" },
            )
            if (s.loaded.containsKey("radio")) matchPreset()
        }

        // Refilling only on a new version keeps unsaved edits intact while status, log or busy
        // change.
        if (s.loadedVersion != populatedVersion) {
            populatedVersion = s.loadedVersion
            populate(s.loaded)
        }
    }

    /** Show current radio values, leaving anything the firmware can't report blank. */
    private fun populate(loaded: Map<String, String>) {
        // "radio" is "freq,bw,sf,cr"; for example "869.525, 250, 11, 5" trims to four parts. Fewer
        // than four parts leaves the radio controls untouched.
        loaded["radio"]?.split(",")?.map(String::trim)?.let { p ->
            if (p.size >= 4) {
                // Reformatted to three decimals with a dot, e.g. 869.5250 becomes "869.525".
                p[0].toDoubleOrNull()?.let { b.freqEdit.setText(String.format(Locale.US, "%.3f", it)) }
                selectNumeric(b.bwSpinner, ConfigFields.BANDWIDTHS, p[1])
                selectNumeric(b.sfSpinner, ConfigFields.SFS, p[2])
                selectNumeric(b.crSpinner, ConfigFields.CRS, p[3])
                // Runs after all four spinners are set, because it reads them back.
                matchPreset()
            }
        }

        for (f in ConfigFields.ALL) {
            val view = views[f.key] ?: continue
            // Keys the firmware did not report keep whatever the control already shows.
            val v = loaded[f.key] ?: continue // not reported by this firmware -> leave blank
            when (view) {
                is EditText -> view.setText(v)
                is Spinner -> {
                    val i = f.choices.indexOfFirst { it.equals(v, ignoreCase = true) }
                    // Matching ignores case; a value not among the choices selects NOT_SET.
                    view.setSelection(if (i >= 0) i + 1 else 0)
                }
            }
        }
    }

    /**
     * Selects the option numerically within 0.05, so "250.0" matches "250". No match selects
     * NOT_SET, and an unparseable value leaves the spinner unchanged.
     */
    private fun selectNumeric(sp: Spinner, options: List<String>, value: String) {
        val v = value.toDoubleOrNull() ?: return
        val i = options.indexOfFirst { abs(it.toDouble() - v) < 0.05 }
        sp.setSelection(if (i >= 0) i + 1 else 0)
    }

    /** Note when the form still holds a known region preset. Never applies one. */
    private fun matchPreset() {
        // Needs a parseable frequency; otherwise the preset spinner is left as is.
        val f = b.freqEdit.text.toString().toDoubleOrNull() ?: return
        val bw = ConfigFields.BANDWIDTHS.getOrNull(b.bwSpinner.selectedItemPosition - 1)?.toDouble()
        // SF and CR come from spinner position plus 4, not from the SFS/CRS lists, so the
        // comparison relies on how those lists are ordered. Position 0 (not set) yields 4.
        val sf = b.sfSpinner.selectedItemPosition + 4
        val cr = b.crSpinner.selectedItemPosition + 4
        val hit = presets.indexOfFirst {
            // A preset matches when frequency is within 0.0005, bandwidth is set and within 0.05,
            // and SF and CR are exactly equal; the first match wins.
            abs(it.frequency.toDouble() - f) < 0.0005 && bw != null && abs(it.bandwidth.toDouble() - bw) < 0.05 &&
                it.sf == sf && it.cr == cr
        }
        // No match gives -1 + 1 = 0, the placeholder, so an edited form falls back to "Choose a
        // region preset…".
        val pos = hit + 1
        // Setting the position already shown would likely fire no callback, leaving the marker
        // armed to swallow the user's next real pick of that position.
        if (b.presetSpinner.selectedItemPosition == pos) return
        // Set it quietly; the spinner listener must only fire on an explicit pick, never an echo.
        programmaticPresetPos = pos
        b.presetSpinner.setSelection(pos)
    }

    /** An explicit pick: fill the form, then wait for SAVE. */
    private fun applyPreset(p: RadioPreset) {
        // Fills the form only and does not call matchPreset. Path hash size hs maps to position
        // coerceIn(hs - 1, 0, 2) + 1, so 2 gives 2 and 5 gives 3.
        b.freqEdit.setText(p.frequency)
        selectNumeric(b.bwSpinner, ConfigFields.BANDWIDTHS, p.bandwidth)
        selectNumeric(b.sfSpinner, ConfigFields.SFS, p.sf.toString())
        selectNumeric(b.crSpinner, ConfigFields.CRS, p.cr.toString())
        // Mirror the preset's path hash size into the path-hash-mode picker; UI only, nothing is
        // written until SAVE.
        p.pathHashSize?.let { hs ->
            (views["path.hash.mode"] as? Spinner)?.setSelection((hs - 1).coerceIn(0, 2) + 1)
        }
        Toast.makeText(this, "${p.title} filled in. Tap SAVE to write it to the radio.", Toast.LENGTH_SHORT).show()
    }

    // ---- connect / save -------------------------------------------------------------------

    private fun findDriver(): UsbSerialDriver? {
        // Prefers the device named by the EXTRA_DEVICE extra. Otherwise it takes the first driver
        // found, or null when none is found.
        val all = UsbHelper.findDrivers(usb)
        val preferred = intent.getStringExtra(EXTRA_DEVICE)
        return all.firstOrNull { it.device.deviceName == preferred } ?: all.firstOrNull()
    }

    private fun connect() {
        val driver = findDriver()
        if (driver == null) {
            b.deviceText.text = "No radio found. Plug it in with a USB-OTG cable, then tap Connect."
            return
        }
        b.deviceText.text = UsbHelper.describe(driver.device)
        // Permission is asked for asynchronously; vm.connect runs only after the user grants it.
        permission.request(driver.device) { ok ->
            if (ok) vm.connect(driver) else vm.log("USB permission denied.")
        }
    }

    /** The value currently typed into a dynamic field, or null if left blank. */
    private fun currentValue(f: FieldSpec): String? = when (val v = views[f.key]) {
        is EditText -> v.text.toString().trim().ifEmpty { null }
        is Spinner -> if (v.selectedItemPosition > 0) f.choices[v.selectedItemPosition - 1] else null
        else -> null
    }

    /** Numeric-aware "did this change": numbers compare within 1e-6, anything else exactly. */
    private fun sameValue(a: String, b: String?): Boolean {
        // A null loaded value means the firmware never reported it, so it counts as changed.
        if (b == null) return false
        val na = a.toDoubleOrNull(); val nb = b.toDoubleOrNull()
        // "869.525" and "869.5250" are equal numerically; "Abc" and "abc" differ because text
        // comparison is exact.
        return if (na != null && nb != null) abs(na - nb) < 1e-6 else a == b
    }

    /**
     * Collects commands and errors first and sends nothing if any error exists, so a save is never
     * partly validated.
     */
    private fun save(reboot: Boolean) {
        // Snapshot of the last values read from the radio; the diff is against this, not against
        // what was typed earlier.
        val loaded = vm.state.value.loaded
        data class Cmd(val label: String, val command: String)
        val cmds = mutableListOf<Cmd>()
        val errors = mutableListOf<String>()
        // New values for readable keys, handed to vm.save together with the commands.
        val applied = mutableMapOf<String, String>()

        // Radio profile is one composite command; send it if any part was filled and the value is
        // valid+changed.
        var radioChanged = false
        // run scopes the radio temporaries so they do not clash with the per-field loop below.
        run {
            val freq = b.freqEdit.text.toString().trim()
            val bw = ConfigFields.BANDWIDTHS.getOrNull(b.bwSpinner.selectedItemPosition - 1)
            val sf = ConfigFields.SFS.getOrNull(b.sfSpinner.selectedItemPosition - 1)
            val cr = ConfigFields.CRS.getOrNull(b.crSpinner.selectedItemPosition - 1)
            // Filling any one of the four parts makes all four required.
            if (freq.isNotEmpty() || bw != null || sf != null || cr != null) {
                val f = freq.toDoubleOrNull()
                // Frequency must parse and lie in 150..2500; for example "869.525" with bandwidth
                // unset is rejected.
                if (f == null || f < 150 || f > 2500 || bw == null || sf == null || cr == null) {
                    errors += "Radio: frequency, bandwidth, SF and CR must all be filled in."
                } else {
                    // Built in the same order as the loaded "radio" string, so the next diff
                    // compares part by part.
                    val next = "$freq,$bw,$sf,$cr"
                    val prev = loaded["radio"]?.split(",")?.map(String::trim)
                    // A missing or short previous value always sends; otherwise any differing part
                    // does.
                    if (prev == null || prev.size < 4 || !sameValue(freq, prev[0]) ||
                        !sameValue(bw, prev[1]) || !sameValue(sf, prev[2]) || !sameValue(cr, prev[3])
                    ) {
                        // For example this sends "set radio 869.525,250,11,5".
                        cmds += Cmd("Radio", "set radio $next")
                        applied["radio"] = next
                        radioChanged = true
                    }
                }
            }
        }

        // With the clear-guest box ticked, any typed guest password is skipped.
        val clearGuest = clearGuestCheck.isChecked
        // A blank control is skipped, so leaving a field empty never clears it on the radio.
        for (f in ConfigFields.ALL) {
            // With the box ticked, the typed guest password is ignored; the clear itself is passed
            // to vm.save as clearGuest.
            if (f.key == "guest.password" && clearGuest) continue
            // Each guard below records an error and uses continue, so no command is queued for a
            // rejected field.
            val v = currentValue(f) ?: continue
            // Readable fields: skip if unchanged. Unreadable ones are always sent.
            if (f.readable && sameValue(v, loaded[f.key])) continue

            // Range guards.
            when (f.key) {
                "tx" -> if (v.toIntOrNull()?.let { it !in 1..22 } != false) {
                    // The != false test also rejects non-integers: "23" gives true, "abc" gives
                    // null, and only "20"-style values give false and pass.
                    errors += "TX power must be 1–22 dBm."; continue
                }
                "lat" -> if ((v.toDoubleOrNull() ?: 999.0) !in -90.0..90.0) {
                    // A non-number becomes 999.0, which is out of range and so reports the range
                    // message.
                    errors += "Latitude must be −90 to 90."; continue
                }
                "lon" -> if ((v.toDoubleOrNull() ?: 999.0) !in -180.0..180.0) {
                    errors += "Longitude must be −180 to 180."; continue
                }
                "name" -> {
                    // "{n}" is the profile numbering placeholder and must not reach the radio
                    // literally.
                    if ("{n}" in v) {
                        errors += "Node name still contains {n}. Apply it through a profile, or type the real name."
                        continue
                    }
                    // Counted in UTF-8 bytes, so 16 two-byte characters (32 bytes) are rejected.
                    if (v.toByteArray(Charsets.UTF_8).size > 31) {
                        errors += "Name is too long (31 bytes max)."
                        continue
                    }
                }
            }
            // Runs after the key-specific guards, so those fields report their own range message
            // first.
            if (f.kind == Kind.NUMBER && v.toDoubleOrNull() == null) {
                errors += "${f.label}: not a number."
                continue
            }
            // Labels are kept next to the commands for the ViewModel's progress and failure
            // reporting.
            cmds += Cmd(f.label, f.setCommand(v))
            // Unreadable fields have no baseline to update, so they stay out of applied.
            if (f.readable) applied[f.key] = v
        }

        // Every error is listed at once in one dialog.
        if (errors.isNotEmpty()) {
            AlertDialog.Builder(this).setTitle("Please fix").setMessage(errors.joinToString("\n"))
                .setPositiveButton("OK", null).show()
            return
        }
        // Reboot, guest clear or clock sync still go ahead with no field commands.
        if (cmds.isEmpty() && !reboot && !clearGuest && !b.syncClockCheck.isChecked) {
            Toast.makeText(this, "Nothing changed.", Toast.LENGTH_SHORT).show()
            return
        }

        // The admin password doesn't linger on screen after the save runs.
        (views["password"] as? EditText)?.setText("")
        // Cleared so the next save does not repeat the guest clear.
        clearGuestCheck.isChecked = false

        // Arguments are positional; keep their order in step with vm.save.
        vm.save(
            cmds.map { it.label to it.command },
            applied,
            radioChanged,
            b.syncClockCheck.isChecked,
            reboot,
            clearGuest,
        )
    }

    /**
     * Handles the one-off results of save and reboot requests.
     */
    internal fun onEvent(e: ConfigEvent) {
        when (e) {
            is ConfigEvent.Saved -> {
                // The profile number moves on only if at least one setting was written.
                if (e.ok > 0) bumpProfileCounter()
                val body = buildString {
                    // ok == 0 with no failures means everything already matched.
                    if (e.ok == 0 && e.failed.isEmpty()) append("No settings needed changing.")
                    else append("Saved ${e.ok} setting(s).")
                    if (e.failed.isNotEmpty()) {
                        append("\n\nNot saved (older firmware may not support these):\n• ")
                        append(e.failed.joinToString("\n• "))
                    }
                    if (e.radioChanged) {
                        append("\n\nRadio frequency/bandwidth/SF/CR changes only take effect after a reboot.")
                    } else {
                        append("\n\nReboot now to make sure every change is applied?")
                    }
                }
                // Offers a reboot after every save result, since radio changes need one.
                AlertDialog.Builder(this).setTitle("Settings saved").setMessage(body)
                    .setPositiveButton("Reboot now") { _, _ -> vm.reboot() }
                    .setNegativeButton("Later", null).show()
            }
            is ConfigEvent.Rebooting -> {
                // A reboot chosen as part of a save also counts as the profile's write.
                if (e.afterSave) bumpProfileCounter()
                Toast.makeText(this, "Radio is rebooting with the new settings.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Snapshot for profiles. Radio parts are stored as radio.freq/bw/sf/cr instead of the
     * composite "radio", and only non-blank values are kept.
     */
    private fun formValues(): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        b.freqEdit.text.toString().trim().ifEmpty { null }?.let { m["radio.freq"] = it }
        ConfigFields.BANDWIDTHS.getOrNull(b.bwSpinner.selectedItemPosition - 1)?.let { m["radio.bw"] = it }
        ConfigFields.SFS.getOrNull(b.sfSpinner.selectedItemPosition - 1)?.let { m["radio.sf"] = it }
        ConfigFields.CRS.getOrNull(b.crSpinner.selectedItemPosition - 1)?.let { m["radio.cr"] = it }
        // Typed passwords are included; the clear-guest checkbox is not.
        for (f in ConfigFields.ALL) currentValue(f)?.let { m[f.key] = it }
        return m
    }

    /**
     * Overlays a profile: missing keys keep their current form value. Unlike populate, an unknown
     * choice leaves the spinner unchanged.
     */
    private fun applyValues(m: Map<String, String>) {
        m["radio.freq"]?.let { b.freqEdit.setText(it) }
        m["radio.bw"]?.let { selectNumeric(b.bwSpinner, ConfigFields.BANDWIDTHS, it) }
        m["radio.sf"]?.let { selectNumeric(b.sfSpinner, ConfigFields.SFS, it) }
        m["radio.cr"]?.let { selectNumeric(b.crSpinner, ConfigFields.CRS, it) }
        // Runs before the dynamic fields, since only the four radio controls feed it.
        matchPreset()
        for (f in ConfigFields.ALL) {
            val v = m[f.key] ?: continue
            val view = views[f.key] ?: continue
            when (view) {
                is EditText -> view.setText(v)
                is Spinner -> {
                    val i = f.choices.indexOfFirst { it.equals(v, ignoreCase = true) }
                    if (i >= 0) view.setSelection(i + 1)
                }
            }
        }
    }

    /**
     * Lists stored profiles, and numbered profiles show their next number, e.g. counter 4 shows
     * "(next #04)".
     */
    private fun chooseProfile() {
        val names = profiles.names()
        if (names.isEmpty()) {
            AlertDialog.Builder(this).setTitle("No profiles yet")
                .setMessage("Fill in the form the way you set up your repeaters (region, passwords, intervals, a name like Ridge-RPT-{n}), then tap \"Save as profile…\".")
                .setPositiveButton("OK", null).show()
            return
        }
        val labels = names.map { n ->
            if (profiles.usesCounter(n)) n + "  (next #%02d)".format(profiles.counter(n)) else n
        }
        // names and labels share indexes, so item i maps back to names[i].
        AlertDialog.Builder(this).setTitle("Apply profile")
            .setItems(labels.toTypedArray()) { _, i -> profileActions(names[i]) }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Apply, Delete (with its own confirmation) or Cancel for one profile.
     */
    private fun profileActions(name: String) {
        AlertDialog.Builder(this).setTitle(name)
            .setMessage("Fill the form with this profile? Nothing is sent to the radio until you tap SAVE.")
            .setPositiveButton("Apply") { _, _ ->
                applyValues(profiles.valuesForApply(name))
                // Remembered so a later successful write can advance this profile's counter.
                appliedProfile = name
                b.profileText.text = "Profile \"$name\" applied. Review, then tap SAVE."
            }
            .setNeutralButton("Delete") { _, _ ->
                AlertDialog.Builder(this).setMessage("Delete profile \"$name\"?")
                    .setPositiveButton("Delete") { _, _ -> profiles.delete(name); toast("Deleted $name") }
                    .setNegativeButton("Cancel", null).show()
            }
            .setNegativeButton("Cancel", null).show()
    }

    /**
     * Captures the form when the dialog opens; nothing is saved if the form is empty.
     */
    private fun saveProfileDialog() {
        val values = formValues()
        if (values.isEmpty()) { toast("The form is empty — fill in some settings first."); return }
        val input = EditText(this).apply { hint = "Profile name, e.g. County repeaters"; setSingleLine(true) }
        val pad = dp(20)
        val host = FrameLayout(this).apply { setPadding(pad, dp(8), pad, 0); addView(input) }
        // Only used to warn in the message that the admin password will be stored.
        val hasPwd = "password" in values
        AlertDialog.Builder(this).setTitle("Save as profile")
            .setMessage(
                "Saves the current form (${values.size} settings) on this phone." +
                    (if ("{n}" in (values["name"] ?: "")) " The name will be auto-numbered from 01." else "") +
                    (if (hasPwd) "\n\nThe admin password is included and stored on this phone." else ""),
            )
            .setView(host)
            .setPositiveButton("Save") { _, _ ->
                val n = input.text.toString().trim()
                // A blank name is rejected with a toast.
                if (n.isEmpty()) toast("Profile needs a name.") else { profiles.save(n, values); toast("Profile \"$n\" saved") }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Auto-number profiles: once a write sticks, move on to the next repeater number. */
    private fun bumpProfileCounter() {
        // Without an applied profile there is nothing to advance.
        val n = appliedProfile ?: return
        if (profiles.usesCounter(n)) profiles.increment(n)
        // Cleared so a second save or a later reboot does not advance the counter again.
        appliedProfile = null
        b.profileText.text = "Saved with profile \"$n\"" +
            if (profiles.usesCounter(n)) " — next repeater gets #%02d.".format(profiles.counter(n)) else "."
    }

    /**
     * Cancel first so at most one refresh loop runs; switching off simply stops it.
     */
    private fun setAutoStats(on: Boolean) {
        statsJob?.cancel(); statsJob = null
        if (!on) return
        // The loop pauses while the activity is stopped and resumes on start.
        statsJob = lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                autoRefreshStats(this@ConfigActivity)
            }
        }
    }

    // ---- location -------------------------------------------------------------------------

    private fun requestLocation() {
        // Fetches straight away if fine location is already granted; otherwise it asks for fine
        // and coarse together.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) fetchLocation() else
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    /**
     * Picks GPS, then network, for the fresh fix, and gives up with a toast if neither is enabled.
     */
    private fun fetchLocation() {
        val lm = getSystemService(LOCATION_SERVICE) as LocationManager
        val provider = when {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> { toast("Turn on Location in your phone settings."); return }
        }
        // Prefer a fix from the last two minutes; otherwise actively request a fresh one so we
        // don't fill the fields with a stale position.
        val lastKnown = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 120_000 }
            .minByOrNull { it.accuracy }
        // Checks both providers and keeps fixes under 120000 ms old, preferring the smallest
        // accuracy radius; runCatching covers a provider that throws, such as under coarse-only
        // permission.
        if (lastKnown != null) { useLocation(lastKnown); return }

        toast("Getting a GPS fix… (works best outdoors)")
        // API 30 and up uses getCurrentLocation on the main executor; a null result shows a toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            lm.getCurrentLocation(provider, null, mainExecutor) { loc ->
                if (loc != null) useLocation(loc) else toast("Couldn't get a location. Try again outdoors.")
            }
        } else {
            // Before API 30, a one-shot listener on the main looper; only onLocationChanged does
            // anything.
            @Suppress("DEPRECATION")
            lm.requestSingleUpdate(provider, object : LocationListener {
                override fun onLocationChanged(loc: Location) = useLocation(loc)
                override fun onProviderEnabled(p: String) {}
                override fun onProviderDisabled(p: String) {}
                @Deprecated("deprecated") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
            }, Looper.getMainLooper())
        }
    }

    /**
     * Uses Locale.US so the decimal separator is always a dot, e.g. 51.5007 becomes "51.50070".
     */
    private fun useLocation(loc: Location) {
        (views["lat"] as? EditText)?.setText(String.format(Locale.US, "%.5f", loc.latitude))
        (views["lon"] as? EditText)?.setText(String.format(Locale.US, "%.5f", loc.longitude))
        // Accuracy is shown rounded to whole metres, e.g. 12.6 shows as "±13 m".
        toast(String.format("Location filled in (±%.0f m). Tap SAVE to send it.", loc.accuracy))
    }

    /**
     * EXTRA_DEVICE is the intent extra findDriver reads; NOT_SET is position 0 of every spinner
     * built here.
     */
    companion object {
        const val EXTRA_DEVICE = "device_name"
        private const val NOT_SET = "(not set)"
    }
}
