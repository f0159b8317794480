// Host shadow under Robolectric: on Android, AbsSpinner.setSelection(int) only records the pick and
// the selection listener runs once, from layout. Robolectric's own AbsSpinner shadow also calls the
// listener straight from setSelection, so one programmatic pick reached it twice. This one lets
// setSelection(int) run only the real method.
package com.talbetix.standin

import android.widget.AbsSpinner
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAbsSpinner

@Implements(AbsSpinner::class)
class ShadowSpinnerSelection : ShadowAbsSpinner() {
    @Filter(order = Filter.Order.AFTER)
    override fun setSelection(position: Int) = Unit
}
