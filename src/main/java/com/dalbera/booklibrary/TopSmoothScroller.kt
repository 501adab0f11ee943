/*
 * Smooth scroller that stops with its target item aligned to the top.
 */
package com.dalbera.booklibrary

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

class TopSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference(): Int = SNAP_TO_START
}
