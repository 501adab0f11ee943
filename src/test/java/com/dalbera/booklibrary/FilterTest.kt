package com.dalbera.booklibrary

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BooksAdapter2
import com.dalbera.booklibrary.filter.Filter
import com.dalbera.booklibrary.filter.SortOrder
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import com.google.android.material.appbar.MaterialToolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Idles the main looper until the check passes. */
fun until(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "condition not met" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** Stores the books and opens the app on the books screen. */
fun startWith(vararg books: Book): MainActivity {
    val dao = BookDatabase.getInstance(RuntimeEnvironment.getApplication()).bookDao
    background { books.forEach { dao.saveBook(it) } }
    MyApp.settings.isFirstTimeLaunch = false
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun book(title: String, setup: Book.() -> Unit = {}) = Book().apply { this.title = title; setup() }

@RunWith(RobolectricTestRunner::class)
class FilterTest {
    @After
    fun tearDown() = resetDatabase()

    private fun MainActivity.shownTitles(): List<String> {
        val adapter = findViewById<RecyclerView>(R.id.rv_books).adapter as BooksAdapter2
        return adapter.currentList.map { it.title }
    }

    private val owned = book("Owned") { pageCount = 300; readState = 0 }
    private val lent = book("Lent") { pageCount = 300; readState = 100; lentStatus = 1 }
    private val borrowed = book("Borrowed") { readState = -3; borrowedFrom = "Ann"; genre = "SF" }

    @Test
    fun filterAndSortTheLibrary() {
        val activity = startWith(lent, owned, borrowed)
        until { activity.shownTitles() == listOf("Borrowed", "Owned", "Lent") }
        shadowOf(activity).clickMenuItem(R.id.action_filter)
        ShadowLooper.idleMainLooper()
        val nav = activity.findNavController(R.id.nav_host_container)
        assertEquals(R.id.filterFragment, nav.currentDestination!!.id)
        val count = activity.findViewById<TextView>(R.id.tv_book_count)
        until { count.text == "3/3" }

        activity.findViewById<View>(R.id.chip_lent).performClick()
        until { count.text == "1/3" }
        activity.findViewById<View>(R.id.btn_reset).performClick()
        until { count.text == "3/3" }

        activity.findViewById<View>(R.id.chip_unread).performClick()
        activity.findViewById<View>(R.id.chip_reading).performClick()
        activity.findViewById<View>(R.id.chip_title).performClick()
        until { count.text == "2/3" }
        activity.findViewById<View>(R.id.btn_save_filter).performClick()
        assertEquals(setOf(-1, -2) to SortOrder.TITLE.code, MyApp.settings.filterReadState to MyApp.settings.filterSortBy)

        activity.findViewById<View>(R.id.btnDone).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.booksFragment, nav.currentDestination!!.id)
        until { activity.shownTitles() == listOf("Lent", "Owned") }
        val filterItem = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_filter)
        assertEquals(R.drawable.ic_filter_list_white_active, shadowOf(filterItem.icon).createdFromResId)

        // The saved filter is the default on the next start.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { next.shownTitles() == listOf("Lent", "Owned") }
    }

    @Test
    fun lendAndReadStateRules() {
        val activity = startWith(owned, lent, borrowed)
        val nav = activity.findNavController(R.id.nav_host_container)
        fun shownWith(filter: Filter.FilterItem): List<String> {
            nav.navigate(R.id.action_booksFragment_to_filterFragment, bundleOf("filter" to filter))
            ShadowLooper.idleMainLooper()
            activity.findViewById<View>(R.id.btnDone).performClick()
            ShadowLooper.idleMainLooper()
            val adapter = activity.findViewById<RecyclerView>(R.id.rv_books).adapter as BooksAdapter2
            until { adapter.hasOriginalList() }
            return adapter.currentList.map { it.title }
        }
        val byTitle = SortOrder.TITLE
        // Not lent means owned, and borrowed books only pass when "borrowed" is chosen too.
        assertEquals(listOf("Owned"), shownWith(Filter.FilterItem(byTitle, lendState = setOf(0))))
        assertEquals(listOf("Borrowed", "Owned"), shownWith(Filter.FilterItem(byTitle, lendState = setOf(0, 2))))
        assertEquals(listOf("Lent"), shownWith(Filter.FilterItem(byTitle, lendState = setOf(1))))
        // A page number counts as reading; a page count without progress as unread.
        assertEquals(listOf("Lent"), shownWith(Filter.FilterItem(byTitle, readState = setOf(-2))))
    }
}
