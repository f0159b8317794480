package com.talbetix

import android.graphics.Matrix
import android.view.View
import android.widget.ImageView

/**
 * Background handling: display the photo uniformly scaled to fill the
 * image view (cropping the overflow, anchored at the top), and keep the
 * header gap view sized as a fixed fraction of the photo's scaled height.
 */
object Background {
    /** Title area as a fraction of the photo's scaled-on-screen height. */
    private const val TITLE_FRACTION = 0.14f

    fun install(image: ImageView, headerGap: View) {
        // MATRIX is required; other scale types ignore a custom imageMatrix.
        image.scaleType = ImageView.ScaleType.MATRIX
        image.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val d = image.drawable ?: return@addOnLayoutChangeListener
            val cw = (r - l).toFloat()
            val ch = (b - t).toFloat()
            val dw = d.intrinsicWidth.toFloat()
            val dh = d.intrinsicHeight.toFloat()
            // Drawables without an intrinsic size report -1, so skip until all sizes are positive.
            if (cw <= 0f || ch <= 0f || dw <= 0f || dh <= 0f) return@addOnLayoutChangeListener
            // Uniform fit with crop: scale by whichever axis fills first so
            // the image never letterboxes, then center horizontally.
            val scale = maxOf(cw / dw, ch / dh)
            val matrix = Matrix()
            matrix.setScale(scale, scale)
            // A zero vertical offset anchors the top, so any overflow is cropped at the bottom.
            matrix.postTranslate((cw - dw * scale) / 2f, 0f)
            image.imageMatrix = matrix
            // For example, a 1080x1920 view and a 1000x1500 photo give scale 1.28 and a spacer of
            // 268.
            val spacer = (dh * scale * TITLE_FRACTION).toInt()
            if (headerGap.layoutParams.height != spacer) {
                // Posted to change the size outside this layout pass; the inequality check stops
                // endless relayouts.
                headerGap.post {
                    headerGap.layoutParams.height = spacer
                    headerGap.layoutParams = headerGap.layoutParams
                }
            }
        }
    }
}
