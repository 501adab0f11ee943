/*
 * Saves one fully described book, opens MainActivity and taps the book's card. Then checks that
 * the book info screen shows each stored field, the lending line and the shelf name.
 */
package com.dalbera.booklibrary

import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.booklibrary.dao.LabelItem
import com.dalbera.booklibrary.room.BookDatabase
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BookInfoTest {
    @After
    fun tearDown() = resetDatabase()

    @Test
    fun tapACardToSeeTheBook() {
        // A shelf row is inserted before the book is saved; the shelf line must later read
        // main_shelf.
        background { BookDatabase.getInstance(RuntimeEnvironment.getApplication()).bookDao.insertShelf(LabelItem(-1, "")) }
        saveBook("Dune", "Frank Herbert") {
            isbn = "9780441013593"; pageCount = 400; readState = 100
            genre = "SF"; notes = "Signed"; lentStatus = 1; lentToName = "Ann"
        }
        val activity = startMain()
        val list = activity.findViewById<RecyclerView>(R.id.rv_books)
        // The list fills asynchronously, so the first card is awaited before the click.
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.cl_book).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.bookInfoFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)

        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // 25% is readState 100 out of pageCount 400.
        assertEquals(listOf("Dune", "Frank Herbert", "9780441013593", "400", "SF", "Signed", "25%"),
            listOf(R.id.tv_title, R.id.tv_author, R.id.tv_isbn, R.id.tv_pages, R.id.tv_genre, R.id.tv_notes, R.id.tv_read_percentage).map(::text))
        assertEquals("Lent to Ann", text(R.id.tv_lent_to))
        // The shelf name loads separately, so it is polled instead of read at once.
        waitUntil { text(R.id.tv_shelf) == activity.getString(R.string.main_shelf) }
        // The borrowed card is expected to stay hidden for this lent-out book.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cv_borrowed).visibility)
    }
}
