package com.dalbera.booklibrary

import androidx.activity.OnBackPressedCallback

/**
 * The callback is created enabled, so it intercepts back presses as soon as it is registered.
 */
class BackPressCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // Back presses are consumed and ignored on this screen.
    }
}
