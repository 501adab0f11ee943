/*
 * Checks MainActivity from launch: the starting screen, the drawer, the dark-mode switch,
 * first-launch terms, search, statistics, sharing and deleting a book. It also checks two pieces
 * of logic directly: ISBN checksums and the book sort order. Each screen test saves books, starts
 * the activity, then waits until the list adapter reports the expected count, since loading runs
 * off the main thread. resetDatabase after each test clears what was saved.
 */
package com.dalbera.booklibrary

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.booklibrary.dao.LabelItem
import app.booksearch.ActivityHelper
import app.booksearch.BookSortComparator
import com.dalbera.booklibrary.filter.SortOrder
import com.dalbera.booklibrary.room.BookDatabase
import com.github.mikephil.charting.charts.PieChart
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetDatabase()

    /**
     * Reads the adapter's item count rather than the laid-out children, so books outside the
     * visible area are counted too.
     */
    private fun shownBooks(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.rv_books).adapter!!.itemCount

    /**
     * Depth-first list of every text under view, used to find the snackbar in the window.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun opensOnTheBooksScreenWithTheDrawerAndStoresTheDarkMode() {
        val activity = startMain()
        assertEquals(R.id.booksFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
        waitUntil { activity.findViewById<TextView>(R.id.tv_message).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.no_books_in_library), activity.findViewById<TextView>(R.id.tv_message).text)

        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val destinations = listOf(R.id.booksFragment, R.id.shelvesFragment, R.id.authorsFragment, R.id.genresFragment,
            R.id.wishlistFragment, R.id.settingsFragment, R.id.faqFragment, R.id.aboutFragment)
        assertTrue(destinations.all { menu.findItem(it) != null })

        val switch = menu.findItem(R.id.nav_dark_mode).actionView as SwitchCompat
        switch.isChecked = true
        // Advancing the clock by 200 ms lets delayed posts run, which here opens the mode dialog.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<RadioButton>(R.id.rb_always)!!.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Choosing always stores nightMode 1 and the night mode default; switching off stores 0
        // straight away, with no dialog.
        assertEquals(1, MyApp.settings.nightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        switch.isChecked = false
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(0, MyApp.settings.nightMode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun firstLaunchShowsTheWelcomeUntilTheTermsAreAcceptedAndNotAgain() {
        // launch leaves the first-launch flag as stored, so the welcome screen shows.
        val activity = launch()
        ShadowLooper.idleMainLooper()
        val nav = activity.findNavController(R.id.nav_host_container)
        assertEquals(R.id.welcomeFragment, nav.currentDestination!!.id)

        val next = activity.findViewById<Button>(R.id.btn_next)
        next.performClick()
        // Next refuses to go on until the terms box is ticked, showing this toast.
        assertEquals(app.getString(R.string.toast_agree_to_terms), ShadowToast.getTextOfLatestToast())
        activity.findViewById<CheckBox>(R.id.cb_terms).isChecked = true
        next.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.got_it), next.text)
        next.performClick()
        ShadowLooper.idleMainLooper()

        assertEquals(R.id.booksFragment, nav.currentDestination!!.id)
        assertFalse(MyApp.settings.isFirstTimeLaunch)
        val dao = BookDatabase.getInstance(app).bookDao
        // The main shelf is stored under id -1 with the localized name once the welcome ends,
        // possibly after a delay, hence the wait.
        waitUntil { background { dao.getShelfById(-1) } != null }
        assertEquals(app.getString(R.string.main_shelf), background { dao.getShelfById(-1) }.name)

        val again = launch()
        ShadowLooper.idleMainLooper()
        // A second launch skips the welcome, because the flag is now false.
        assertEquals(R.id.booksFragment, again.findNavController(R.id.nav_host_container).currentDestination!!.id)
    }

    @Test
    fun searchFindsBooksByTitleOrAuthorAndShowsTheNoMatchState() {
        saveBook("Dune", "Frank Herbert")
        saveBook("Emma", "Jane Austen")
        val activity = startMain()
        waitUntil { shownBooks(activity) == 2 }

        val search = shadowOf(activity).optionsMenu.findItem(R.id.search_badge).actionView as SearchView
        // The lowercase query still finds Jane Austen, and the prefix dun finds Dune, so matching
        // ignores case and takes parts of titles or authors.
        search.setQuery("austen", false)
        waitUntil { shownBooks(activity) == 1 }
        search.setQuery("dun", false)
        waitUntil { shownBooks(activity) == 1 }
        search.setQuery("nothing like it", false)
        waitUntil { shownBooks(activity) == 0 }
        assertEquals(app.getString(R.string.no_books_found), activity.findViewById<TextView>(R.id.tv_message).text)
    }

    @Test
    fun statisticsCountTheBooksAndTheListIsSharedAsText() {
        saveBook("Dune", "Frank Herbert") { isbn = "9780441013593"; rating = 5f; lentStatus = 1 }
        saveBook("Emma", "Jane Austen") { readState = -3 }
        val activity = startMain()
        waitUntil { shownBooks(activity) == 2 }

        shadowOf(activity).clickMenuItem(R.id.action_library_info)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The count text starts with a space, as shown.
        assertEquals(" 2 books", dialog.findViewById<TextView>(R.id.tv_amount_books).text)
        assertNotNull(dialog.findViewById<PieChart>(R.id.pc_rating))
        dialog.dismiss()

        shadowOf(activity).clickMenuItem(R.id.action_share_library)
        val chooser = shadowOf(app).nextStartedActivity
        // The share action starts a chooser; the wrapped send intent carries the list as lines of
        // title and author, with the ISBN where one exists.
        val text = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("Dune - Frank Herbert") && text.contains("ISBN:9780441013593") && text.contains("Emma - Jane Austen"))
    }

    @Test
    fun aBookIsDeletedFromItsOptionsSheetAfterConfirming() {
        saveBook("Dune", "Frank Herbert")
        saveBook("Emma", "Jane Austen")
        val activity = startMain()
        waitUntil { shownBooks(activity) == 2 }

        val list = activity.findViewById<RecyclerView>(R.id.rv_books)
        // A long click on the first row opens the options sheet; delete asks for confirmation and
        // removes the book once the positive button is pressed.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.cl_book).performLongClick()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_delete).performClick()
        ShadowLooper.idleMainLooper()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitUntil { shownBooks(activity) == 1 }
        // The snackbar is found by searching all texts in the window.
        waitUntil { texts(activity.window.decorView).contains(app.getString(R.string.snackbar_removed_book)) }
    }

    @Test
    fun isbnChecksums() {
        assertTrue(ActivityHelper.isValidIsbn13("9780441013593"))
        // Changing the last digit of a valid ISBN-13 breaks its checksum; the ISBN-10 case shows
        // that X is accepted as a check digit.
        assertFalse(ActivityHelper.isValidIsbn13("9780441013594"))
        assertTrue(ActivityHelper.isValidIsbn10("080442957X"))
        assertFalse(ActivityHelper.isValidIsbn10("0804429571"))
    }

    @Test
    fun booksSortNewestFirstByTitleOrByAuthor() {
        val a = saveBook("b title", "Zed")
        val b = saveBook("A title", "adam")
        val sorter = BookSortComparator()
        // By default the book saved second comes first.
        assertEquals(listOf(b, a), listOf(a, b).sortedWith(sorter))
        sorter.setSortBy(SortOrder.TITLE)
        assertEquals(listOf(b, a), listOf(a, b).sortedWith(sorter))
        sorter.setSortBy(SortOrder.AUTHOR)
        // Sorting by author puts adam before Zed, although uppercase Z sorts before lowercase a by
        // character code, so the comparison ignores case.
        assertEquals(listOf(b, a), listOf(a, b).sortedWith(sorter))
    }
}
