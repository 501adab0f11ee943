/*
 * Exercises the author and genre lists and the books-by screen through MainActivity. add saves
 * books on a background thread, open starts the activity on one destination, and rows polls a
 * RecyclerView until its cards read as expected, since loading is asynchronous. Small helpers
 * drive the long-press sheets, the sort dialog and the confirm dialogs, idling the main looper
 * after each step.
 */
package com.dalbera.booklibrary

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.booksearch.AuthorComparator
import com.dalbera.booklibrary.room.AuthorItem
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Authors, genres and the books of one author or genre, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CollectionsTest {
    /**
     * A getter, so the database is fetched from the running application each time.
     */
    private val db get() = BookDatabase.getInstance(RuntimeEnvironment.getApplication())
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = resetDatabase()

    private fun add(title: String, genre: String, vararg authors: String) = background {
        // isbn is set to the title so every test book has its own ISBN; a book given no authors is
        // saved without one, as "Anon" is.
        db.bookDao.saveBook(Book().apply { this.title = title; isbn = title; this.genre = genre; authors.forEach { addAuthor(it) } })
    }

    private fun open(destination: Int): Fragment {
        // Cleared before the activity is built, so setup() already sees it.
        MyApp.settings.isFirstTimeLaunch = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findNavController(R.id.nav_host_container).navigate(destination)
        return fragment()
    }

    private fun fragment(): Fragment {
        ShadowLooper.idleMainLooper()
        // The NavHostFragment's child manager holds the current destination as its primary
        // navigation fragment; the idle above lets a pending navigation land first.
        return activity.supportFragmentManager.findFragmentById(R.id.nav_host_container)!!
            .childFragmentManager.primaryNavigationFragment!!
    }

    /** The cards as "name count", in list order, once they pass the check. */
    private fun rows(listId: Int, nameId: Int, check: (List<String>) -> Boolean): List<String> {
        // Thirty seconds of wall-clock time before giving up.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val list: RecyclerView? = activity.findViewById(listId)
            // Attached children are sorted by adapter position because their index in the
            // RecyclerView need not follow list order; a missing tv_num_books leaves just the
            // trimmed name.
            val rows = (0 until (list?.childCount ?: 0)).map { list!!.getChildAt(it) }.sortedBy { list!!.getChildAdapterPosition(it) }
                .map { "${it.findViewById<TextView>(nameId).text} ${it.findViewById<TextView>(R.id.tv_num_books)?.text ?: ""}".trim() }
            // Here check is the lambda parameter.
            if (check(rows)) return rows
            // This call resolves to Kotlin's check, since a Boolean and a message lambda do not
            // fit the parameter; on timeout it throws IllegalStateException listing the last rows.
            check(System.currentTimeMillis() < end) { "rows: $rows" }
            Thread.sleep(10)
        }
    }

    private fun card(listId: Int, text: String, clickId: Int): View {
        val list = activity.findViewById<RecyclerView>(listId)
        // Matching is exact, so "Austen" does not pick the "Jane Austen" card; the view returned
        // is the card's clickId child.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { v -> listOf(R.id.tv_title, R.id.tv_author, R.id.text).any { v.findViewById<TextView>(it)?.text?.toString() == text } }
            .findViewById(clickId)
    }

    private fun menuItem(id: Int) = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    /**
     * The most recently shown AlertDialog, whichever action opened it.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Picks a row of the sort dialog, optionally Save, then OK. */
    private fun sort(position: Int, save: Boolean = false) {
        // The filter menu action opens the sort dialog.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_filter, 0)
        dialog().findViewById<Spinner>(R.id.sp_sort_by).setSelection(position)
        if (save) dialog().findViewById<Button>(R.id.btn_save_filter).performClick()
        confirm()
    }

    /** Long-presses a card and picks an option of its sheet. */
    private fun option(listId: Int, text: String, clickId: Int, buttonId: Int) {
        card(listId, text, clickId).performLongClick()
        // The sheet is the newest child fragment of the current screen; the idle below lets its
        // view be created before requireView.
        val sheet = fragment().childFragmentManager.fragments.last() as DialogFragment
        ShadowLooper.idleMainLooper()
        sheet.requireView().findViewById<View>(buttonId).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun authorsGridCountsSearchAndSort() {
        // Anon has no author, so the grid expects a No author row with one book.
        add("Emma", "", "Jane Austen"); add("Persuasion", "", "Jane Austen"); add("Dune", "", "Frank Herbert"); add("Anon", "")
        open(R.id.authorsFragment)
        val all = listOf("No author 1", "Frank Herbert 1", "Jane Austen 2")
        // Default order: the no-author row, then Frank Herbert, then Jane Austen.
        rows(R.id.rv_authors, R.id.tv_author) { it == all }
        (menuItem(R.id.search_badge).actionView as SearchView).setQuery("AUS", false)
        // "AUS" matches Jane Austen regardless of case.
        rows(R.id.rv_authors, R.id.tv_author) { it == listOf("Jane Austen 2") }
        (menuItem(R.id.search_badge).actionView as SearchView).setQuery("", false)
        rows(R.id.rv_authors, R.id.tv_author) { it == all }
        sort(1)
        // Sort 1 orders by last word, so Austen comes before Herbert, as in the AuthorComparator
        // test below, and the no-author row stays first.
        rows(R.id.rv_authors, R.id.tv_author) { it == listOf("No author 1", "Jane Austen 2", "Frank Herbert 1") }
        sort(2, save = true)
        // Sort 2 puts the two-book author first; the one-book rows are left unchecked, and saving
        // stores 2 in filterAuthorSortBy.
        rows(R.id.rv_authors, R.id.tv_author) { it.first() == "Jane Austen 2" }
        assertEquals(2, MyApp.settings.filterAuthorSortBy)
    }

    @Test
    fun authorsAreRenamedDeletedAndMerged() {
        // Sense names both Austen and Jane Austen, so five authors start out: Jane Austen with two
        // books, and J. Austen, Austen, Frank Herbert and Brian Herbert with one each.
        add("Emma", "", "Jane Austen"); add("Persuasion", "", "J. Austen"); add("Sense", "", "Austen", "Jane Austen")
        add("Dune", "", "Frank Herbert"); add("Dune 2", "", "Brian Herbert")
        open(R.id.authorsFragment)
        rows(R.id.rv_authors, R.id.tv_author) { it.size == 5 }
        option(R.id.rv_authors, "Frank Herbert", R.id.cl_author, R.id.btn_edit)
        dialog().findViewById<EditText>(R.id.dialog_input).setText("F. Herbert")
        confirm()
        option(R.id.rv_authors, "Brian Herbert", R.id.cl_author, R.id.btn_delete)
        confirm()
        // Deleting Brian Herbert leaves Dune 2 with no author, so a No author row takes its place
        // and the count stays five.
        rows(R.id.rv_authors, R.id.tv_author) { "F. Herbert 1" in it && "No author 1" in it && it.size == 5 }

        // The sheet's btn_lend option starts a selection with Jane Austen, and the two taps add J.
        // Austen and Austen.
        option(R.id.rv_authors, "Jane Austen", R.id.cl_author, R.id.btn_lend)
        card(R.id.rv_authors, "J. Austen", R.id.cl_author).performClick()
        card(R.id.rv_authors, "Austen", R.id.cl_author).performClick()
        activity.findViewById<View>(R.id.fbtn_merge).performClick()
        confirm()
        // Merged, Jane Austen covers Emma, Persuasion and Sense, three and not four, because Sense
        // counts once even though it named two of the merged authors.
        assertEquals(listOf("No author 1", "F. Herbert 1", "Jane Austen 3"), rows(R.id.rv_authors, R.id.tv_author) { it.size == 3 })
    }

    @Test
    fun genresListWithNullGenreSearchSortAndOpenBooks() {
        // Odd gets genre "x" only so the next line can set that one row to NULL.
        add("Dune", "SF"); add("Hyperion", "SF"); add("Poirot", "Crime"); add("Odd", "x"); add("Even", "")
        background { db.openHelper.writableDatabase.execSQL("UPDATE books SET Genre = NULL WHERE Genre = 'x'") }
        open(R.id.genresFragment)
        // The NULL row and the book saved with no genre are expected to fall into one No genre row
        // of two.
        rows(R.id.rv_genres, R.id.text) { it == listOf("No genre 2", "Crime 1", "SF 2") }
        (menuItem(R.id.search_badge).actionView as SearchView).setQuery("sf", false)
        // Search ignores case: "sf" finds SF.
        rows(R.id.rv_genres, R.id.text) { it == listOf("SF 2") }
        (menuItem(R.id.search_badge).actionView as SearchView).setQuery("", false)
        sort(1, save = true)
        // Sort 1 orders by count, most first, and saving stores 1 in filterGenresSortBy.
        rows(R.id.rv_genres, R.id.text) { it == listOf("No genre 2", "SF 2", "Crime 1") }
        assertEquals(1, MyApp.settings.filterGenresSortBy)

        card(R.id.rv_genres, "SF", R.id.cv_genre).performClick()
        fragment()
        // A genre tap lands on booksByAuthorFragment; its titles are compared as a set, since
        // their order is not asserted.
        assertEquals(R.id.booksByAuthorFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
        assertEquals(setOf("Dune", "Hyperion"), rows(R.id.rv_books_by, R.id.tv_title) { it.size == 2 }.toSet())
    }

    @Test
    fun genresAreRenamedDeletedAndMerged() {
        add("Dune", "SF"); add("Hyperion", "Sci-Fi"); add("Poirot", "Crime"); add("Odes", "Poetry")
        open(R.id.genresFragment)
        rows(R.id.rv_genres, R.id.text) { it.size == 4 }
        option(R.id.rv_genres, "Crime", R.id.cv_genre, R.id.btn_edit)
        dialog().findViewById<EditText>(R.id.dialog_input).setText("Mystery")
        confirm()
        option(R.id.rv_genres, "Poetry", R.id.cv_genre, R.id.btn_delete)
        confirm()
        // Crime now shows as Mystery, and Odes, with Poetry deleted, falls under No genre; by name
        // "mystery" < "sci-fi" < "sf" because 'c' sorts before 'f'.
        rows(R.id.rv_genres, R.id.text) { it == listOf("No genre 1", "Mystery 1", "Sci-Fi 1", "SF 1") }
        option(R.id.rv_genres, "SF", R.id.cv_genre, R.id.btn_lend)
        card(R.id.rv_genres, "Sci-Fi", R.id.cv_genre).performClick()
        activity.findViewById<View>(R.id.fbtn_merge).performClick()
        confirm()
        // Merging Sci-Fi into SF leaves SF with both books.
        rows(R.id.rv_genres, R.id.text) { it == listOf("No genre 1", "Mystery 1", "SF 2") }
    }

    @Test
    fun booksOfAnAuthorSearchSortDeleteAndCloseWhenEmpty() {
        add("Emma", "", "Jane Austen"); add("Persuasion", "", "Jane Austen"); add("Dune", "", "Frank Herbert")
        open(R.id.authorsFragment)
        rows(R.id.rv_authors, R.id.tv_author) { it.size == 2 }
        card(R.id.rv_authors, "Jane Austen", R.id.cl_author).performClick()
        fragment()
        // The toolbar title shows the author whose books are listed.
        assertEquals("Jane Austen", activity.findViewById<Toolbar>(R.id.toolbar).title)
        rows(R.id.rv_books_by, R.id.tv_title) { it == listOf("Persuasion", "Emma") }
        sort(1)
        // Sort 1 turns the default Persuasion, Emma into Emma, Persuasion.
        rows(R.id.rv_books_by, R.id.tv_title) { it == listOf("Emma", "Persuasion") }

        val search = menuItem(R.id.search_badge).actionView as SearchView
        search.isIconified = false
        search.setQuery("emm", false)
        // The IME done action submits the query typed in the expanded search field.
        search.findViewById<EditText>(R.id.search_src_text).onEditorAction(EditorInfo.IME_ACTION_DONE)
        rows(R.id.rv_books_by, R.id.tv_title) { it == listOf("Emma") }
        search.isIconified = true
        // Collapsing the search view clears its query and brings both books back.
        assertEquals("", search.query.toString())
        rows(R.id.rv_books_by, R.id.tv_title) { it == listOf("Emma", "Persuasion") }

        option(R.id.rv_books_by, "Emma", R.id.cl_book, R.id.btn_delete)
        confirm()
        rows(R.id.rv_books_by, R.id.tv_title) { it == listOf("Persuasion") }
        option(R.id.rv_books_by, "Persuasion", R.id.cl_book, R.id.btn_delete)
        confirm()
        // Deleting the author's last book closes the screen and returns to the authors grid, where
        // only Frank Herbert remains.
        rows(R.id.rv_authors, R.id.tv_author) { it == listOf("Frank Herbert 1") }
        assertEquals(R.id.authorsFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
    }

    @Test
    fun authorComparatorSortsByLastWordThenNameAndCountMostFirst() {
        val items = listOf(AuthorItem("Brian Herbert", 1), AuthorItem("Plato", 3), AuthorItem("Frank Herbert", 2))
        val byLast = AuthorComparator().apply { setSortField(AuthorComparator.SortField.LastName) }
        // The two Herbert names tie on their last word, so the full name decides, Brian before
        // Frank, and Plato comes last.
        assertEquals(listOf("Brian Herbert", "Frank Herbert", "Plato"), items.sortedWith(byLast).map { it.name })
        val byCount = AuthorComparator().apply { setSortField(AuthorComparator.SortField.Count) }
        // By count, most first: 3, 2, 1.
        assertEquals(listOf("Plato", "Frank Herbert", "Brian Herbert"), items.sortedWith(byCount).map { it.name })
    }
}
