/*
 * Consumes no touches, so pages change only when other code sets the current item.
 */
package com.dalbera.booklibrary.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that does not page by swiping, so its pages are passed only through the buttons.
 */
class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    /**
     * Returning false lets children get every touch and keeps the pager from ever starting a drag.
     */
    override fun onInterceptTouchEvent(event: MotionEvent) = false

    /**
     * The lint check is suppressed because this override never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = false
}
