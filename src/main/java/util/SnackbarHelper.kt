/*
 * Shows a long Snackbar with the extra's text over the activity's content view, once per intent.
 */
package util

import android.app.Activity
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the message an activity was started with under the extra "snackbar".
 */
object SnackbarHelper {
    const val EXTRA_SNACKBAR = "snackbar"

    @JvmStatic
    fun listenToSnackbarIntent(activity: Activity) {
        // A missing intent or missing extra returns without showing anything.
        val message = activity.intent?.getStringExtra(EXTRA_SNACKBAR) ?: return
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
        // Removing the extra keeps a later call on the same intent from showing the message again.
        activity.intent.removeExtra(EXTRA_SNACKBAR)
    }
}
