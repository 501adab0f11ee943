/*
 * Checks the shelves screen: the rows it lists, their book counts, and the rename, delete,
 * organize and create flows reached from those rows. openScreen starts MainActivity with a
 * FragmentFactory that builds only the named screens and puts plain fragments everywhere else, so
 * other screens do no work. Rows are found by their visible text through row and texts, and
 * database effects are read through the dao in background calls. Every test starts from the same
 * shelf and four books, added before the screen opens.
 */
package com.dalbera.booklibrary

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.booklibrary.dao.LabelItem
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Opens MainActivity on a destination; screens of other issues are plain fragments here. */
fun openScreen(destination: Int, real: Set<String>): MainActivity {
    // Without this flag the activity would open on the welcome screen instead.
    MyApp.settings.isFirstTimeLaunch = false
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The factory must be installed before navigate, since only fragments created after that point
    // go through it.
    navHost(activity).childFragmentManager.fragmentFactory = object : FragmentFactory() {
        override fun instantiate(loader: ClassLoader, name: String): Fragment =
            if (name.substringAfterLast('.') in real) super.instantiate(loader, name) else Fragment()
    }
    activity.findNavController(R.id.nav_host_container).navigate(destination)
    ShadowLooper.idleMainLooper()
    return activity
}

fun navHost(activity: MainActivity) =
    activity.supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment

/** The list row that shows this text. */
fun RecyclerView.row(text: String): View = children.first { it.texts().contains(text) }

/**
 * Collects texts depth-first in child order, so a shelf row reads as its name then its count.
 */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> children.flatMap { it.texts() }.toList()
    else -> emptyList()
}

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ShelvesTest {
    private val dao get() = BookDatabase.getInstance(RuntimeEnvironment.getApplication()).bookDao

    @After
    fun tearDown() = resetDatabase()

    // Every book gets author A; wish 1 marks a wish-list book.
    private fun book(title: String, shelf: Int, wish: Int = 0) = Book().apply {
        this.title = title
        shelfId = shelf
        wishListStatus = wish
        addAuthor("A")
    }

    private fun openShelves(): Pair<MainActivity, RecyclerView> {
        background {
            dao.insertShelf(LabelItem(5, "Fiction"))
            // Fiction (id 5) holds Dune, Emma and the wish-list book Wish; Loose sits on shelf -1,
            // the main shelf.
            listOf(book("Dune", 5), book("Emma", 5), book("Wish", 5, 1), book("Loose", -1)).forEach { dao.saveBook(it) }
        }
        val activity = openScreen(R.id.shelvesFragment, setOf("FragmentShelves", "FragmentBooks", "FragmentSelectBooks"))
        val list = activity.findViewById<RecyclerView>(R.id.rv_shelves)
        // Three rows: the main shelf, Fiction and the row used to create a shelf.
        waitUntil(20_000) { list.childCount == 3 }
        return activity to list
    }

    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(which)

    @Test
    fun listsShelvesWithLibraryBookCountsAndCreatesTheMainShelf() {
        val (_, list) = openShelves()
        // Wish is not counted: Fiction shows 2 books and the main shelf 1, for Loose.
        assertEquals(listOf("Main shelf", "1 book"), list.row("Main shelf").texts())
        assertEquals(listOf("Fiction", "2 books"), list.row("Fiction").texts())
        // Opening the screen also stores the main shelf under id -1.
        assertEquals(LabelItem(-1, "Main shelf"), background { dao.getShelfById(-1) })
    }

    @Test
    fun tappingAShelfOpensItsBooksInTheLibrary() {
        val (activity, list) = openShelves()
        list.row("Fiction").performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.booksFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
        val books = activity.findViewById<RecyclerView>(R.id.rv_books)
        // Only Dune and Emma show, because the wish-list book stays out of the library list.
        waitUntil(20_000) { books.childCount == 2 }
        assertEquals(setOf("Dune", "Emma"), books.children.map { it.findViewById<TextView>(R.id.tv_title).text.toString() }.toSet())
    }

    @Test
    fun renamesAndDeletesAShelfButNotTheMainOne() {
        val (_, list) = openShelves()
        list.row("Main shelf").performLongClick()
        ShadowLooper.idleMainLooper()
        // The options dialog of the main shelf hides its delete button.
        assertEquals(View.GONE, latestDialog().findViewById<View>(R.id.btn_delete).visibility)
        latestDialog().dismiss()

        list.row("Fiction").performLongClick()
        ShadowLooper.idleMainLooper()
        latestDialog().findViewById<View>(R.id.btn_rename).performClick()
        ShadowLooper.idleMainLooper()
        latestDialog().findViewById<EditText>(R.id.dialog_input).setText("Novels")
        dialogButton(Dialog.BUTTON_POSITIVE).performClick()
        // The renamed row keeps its count of 2 books.
        waitUntil(20_000) { list.children.any { it.texts() == listOf("Novels", "2 books") } }

        list.row("Novels").performLongClick()
        ShadowLooper.idleMainLooper()
        latestDialog().findViewById<View>(R.id.btn_delete).performClick()
        ShadowLooper.idleMainLooper()
        dialogButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil(20_000) { list.childCount == 2 }
        // Deleting Novels moves Dune and Emma to the main shelf, which then shows 3 books: Loose
        // plus those two, with Wish still left out.
        assertEquals(listOf("Main shelf", "3 books"), list.row("Main shelf").texts())
    }

    @Test
    fun organizingAShelfTicksItsBooksAndSavesEachTap() {
        val (activity, list) = openShelves()
        list.row("Fiction").performLongClick()
        ShadowLooper.idleMainLooper()
        latestDialog().findViewById<View>(R.id.btn_organize).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.selectBooksFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
        val books = activity.findViewById<RecyclerView>(R.id.rv_books)
        // The selection lists the three library books, not Wish; the ones already on Fiction start
        // out checked.
        waitUntil(20_000) { books.childCount == 3 }
        fun card(title: String) = books.row(title).findViewById<View>(R.id.cv_book) as com.google.android.material.card.MaterialCardView
        assertEquals(listOf(true, true, false), listOf("Dune", "Emma", "Loose").map { card(it).isChecked })

        card("Loose").findViewById<View>(R.id.cl_book).performClick()
        card("Dune").findViewById<View>(R.id.cl_book).performClick()
        // Each tap toggles a book and is saved at once: Loose joins shelf 5 and Dune goes back to
        // -1.
        waitUntil(20_000) { background { dao.searchBooks(null, "Loose").single().shelfId == 5 && dao.searchBooks(null, "Dune").single().shelfId == -1 } }
    }

    @Test
    fun creatingAShelfNeedsPremiumAndTheUpsellLeadsToAnUnpaidPurchase() {
        val (_, list) = openShelves()
        // Child 2 is the row that creates a shelf; without premium it offers an upsell whose
        // purchase fails with this toast.
        list.getChildAt(2).performClick()
        ShadowLooper.idleMainLooper()
        (latestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Error, invalid product", ShadowToast.getTextOfLatestToast())
        assertFalse(MyApp.settings.isPremium)

        MyApp.settings.isPremium = true
        list.getChildAt(2).performClick()
        ShadowLooper.idleMainLooper()
        latestDialog().findViewById<EditText>(R.id.dialog_input).setText("Poems")
        dialogButton(Dialog.BUTTON_POSITIVE).performClick()
        // With premium a named shelf is added as a fourth row, holding no books yet.
        waitUntil(20_000) { list.childCount == 4 }
        assertEquals(listOf("Poems", "0 books"), list.row("Poems").texts())
    }
}
