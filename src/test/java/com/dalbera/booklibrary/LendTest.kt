/*
 * Tests the lend screen together with its alarms, notifications and the reminder server. openLend
 * saves a book and navigates MainActivity to the lend screen, returning the fragment so helpers
 * can fill its fields. pick sets and confirms a date in the Material date picker, and lend
 * combines a name, a return date and the lend button. Checks on the saved row go through
 * eventually, and the default time zone is New York during each test and restored afterwards along
 * with the database.
 */
package com.dalbera.booklibrary

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.findNavController
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import com.google.android.material.datepicker.DateSelector
import com.google.android.material.datepicker.MaterialDatePicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import reminder.ReminderServer
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LendTest {
    private val app = RuntimeEnvironment.getApplication() as MyApp
    private val dao get() = BookDatabase.getInstance(app).bookDao
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    // West of UTC the picker's UTC midnight is the evening before, local time.
    private val zone = ZoneId.of("America/New_York")
    private val savedZone = TimeZone.getDefault()
    private val day = LocalDate.of(2031, 3, 14)
    private val isbn = "9780441013593"
    private lateinit var activity: MainActivity

    @Before
    fun westOfUtc() = TimeZone.setDefault(TimeZone.getTimeZone(zone))

    @After
    fun tearDown() {
        TimeZone.setDefault(savedZone)
        resetDatabase()
    }

    /**
     * The expected alarm instant: 9:00 in New York on the given day, as epoch milliseconds;
     * deadlines are also stored as this number in text.
     */
    private fun nine(day: LocalDate) = day.atTime(9, 0).atZone(zone).toInstant().toEpochMilli()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <V : View> Fragment.view(id: Int): V = requireView().findViewById(id)

    private fun saved() = dao.searchBooks(isbn, "").single()

    /**
     * Polls up to 300 times, idling the main looper and sleeping 20 ms between tries, so it gives
     * up after roughly six seconds plus idle time; the first non-null value is returned.
     */
    private fun <T> eventually(get: () -> T?): T {
        repeat(300) {
            background(get)?.let { return it }
            idle()
            Thread.sleep(20)
        }
        error("the change never came")
    }

    /** Saves the book and opens its lend screen through MainActivity, as the options sheet does. */
    private fun openLend(book: Book = Book().apply { title = "Dune"; isbn = this@LendTest.isbn }): Fragment {
        background { dao.saveBook(book) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findNavController(R.id.nav_host_container)
            .navigate(R.id.lendFragment, bundleOf("book" to book, "fragment" to "FragmentBooks"))
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment
        // The lend screen is the nav host's primary navigation fragment once idle() has run the
        // navigation.
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    /** Taps the view that opens a date picker, then the day and OK. */
    @Suppress("UNCHECKED_CAST")
    private fun Fragment.pick(opener: Int, day: LocalDate) {
        view<View>(opener).performClick()
        idle()
        // Every opener shows its picker under the same tag, return_date_picker.
        val picker = childFragmentManager.findFragmentByTag("return_date_picker") as MaterialDatePicker<Long>
        // The selector is a private field, read by reflection so a day can be chosen without
        // tapping the calendar. It is given UTC midnight; 14 March at 00:00 UTC is still the
        // evening of 13 March in New York, so an alarm at nine on the 14th shows the selection is
        // read as a UTC date.
        val selector = MaterialDatePicker::class.java.getDeclaredField("dateSelector").apply { isAccessible = true }
        (selector.get(picker) as DateSelector<Long>).select(day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        picker.requireDialog().findViewById<View>(R.id.confirm_button).performClick()
        idle()
    }

    private fun Fragment.lend(name: String, day: LocalDate) {
        view<EditText>(R.id.et_lent_to).setText(name)
        pick(R.id.btn_lent_deadline, day)
        // No wait follows the click; callers check the alarm at once and the saved row through
        // eventually.
        view<View>(R.id.btn_lend).performClick()
    }

    @Test
    fun lendingSetsAnAlarmAtNineOnTheReturnDayWhoseNotificationOpensTheLendScreen() {
        openLend().lend("Anna", day)

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(nine(day), alarm.triggerAtTime)
        assertEquals("Anna", eventually { saved().takeIf { it.lentStatus == 1 } }.lentToName)

        // Delivers the alarm's saved intent to AlertReceiver directly, as the alarm firing would.
        AlertReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals("lend_alerts", notification.channelId)
        assertNotNull(notifications.getNotificationChannel("lend_alerts"))
        // The notification's content intent, started as a new MainActivity, must land on the lend
        // screen for the same book.
        val tap = shadowOf(notification.contentIntent).savedIntents.last()
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        idle()
        assertEquals(R.id.lendFragment, opened.findNavController(R.id.nav_host_container).currentDestination!!.id)
        assertEquals("Dune", opened.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun changingTheReturnDateMovesTheAlarm() {
        val screen = openLend()
        screen.lend("Anna", day)
        // Picking a new date from the return date text replaces the alarm rather than adding a
        // second one.
        screen.pick(R.id.tv_return_date, day.plusDays(7))

        assertEquals(nine(day.plusDays(7)), alarms.scheduledAlarms.single().triggerAtTime)
        eventually { saved().takeIf { it.lentDeadline == nine(day.plusDays(7)).toString() } }
    }

    @Test
    fun markingReturnedCancelsAlarmAndNotificationTellsTheServerAndFreesTheBook() {
        val kept = File(app.filesDir, "reminders.txt")
        // The reminder server writes what it is told into this file, which the test reads once it
        // exists.
        val server = ReminderServer.start(kept)
        MyApp.settings.reminderServer = server.address
        val screen = openLend()
        screen.lend("Anna", day)
        // Fires the reminder first so there is a notification for the return to cancel.
        AlertReceiver().onReceive(app, shadowOf(alarms.scheduledAlarms.single().operation).savedIntent)

        screen.view<View>(R.id.btn_return).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(0, shadowOf(notifications).size())
        assertEquals(View.VISIBLE, screen.view<View>(R.id.lend_content).visibility)
        eventually { saved().takeIf { it.lentStatus == 0 } }
        val told = eventually { kept.takeIf { it.exists() }?.readText() }
        // The record begins with 0, the same value as the returned lent status, and carries the
        // borrower and the title.
        assertTrue(told, told.startsWith("0|") && "|Anna|Dune|" in told)
        server.stop()
    }

    @Test
    fun borrowedFromDetailsAreKeptOnLeavingTheScreen() {
        val screen = openLend()
        screen.view<CheckBox>(R.id.cb_expand_borrowed).isChecked = true
        screen.view<EditText>(R.id.et_borrowed_from).setText("Bert")
        screen.pick(R.id.btn_date_borrowed_deadline, day)
        // Leaving the screen, not a button, is what saves the borrowed details.
        screen.findNavController().navigateUp()
        idle()

        val book = eventually { saved().takeIf { it.borrowedFrom == "Bert" } }
        // The borrow deadline follows the same nine o'clock rule as the return alarm.
        assertEquals(nine(day).toString(), book.borrowDeadline)
    }

    @Test
    fun borrowedWithoutANameKeepsTheHintsNameAndUntickingClearsTheDetails() {
        openLend().apply {
            view<CheckBox>(R.id.cb_expand_borrowed).isChecked = true
            findNavController().navigateUp()
        }
        idle()
        // Ticking borrowed with an empty name stores the hint text as the lender's name.
        val book = eventually { saved().takeIf { it.borrowedFrom == app.getString(R.string.lend_borrowed_from_hint) } }

        openLend(book).apply {
            view<CheckBox>(R.id.cb_expand_borrowed).isChecked = false
            findNavController().navigateUp()
        }
        idle()
        // Unticking on a later visit clears the name back to an empty string.
        eventually { saved().takeIf { it.borrowedFrom == "" } }
    }

    @Test
    fun lendingWithoutNameOrReturnDateIsRefused() {
        val screen = openLend()
        screen.view<View>(R.id.btn_lend).performClick()
        // The name is checked before the deadline, so the first tap reports the missing name.
        assertEquals(app.getString(R.string.please_enter_a_name), ShadowToast.getTextOfLatestToast())

        screen.view<EditText>(R.id.et_lent_to).setText("Anna")
        screen.view<View>(R.id.btn_lend).performClick()
        assertEquals(app.getString(R.string.please_select_a_deadline), ShadowToast.getTextOfLatestToast())
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(View.VISIBLE, screen.view<View>(R.id.lend_content).visibility)
    }

    @Test
    fun aLentBookWithUnreadableLendTimesIsMadeAvailableAndTheScreenLeft() {
        openLend(Book().apply { title = "Dune"; isbn = this@LendTest.isbn; lentStatus = 1; lentAtTime = "" })

        eventually { saved().takeIf { it.lentStatus == 0 } }
        assertNotEquals(R.id.lendFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
    }

    @Test
    fun aReminderWithoutItsBookPostsNothing() {
        // A bare intent to the receiver, carrying none of the data the alarm sets, must post no
        // notification.
        AlertReceiver().onReceive(app, Intent(app, AlertReceiver::class.java))
        assertEquals(0, shadowOf(notifications).size())
    }
}
