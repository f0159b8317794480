/*
 * Checks MainActivity with no USB radio attached: the device spinner shows a placeholder entry and
 * Flash stays disabled. Configure still opens ConfigActivity, without any device_name extra, so
 * settings can be edited with no radio.
 */
package com.talbetix

import android.widget.Button
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensWithNoRadioAndConfigureOpensSettings() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("No radio found — plug in via USB-OTG", a.view<Spinner>(R.id.deviceSpinner).selectedItem)
        assertFalse(a.view<Button>(R.id.flashButton).isEnabled)
        a.view<Button>(R.id.configButton).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ConfigActivity::class.java.name, next.component!!.className)
        // The extra is left out entirely, not set to null.
        assertFalse(next.hasExtra("device_name"))
    }
}
