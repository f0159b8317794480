package com.talbetix

import android.view.View
import com.talbetix.meshcore.ConfigFields
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigActivityTest {
    @Test
    fun opensWithNoRadio() {
        val a = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        assertTrue(a.text(R.id.deviceText).startsWith("No radio found"))
        val fields = a.view<android.widget.LinearLayout>(R.id.dynamicFields)
        val controls = (0 until fields.childCount).map { fields.getChildAt(it) }
        for (f in ConfigFields.ALL) {
            val label = controls.indexOfFirst { it is android.widget.TextView && it !is android.widget.Button && it.text == f.label }
            assertTrue("no row for ${f.key}", label >= 0)
            val control: View = controls[label + 1]
            assertEquals(f.key, f.kind == com.talbetix.meshcore.Kind.CHOICE, control is android.widget.Spinner)
        }
    }
}
