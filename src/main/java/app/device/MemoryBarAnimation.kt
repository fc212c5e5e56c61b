/*
 * Animates a bar's layout width linearly over the interpolated time. initialize reads the start
 * width again, so the run starts from the width at launch rather than at construction.
 */
package app.device

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Grows or shrinks the view's width from its width at start to targetWidth (px).
 */
class MemoryBarAnimation(private val view: View, private val targetWidth: Int) : Animation() {
    private var startWidth = view.width

    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
        super.initialize(width, height, parentWidth, parentHeight)
        startWidth = view.width
    }

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // Going from 100 to 300 px, time 0.5 gives 200.
        view.layoutParams.width = startWidth + ((targetWidth - startWidth) * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds(): Boolean = true
}
