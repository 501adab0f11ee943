/*
 * Pulses its own alpha between full and 40 percent while a banner loads; startLoading and
 * stopLoading are the only controls, and the animator runs until it is cancelled.
 */
package com.dalbera.booklibrary.views

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The grey block behind the banner while it loads; it pulses until loading stops.
 */
class AdPlaceholderView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val pulse = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.4f).apply {
        duration = 800
        repeatMode = ValueAnimator.REVERSE
        // With REVERSE and INFINITE each 800 ms leg swaps direction, so one dim-and-back cycle
        // takes 1600 ms.
        repeatCount = ValueAnimator.INFINITE
    }

    fun startLoading() = pulse.start()

    fun stopLoading() {
        pulse.cancel()
        // cancel leaves alpha wherever the pulse stopped, such as 0.7, so it is set back to fully
        // opaque.
        alpha = 1f
    }
}
