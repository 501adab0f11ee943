/*
 * Wraps BooksAdapter2 for the wishlist: it keeps the full list for search and, in share mode, a
 * list of ticked books. setBooks stores the list in both fields that BooksAdapter2 reads, and
 * updateBooks hands a list to submitList. Each bind sets the card's check mark from selected.
 */
package app.adapters

import androidx.recyclerview.widget.RecyclerView
import com.dalbera.booklibrary.MyApp
import com.dalbera.booklibrary.room.Book
import com.google.android.material.card.MaterialCardView
import listeners.BookActionListener

/**
 * The wishlist's book cards: BooksAdapter2 plus a share mode, in which a tap ticks a book for
 * sharing instead of opening it.
 */
class BooksAdapter(actions: BookActionListener) : BooksAdapter2(MyApp.instance, actions) {
    private var shareMode = false
    private val selected: MutableList<Book> = ArrayList()

    fun hasBooks(): Boolean = hasOriginalList()

    fun allBooks(): List<Book> = if (hasOriginalList()) originalList else emptyList()

    fun setBooks(books: List<Book>) {
        originalList = books
        listBeforeSearch = books
    }

    fun updateBooks(books: List<Book>?) = submitList(books)

    fun setShareMode(on: Boolean) {
        shareMode = on
    }

    fun selectedBooks(): MutableList<Book> = selected

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val book = getItem(position)
        val card = holder.itemView as MaterialCardView
        // Set on every bind, not only in share mode, because a recycled card would otherwise keep
        // the tick of the book it showed before.
        card.isChecked = shareMode && selected.contains(book)
        if (shareMode) {
            (holder as BookViewHolder).container.setOnClickListener {
                card.isChecked = !card.isChecked
                // selected.contains and remove match books by Book's equals, so a card bound again
                // for an equal book keeps its tick.
                if (card.isChecked) selected.add(book) else selected.remove(book)
            }
        }
    }
}
