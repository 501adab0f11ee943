/*
 * Checks the library filter screen end to end: chips narrow the list while the count shows
 * shown/total, a saved filter is written to the settings and reused on the next launch, and
 * filters passed as navigation arguments yield the expected titles. The three books cover the lend
 * and read states: Lent is lent at page 100 of 300, Owned has no progress, and Borrowed is
 * borrowed from Ann with read state -3.
 */
package com.dalbera.booklibrary

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BooksAdapter2
import com.dalbera.booklibrary.filter.Filter
import com.dalbera.booklibrary.filter.SortOrder
import com.google.android.material.appbar.MaterialToolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FilterTest {
    @After
    fun tearDown() = resetDatabase()

    /**
     * Titles in the order the list adapter currently shows them, so tests can check both filtering
     * and sorting.
     */
    private fun MainActivity.shownTitles(): List<String> {
        val adapter = findViewById<RecyclerView>(R.id.rv_books).adapter as BooksAdapter2
        return adapter.currentList.map { it.title }
    }

    /** Saved in this order: lent, owned, borrowed (newest). */
    private fun startWithThreeBooks(): MainActivity {
        saveBook("Lent") { pageCount = 300; readState = 100; lentStatus = 1 }
        saveBook("Owned") { pageCount = 300; readState = 0 }
        saveBook("Borrowed") { readState = -3; borrowedFrom = "Ann" }
        return startMain()
    }

    @Test
    fun filterAndSortTheLibrary() {
        val activity = startWithThreeBooks()
        // With no filter the list is newest first, the reverse of the save order.
        waitUntil { activity.shownTitles() == listOf("Borrowed", "Owned", "Lent") }
        shadowOf(activity).clickMenuItem(R.id.action_filter)
        ShadowLooper.idleMainLooper()
        val nav = activity.findNavController(R.id.nav_host_container)
        assertEquals(R.id.filterFragment, nav.currentDestination!!.id)
        val count = activity.findViewById<TextView>(R.id.tv_book_count)
        waitUntil { count.text == "3/3" }

        activity.findViewById<View>(R.id.chip_lent).performClick()
        // Each chip adds its lend state to the filter: lent alone matches one book, lent or
        // borrowed matches two.
        waitUntil { count.text == "1/3" }
        activity.findViewById<View>(R.id.chip_borrowed).performClick()
        waitUntil { count.text == "2/3" }
        activity.findViewById<View>(R.id.btn_reset).performClick()
        waitUntil { count.text == "3/3" }

        activity.findViewById<View>(R.id.chip_unread).performClick()
        activity.findViewById<View>(R.id.chip_reading).performClick()
        activity.findViewById<View>(R.id.chip_title).performClick()
        // Unread and reading keep Owned and Lent but drop Borrowed, whose read state -3 is
        // neither; sorting by title does not change the count.
        waitUntil { count.text == "2/3" }
        activity.findViewById<View>(R.id.btn_save_filter).performClick()
        // The chips are stored as read-state codes, so unread is -1 and reading is -2 in the saved
        // settings.
        assertEquals(setOf(-1, -2) to SortOrder.TITLE.code, MyApp.settings.filterReadState to MyApp.settings.filterSortBy)

        activity.findViewById<View>(R.id.btnDone).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.booksFragment, nav.currentDestination!!.id)
        waitUntil { activity.shownTitles() == listOf("Lent", "Owned") }
        val filterItem = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_filter)
        // The toolbar filter icon switches to its active drawable while a filter is applied.
        assertEquals(R.drawable.ic_filter_list_white_active, shadowOf(filterItem.icon).createdFromResId)

        // The saved filter is the default on the next start.
        val next = launch()
        waitUntil { next.shownTitles() == listOf("Lent", "Owned") }
    }

    @Test
    fun lendAndReadStateRules() {
        val activity = startWithThreeBooks()
        val nav = activity.findNavController(R.id.nav_host_container)
        // Opens the filter screen with the given filter as its argument and leaves it with Done,
        // then waits until the adapter reports its original list before reading the titles.
        fun shownWith(filter: Filter.FilterItem): List<String> {
            nav.navigate(R.id.action_booksFragment_to_filterFragment, bundleOf("filter" to filter))
            ShadowLooper.idleMainLooper()
            activity.findViewById<View>(R.id.btnDone).performClick()
            ShadowLooper.idleMainLooper()
            val adapter = activity.findViewById<RecyclerView>(R.id.rv_books).adapter as BooksAdapter2
            waitUntil { adapter.hasOriginalList() }
            return adapter.currentList.map { it.title }
        }
        val byTitle = SortOrder.TITLE
        // Not lent means owned, and borrowed books only pass when "borrowed" is chosen too.
        assertEquals(listOf("Owned"), shownWith(Filter.FilterItem(byTitle, lendState = setOf(0))))
        assertEquals(listOf("Borrowed", "Owned"), shownWith(Filter.FilterItem(byTitle, lendState = setOf(0, 2))))
        assertEquals(listOf("Lent"), shownWith(Filter.FilterItem(byTitle, lendState = setOf(1))))
        assertEquals(listOf("Borrowed"), shownWith(Filter.FilterItem(byTitle, lendState = setOf(2))))
        // A page number counts as reading; a page count without progress as unread.
        assertEquals(listOf("Lent"), shownWith(Filter.FilterItem(byTitle, readState = setOf(-2))))
    }
}
