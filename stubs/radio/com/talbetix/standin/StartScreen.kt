// The start command (see README): runs the launcher activity from the manifest under Robolectric with
// the two stand-in radios attached, prints the texts on screen and writes target/screen.png.
package com.talbetix.standin

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class StartScreen {
    @Test
    fun start() {
        StandInRadio.v4().attach()
        StandInRadio.v3().attach()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.title}")
        print(activity.window.decorView)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== wrote target/screen.png (${root.width}x${root.height})")
    }

    private fun print(v: View) {
        when {
            v.visibility != View.VISIBLE -> return
            v is Spinner -> println("[" + (0 until v.count).joinToString(" | ") { "${v.adapter.getItem(it)}" } + "]")
            v is TextView -> if (v.text.isNotEmpty()) println(v.text)
            v is ViewGroup -> (0 until v.childCount).forEach { print(v.getChildAt(it)) }
        }
    }
}
