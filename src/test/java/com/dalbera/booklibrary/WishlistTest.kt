/*
 * Robolectric tests of the wishlist screen. Each test seeds three books through the DAO, two with
 * wishListStatus 1 and one with 0, and opens the wishlist destination. It then drives the toolbar
 * menu, long-press dialogs, floating buttons and ISBN dialog, and checks the adapter's list, the
 * navigation back stack, started intents, toasts and the database. The tall h2000dp screen lets
 * the RecyclerView lay out every row, which the childCount waits rely on.
 */
package com.dalbera.booklibrary

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.adapters.BooksAdapter
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import com.google.android.material.appbar.MaterialToolbar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class WishlistTest {
    /**
     * Fetched anew on every access, because resetDatabase() replaces the BookDatabase instance
     * between tests.
     */
    private val dao get() = BookDatabase.getInstance(RuntimeEnvironment.getApplication()).bookDao
    private lateinit var activity: MainActivity
    private val nav get() = activity.findNavController(R.id.nav_host_container)
    private val list get() = activity.findViewById<RecyclerView>(R.id.rv_books)
    /**
     * Reads the adapter's submitted list, so it changes only once a new list has been submitted,
     * not when rows are redrawn.
     */
    private val titles get() = (list.adapter as BooksAdapter).currentList.map { it.title }

    @After
    fun tearDown() = resetDatabase()

    private fun open() {
        background {
            // Alpha and Zulu are wished and Owned is not, so two rows are expected. Each author is
            // the title's first letter, which gives the "Alpha - A" line in the shared text.
            // Alpha's ISBN is valid and is used again for the successful lookup.
            listOf(Triple("Alpha", "9780441013593", 1), Triple("Zulu", "123", 1), Triple("Owned", "", 0)).forEach { (t, isbn, wish) ->
                dao.saveBook(Book().apply { title = t; this.isbn = isbn; wishListStatus = wish; addAuthor(t.take(1)) })
            }
        }
        activity = openScreen(R.id.wishlistFragment, setOf("FragmentWishlist"))
        // childCount counts laid-out rows, so this waits until Room's query has reached the
        // adapter and both rows are on screen.
        waitUntil(20_000) { list.childCount == 2 }
    }

    private fun menu(id: Int) {
        // performIdentifierAction runs the item's handler as a tap would, and idle() then runs
        // what that handler posted.
        activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }
    private fun dialog() = latestDialog() as AlertDialog
    private fun card(title: String) = list.row(title).findViewById<View>(R.id.cl_book)
    /**
     * Advances the main looper's clock by 10 ms and runs only the tasks due by then.
     */
    private fun idle() = ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)

    @Test
    fun listsTheWishlistAndSortsSearchesAndCountsIt() {
        open()
        // The default order puts Zulu first, and choosing spinner position 1 in the filter dialog
        // turns it into Alpha, Zulu.
        assertEquals(listOf("Zulu", "Alpha"), titles)
        menu(R.id.action_filter)
        dialog().findViewById<Spinner>(R.id.sp_sort_by).setSelection(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("Alpha", "Zulu"), titles)

        menu(R.id.action_library_info)
        // Only the two wished books are counted; the leading space is part of the displayed text.
        assertEquals(" 2 books", dialog().findViewById<TextView>(R.id.tv_amount_books).text.toString())
        val search = activity.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.search_badge).actionView as SearchView
        // submit is false, so the filtering comes from the query-text change alone. It may finish
        // later, hence the wait; "zul" matching Zulu shows the match ignores case.
        search.setQuery("zul", false)
        waitUntil(20_000) { titles == listOf("Zulu") }
    }

    @Test
    fun sharesTheTickedBooksAsText() {
        open()
        // In share mode a click on a card ticks the book instead of opening its details, as it
        // does in the last test.
        menu(R.id.btn_share)
        card("Alpha").performClick()
        activity.findViewById<View>(R.id.fbtn_share).performClick()
        // The share goes out as a chooser, so the text sits in the Intent wrapped under
        // EXTRA_INTENT.
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Only Alpha was ticked, so the text holds its title, author and ISBN after the heading;
        // startsWith ignores anything that follows.
        assertTrue(text, text.startsWith("My wishlist:\n\nAlpha - A\nISBN:9780441013593\n\n"))
    }

    @Test
    fun receivedMovesABookIntoTheLibraryAndDeleteRemovesIt() {
        open()
        // A long click opens the book's options dialog with the received, delete and edit buttons
        // used below.
        card("Alpha").performLongClick()
        idle()
        latestDialog().findViewById<View>(R.id.btn_received).performClick()
        waitUntil(20_000) { titles == listOf("Zulu") }
        // Received keeps the book in the database but sets wishListStatus to 0, which drops it
        // from this list.
        assertEquals(0, background { dao.searchBooks(null, "Alpha").single().wishListStatus })

        card("Zulu").performLongClick()
        idle()
        latestDialog().findViewById<View>(R.id.btn_delete).performClick()
        idle()
        // Delete first asks for confirmation in an AlertDialog, and only its positive button
        // removes the book.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With no wished books left, the screen shows this message in place of the list.
        waitUntil(20_000) { activity.findViewById<TextView>(R.id.tv_message).text == "Your wishlist is empty" }
        assertTrue(background { dao.searchBooks(null, "Zulu") }.isEmpty())
    }

    @Test
    fun detailsEditAndTheAddButtonsOpenTheirScreens() {
        open()
        // Runs an action and checks the destination it opened, then pops back and returns that
        // entry's arguments. The list is looked up again each time, so the null check covers the
        // recreated fragment view before its rows are back.
        fun opens(destination: Int, action: () -> Unit): android.os.Bundle? {
            action()
            idle()
            val entry = nav.currentBackStackEntry!!
            assertEquals(destination, entry.destination.id)
            nav.popBackStack()
            waitUntil(20_000) { list != null && list.childCount == 2 }
            return entry.arguments
        }
        val info = opens(R.id.bookInfoFragment) { card("Zulu").performClick() }!!
        // A wishlist book opens its details marked as saved but not in the library.
        assertEquals(listOf("Zulu", true, true), listOf((info.getSerializable("book") as Book).title, info.getBoolean("notInLibrary"), info.getBoolean("isSaved")))
        opens(R.id.editBookFragment) {
            card("Zulu").performLongClick()
            idle()
            latestDialog().findViewById<View>(R.id.btn_edit).performClick()
        }
        // The web and manual add screens are told they came from the wishlist, under differently
        // named arguments.
        assertEquals("FragmentWishlist", opens(R.id.newBookWebFragment) { activity.findViewById<View>(R.id.fab2).performClick() }!!.getString("lastFragment"))
        assertEquals("FragmentWishlist", opens(R.id.newBookManuallyFragment) { activity.findViewById<View>(R.id.fab3).performClick() }!!.getString("origin"))
        activity.findViewById<View>(R.id.fab1).performClick()
        // The scanner is its own activity, so it shows up as a started intent rather than on the
        // nav back stack.
        assertEquals(CustomScannerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aTypedIsbnIsCheckedThenLookedUpAndOnlyAFoundBookOpensTheResults() {
        open()
        fun typeIsbn(isbn: String) {
            activity.findViewById<View>(R.id.fab4).performClick()
            idle()
            dialog().findViewById<EditText>(R.id.dialog_input).setText(isbn)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        activity.findViewById<View>(R.id.fab4).performClick()
        dialog().findViewById<EditText>(R.id.dialog_input).setText("978044101")
        // Nine digits fit neither the 10- nor the 13-digit length, and the dialog keeps OK
        // disabled for them.
        assertEquals(false, dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        dialog().dismiss()
        // Thirteen digits with a wrong check digit (…594, where …593 is valid) are turned down
        // with a toast before any lookup.
        typeIsbn("9780441013594")
        assertEquals("This ISBN is not valid.", ShadowToast.getTextOfLatestToast())
        // With no lookups left, even a valid ISBN is refused; setting 5 back allows the requests
        // that follow.
        MyApp.settings.requestsLeftToday = 0
        typeIsbn("9780441013593")
        assertEquals("You have reached today's limit of lookups.", ShadowToast.getTextOfLatestToast())
        MyApp.settings.requestsLeftToday = 5

        useBookApiServer()
        // From here lookups reach the local server, and this valid ISBN is expected to find
        // nothing there.
        typeIsbn("9780306406157")
        waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == "No book found." }
        // A failed lookup leaves the user on the wishlist, and share mode still works afterwards.
        assertEquals(R.id.wishlistFragment, nav.currentDestination!!.id)
        // The share button still shares after a lookup.
        menu(R.id.btn_share)
        card("Alpha").performClick()
        activity.findViewById<View>(R.id.fbtn_share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity?.action)

        typeIsbn("9780441013593")
        // Alpha's ISBN is found, so the results open in confirmBooksFragment.
        waitUntil(20_000) { nav.currentDestination!!.id == R.id.confirmBooksFragment }
    }
}
