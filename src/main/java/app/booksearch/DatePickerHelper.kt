/*
 * The validator accepts dates at or after a point one day before from. That way a from value later
 * in its day still leaves that day selectable.
 */
package app.booksearch

import android.text.format.DateUtils
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward

/**
 * Date picker limits: a date from the given day on, that day included.
 */
object DatePickerHelper {
    @JvmStatic
    fun constraintsFor(from: Long): CalendarConstraints.Builder =
        CalendarConstraints.Builder().setValidator(DateValidatorPointForward.from(from - DateUtils.DAY_IN_MILLIS))
}
