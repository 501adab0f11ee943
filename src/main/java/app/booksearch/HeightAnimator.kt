/*
 * Both directions go through animate. It pins the height to its start value and steps
 * layoutParams.height on each frame. At the end it hands the height back to WRAP_CONTENT and sets
 * the final visibility.
 */
package app.booksearch

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

/**
 * Opens a view by animating its height from 0 to its wrapped height, and closes it the other way,
 * ending GONE.
 */
object HeightAnimator {
    private const val DURATION = 200L

    @JvmStatic
    fun expand(view: View) {
        // Measures at the parent's exact width so wrapped text gets its real height. A parent not
        // yet laid out (width 0) falls back to an unspecified width.
        val parentWidth = (view.parent as? View)?.width ?: 0
        val widthSpec = if (parentWidth > 0) View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        animate(view, 0, view.measuredHeight, View.VISIBLE)
        // Set after animate has pinned the height to 0, so the view appears empty and grows from
        // there.
        view.visibility = View.VISIBLE
    }

    @JvmStatic
    fun collapse(view: View) {
        // Before the first layout the height is 0: there is nothing to animate.
        if (view.height == 0) {
            view.visibility = View.GONE
            return
        }
        animate(view, view.height, 0, View.GONE)
    }

    private fun animate(view: View, from: Int, to: Int, endVisibility: Int) {
        view.layoutParams.height = from
        ValueAnimator.ofInt(from, to).apply {
            duration = DURATION
            addUpdateListener {
                view.layoutParams.height = it.animatedValue as Int
                view.requestLayout()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // WRAP_CONTENT lets the view follow later content changes instead of keeping
                    // the last animated height.
                    view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    view.visibility = endVisibility
                    view.requestLayout()
                }
            })
            start()
        }
    }
}
