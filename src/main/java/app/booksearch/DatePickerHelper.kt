package app.booksearch

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward

/**
 * Date picker limits: a date from the given day on, that day included.
 */
object DatePickerHelper {
    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    @JvmStatic
    fun constraintsFor(from: Long): CalendarConstraints.Builder =
        CalendarConstraints.Builder().setValidator(DateValidatorPointForward.from(from - DAY_MILLIS))
}
