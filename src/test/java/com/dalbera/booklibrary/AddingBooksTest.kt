/*
 * Drives the add-book paths through MainActivity: typed and scanned ISBN lookups, web search by
 * title and by author, manual entry, and the failure toasts. setUp builds a fresh activity for
 * each test. Tests click views and then poll with idleUntil, because lookups and database writes
 * finish off the main thread. tearDown clears the static multi-scan flag and the database so no
 * test sees another's books.
 */
package com.dalbera.booklibrary

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import bookapis.BookApiServer
import com.dalbera.booklibrary.room.BookDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The adding jobs through MainActivity, against the replacement book-API server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AddingBooksTest {
    /**
     * These are getters rather than stored values, so each use reads the current settings,
     * destination and DAO of the activity built for this test.
     */
    private val settings get() = MyApp.requireSettings()
    private lateinit var activity: MainActivity
    private val nav get() = activity.findNavController(R.id.nav_host_container)
    private val dao get() = BookDatabase.getInstance(activity).bookDao

    @Before
    fun setUp() {
        useBookApiServer()
        // Set before the activity is built, so setup() already sees it.
        settings.isFirstTimeLaunch = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        // multiScan is static, so a value left by one test would carry into the next without this
        // reset.
        MainActivity.multiScan = false
        resetDatabase()
    }

    private fun idleUntil(check: () -> Boolean) {
        // Twenty seconds of wall-clock time; when they run out the helper throws
        // AssertionError("timed out").
        val end = System.currentTimeMillis() + 20_000
        do {
            // Each pass runs main-looper work due within 10 ms, checks, then sleeps 10 ms so
            // background threads can progress; the do-while checks at least once.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            if (check()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("timed out")
    }

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Idling after the click runs the posted navigation or dialog work before the caller reads
        // the screen.
        ShadowLooper.idleMainLooper()
    }

    private fun typeIsbn(isbn: String) {
        click(R.id.fab4)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.dialog_input)!!.setText(isbn)
        // No idling here: callers either wait with idleUntil or assert at once when the outcome is
        // synchronous.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun cardTitles(): List<String> {
        val results = activity.findViewById<android.view.ViewGroup>(R.id.ll_results)
        // Each child of ll_results is one card, and its title is read from tv_title.
        return (0 until results.childCount).map { results.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }
    }

    private fun libraryTitles() = dao.observeLibraryBooks().await().map { it.title }

    @Test
    fun typedIsbnShowsTheFoundBookOnTheConfirmList() {
        typeIsbn("0441013597")
        idleUntil { nav.currentDestination?.id == R.id.confirmBooksFragment && cardTitles().isNotEmpty() }
        // distinct() folds repeated cards of one title, and single() then fails unless exactly one
        // title remains.
        assertEquals("Dune", cardTitles().distinct().single())
    }

    @Test
    fun scannedIsbnIsLookedUpAndConfirmedIntoTheLibrary() {
        click(R.id.fab1)
        val scanner = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CustomScannerActivity::class.java.name, scanner.intent.component!!.className)
        // receiveResult hands the ISBN back under "SCAN_RESULT" as if the scanner had read it.
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "9780553293357"))
        idleUntil { nav.currentDestination?.id == R.id.confirmBooksFragment && cardTitles().isNotEmpty() }
        activity.findViewById<android.view.ViewGroup>(R.id.ll_results).getChildAt(0).performClick()
        idleUntil { nav.currentDestination?.id == R.id.confirmBookFragment }
        // mapOf keeps insertion order, so edits.values lines up with publishedYear, isbn, genre,
        // description and notes in the list compared below.
        val edits = mapOf(R.id.etChangeYearPublished to "1951", R.id.etIsbn to "173324557X",
            R.id.spChangeGenreAcTv to "Literary Fiction", R.id.etDescription to "Psychohistory.", R.id.et_notes to "Bought at the fair")
        edits.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        click(R.id.btn_confirm)
        idleUntil { nav.currentDestination?.id == R.id.booksFragment }
        val saved = dao.observeLibraryBooks().await().single { it.title == "Foundation" }
        // Title and author must come from the lookup unchanged, and the five edited fields must be
        // saved as typed.
        assertEquals(listOf("Foundation", "Isaac Asimov") + edits.values,
            listOf(saved.title, saved.authorsString, saved.publishedYear, saved.isbn, saved.genre, saved.description, saved.notes))
    }

    @Test
    fun multiScanReopensTheScannerAfterAnIsbnWithNoResults() {
        click(R.id.fab1)
        val scanner = shadowOf(activity).nextStartedActivityForResult
        // A real scanner activity is built from the same intent so its multi-scan checkbox can be
        // ticked before the result arrives.
        val scannerActivity = Robolectric.buildActivity(CustomScannerActivity::class.java, scanner.intent).setup().get()
        scannerActivity.findViewById<View>(R.id.checkbox_multi_scan).performClick()
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "9780000000002"))
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.no_results) }
        // After the no-results toast, a new scanner launch must follow.
        assertEquals(CustomScannerActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun webSearchByTitleListsBothServicesAndATapAddsTheBook() {
        click(R.id.fab2)
        // A new query drops the answers still pending for the one before it.
        activity.findViewById<SearchView>(R.id.sv_web_search).setQuery("dune", true)
        activity.findViewById<SearchView>(R.id.sv_web_search).setQuery("pride", true)
        val list = activity.findViewById<RecyclerView>(R.id.rv_books_web)
        // Both items must be in the adapter and laid out as children before a card can be clicked.
        idleUntil { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        // The real-time pause and extra idle give any late answers for "dune" time to arrive; the
        // list must still hold exactly two items.
        Thread.sleep(1000)
        ShadowLooper.idleMainLooper()
        assertEquals(2, list.adapter!!.itemCount)
        list.getChildAt(0).findViewById<View>(R.id.cl_book).performClick()
        idleUntil { nav.currentDestination?.id == R.id.booksFragment }
        // Counting, rather than checking presence, also fails if the tap inserts the book twice.
        assertEquals(1, libraryTitles().count { it == "Pride and Prejudice" })
    }

    @Test
    fun webSearchByAuthorAddsTheLongPressedBooks() {
        click(R.id.fab2)
        // rb_author switches the search to authors before the query is submitted.
        click(R.id.rb_author)
        activity.findViewById<SearchView>(R.id.sv_web_search).setQuery("cormen", true)
        val list = activity.findViewById<RecyclerView>(R.id.rv_books_web)
        idleUntil { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        (0..1).forEach { list.getChildAt(it).findViewById<View>(R.id.cl_book).performLongClick() }
        // The two long presses selected both cards, so this adds them together.
        click(R.id.btn_add_items)
        idleUntil { nav.currentDestination?.id == R.id.booksFragment }
        // The predicate given to await matches only a list that already holds both books.
        assertEquals(2, dao.observeLibraryBooks().await { b -> b.count { it.authorsString.contains("Cormen") } == 2 }
            .count { it.authorsString.contains("Cormen") })
    }

    @Test
    fun readingStateOfABookWithAnOddPageCountOpensOnItsMiddlePage() {
        click(R.id.fab3)
        click(R.id.view_read_state)
        (ShadowDialog.getLatestDialog()).findViewById<View>(R.id.btn_incr_pages).performClick()
        // The first dialog had its increment pressed before any page count existed, and it is
        // dismissed before the count is typed.
        ShadowDialog.getLatestDialog().dismiss()
        activity.findViewById<EditText>(R.id.etChangePageCount).setText("301")
        click(R.id.view_read_state)
        // 301 / 2 in integer division is 150, so the reopened dialog's first line shows the middle
        // page over the count.
        assertEquals("150/301", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_num_pages).text.lines()[0])
    }

    @Test
    fun manualAddNeedsATitleAndSaves() {
        click(R.id.fab3)
        // Saving with an empty title shows no_title and stays on the manual-add screen.
        click(R.id.btn_done_editing)
        assertEquals(activity.getString(R.string.no_title), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.newBookManuallyFragment, nav.currentDestination?.id)
        activity.findViewById<EditText>(R.id.etTitle).setText("Good Omens")
        activity.findViewById<EditText>(R.id.etAuthor1).setText("Terry Pratchett")
        click(R.id.btn_done_editing)
        idleUntil { nav.currentDestination?.id == R.id.booksFragment }
        assertEquals("Terry Pratchett", dao.observeLibraryBooks().await().single { it.title == "Good Omens" }.authorsString)
    }

    @Test
    fun lookupFailuresEndInTheirToastsAndTheDailyLimitStopsSearches() {
        typeIsbn("9780000000002")
        // An ISBN with no match ends in no_results.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.no_results) }

        // With the server stopped, a known ISBN ends in check_internet instead.
        BookApiServer.stop()
        typeIsbn("0441013597")
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.check_internet) }

        settings.requestsLeftToday = 0
        typeIsbn("0441013597")
        // No wait is needed: with no requests left, the toast appears before any lookup starts.
        assertEquals(activity.getString(R.string.toast_daily_limit_reached), ShadowToast.getTextOfLatestToast())
        // Reset so the next assertion cannot pass on the toast already shown.
        ShadowToast.reset()
        click(R.id.fab2)
        activity.findViewById<SearchView>(R.id.sv_web_search).setQuery("dune", true)
        assertEquals(activity.getString(R.string.toast_daily_limit_reached), ShadowToast.getTextOfLatestToast())
        // The web search stays on its own screen after refusing.
        assertTrue(nav.currentDestination?.id == R.id.newBookWebFragment)
    }
}
