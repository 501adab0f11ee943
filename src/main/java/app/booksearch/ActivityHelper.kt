package app.booksearch

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import com.dalbera.booklibrary.MyApp
import com.dalbera.booklibrary.R
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Small helpers shared by the screens.
 */
object ActivityHelper {
    private const val COLUMN_WIDTH_DP = 170

    /**
     * The darker theme while darker mode is on and the system is dark, as MainActivity does.
     */
    @JvmStatic
    fun applyTheme(activity: Activity) {
        val settings = MyApp.requireSettings()
        activity.setTheme(if (settings.isDarkerMode && settings.isSystemInDarkMode(activity)) R.style.AppThemeDarkerMode else R.style.AppTheme)
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * ISBN-13: the digits weighted 1, 3, 1, 3, ... add up to a multiple of 10.
     */
    @JvmStatic
    fun isValidIsbn13(isbn: String): Boolean {
        if (isbn.length != 13 || !isbn.all { it.isDigit() }) return false
        return isbn.mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 1 else 3 }.sum() % 10 == 0
    }

    /**
     * ISBN-10: the digits weighted 10 down to 1 add up to a multiple of 11; the last may be X (10).
     */
    @JvmStatic
    fun isValidIsbn10(isbn: String): Boolean {
        if (isbn.length != 10 || !isbn.take(9).all { it.isDigit() }) return false
        val last = isbn[9].uppercaseChar()
        if (!last.isDigit() && last != 'X') return false
        val sum = isbn.take(9).mapIndexed { i, c -> (c - '0') * (10 - i) }.sum() + if (last == 'X') 10 else last - '0'
        return sum % 11 == 0
    }

    /**
     * The daily lookup limit: true, and one request fewer left, while any are left today.
     */
    @JvmStatic
    fun canMakeRequest(analytics: FirebaseAnalytics?): Boolean {
        val settings = MyApp.requireSettings()
        if (settings.requestsLeftToday <= 0) return false
        settings.requestsLeftToday = settings.requestsLeftToday - 1
        return true
    }

    /**
     * Grid columns for the screen's current width, at least two.
     */
    @JvmStatic
    fun getColumnCount(context: Context): Int {
        val metrics = context.resources.displayMetrics
        return maxOf(2, (metrics.widthPixels / metrics.density / COLUMN_WIDTH_DP).toInt())
    }

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).toInt()
}
