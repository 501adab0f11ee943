/*
 * Shows books as selectable cards in a RecyclerView, diffing lists by book id and the listed
 * fields so that only changed cards rebind. Binding fills in the title, the authors and a cover.
 * The cover is a stored gallery bitmap, a Picasso-loaded link or a placeholder, and books whose
 * lentStatus is 1 are then greyed out. Tapping a card flips its checked state, reports the change
 * to the BookSelectionListener and keeps selectedBooks in step, and later binds read selectedBooks
 * to restore the check. The filter searches listBeforeSearch, which must be assigned before any
 * filtering, and hands the matches to submitList, so the shown list changes while listBeforeSearch
 * stays the source for the next query.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import com.google.android.material.card.MaterialCardView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Picasso
import listeners.BookSelectionListener
import java.util.ArrayList
import java.util.Locale

class BooksAdapter3(
    private var context: Context,
    private val callback: BookSelectionListener,
    shelfId: Int,
): ListAdapter<Book, RecyclerView.ViewHolder>(diffCallback), Filterable{

    /**
     * Books the user has checked. onBindViewHolder restores each card's checked state from this
     * list, so a check survives view recycling. Membership goes through contains and remove, which
     * use Book equality.
     */
    val selectedBooks: MutableList<Book> = ArrayList()
    /**
     * The full list that filtering searches and that an empty query restores. Reading it before it
     * is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var listBeforeSearch: List<Book>


    init {
        // Stable ids come from getItemId, which returns each book's id, so ids must be unique
        // within a submitted list.
        setHasStableIds(true)
        val defaultValues = context.resources.getStringArray(R.array.bookInfoValues)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val valuesToDisplay = sharedPref.getStringSet("et_preference_book_info", defaultValues.toSet())!!
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    private fun adjustTitleLines(bookViewHolder: BookViewHolder) {     //If the title is one line long then show two lines for the authors, if it spans two or more lines show just one
        // lineCount is only known after layout. If it is still 0, neither branch runs and maxLines
        // keeps whatever a previous binding of this recycled holder set.
        if (bookViewHolder.titleView.lineCount == 1) {
            bookViewHolder.authorView.maxLines = 2
        } else if (bookViewHolder.titleView.lineCount >= 2) {
            bookViewHolder.authorView.maxLines = 1
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) { super.onAttachedToRecyclerView(recyclerView) }
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) { super.onDetachedFromRecyclerView(recyclerView) }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bookHolder = holder as BookViewHolder    //Set the book's data
        val book = getItem(position)
        bookHolder.titleView.text = book.title
        bookHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
        // A book with no authors, or with any author whose name is empty, shows the no_author
        // string in the fixed lighter color instead of a joined list.
        if(book.authors.isEmpty()) {
            bookHolder.authorView.setText(R.string.no_author)
            bookHolder.authorView.setTextColor(Color.parseColor("#d3d3d3"))
        }
        else if(book.authors.any { a -> a.name == "" }){
            bookHolder.authorView.setText(R.string.no_author)
            bookHolder.authorView.setTextColor(Color.parseColor("#d3d3d3"))
        }
        else {
            bookHolder.authorView.setTextColor(ContextCompat.getColor(context, R.color.colorAuthor))
            bookHolder.authorView.text = book.authors.joinToString(", ")
        }

        // Posted so it runs after the title has been laid out and lineCount is valid. For example,
        // a title wrapping to 2 lines limits the authors to 1 line.
        bookHolder.titleView.post { adjustTitleLines(bookHolder) }  //Second pass layouting for dynamic title/author lengths

        // Clears the image left by a previous book in this recycled holder before the cover is
        // chosen.
        bookHolder.coverView.setImageDrawable(null)  //Set placeholder
        // The placeholder is shown here only for books with lentStatus 0 and neither a link nor a
        // gallery image. Lent books get their grey placeholder further down.
        if (book.lentStatus == 0 && book.image.isBlank() && book.galleryImage.size <= 1){
            bookHolder.coverView.setImageResource(R.drawable.bookcover_placeholder)
            bookHolder.coverView.setBackgroundResource(0)
        }

        // Reset because a lent book bound earlier to this holder leaves the alpha at 128.
        bookHolder.coverView.setImageAlpha(255)
        // galleryImage holds encoded image bytes, and a size of 0 or 1 counts as no stored image.
        // A 1-byte array therefore falls through to the link. When a stored image exists, it wins
        // over any link.
        if(book.galleryImage.size > 1){
            bookHolder.coverView.setBackgroundResource(R.drawable.book_border)
            val bitmap = BitmapFactory.decodeByteArray(book.galleryImage, 0, book.galleryImage.size)
            bookHolder.coverView.setImageBitmap(bitmap)
        }
        else{
            if(book.image.isNotEmpty()) {       //If a thumbnail link is available load it via Picasso
                try {
                    // The image is scaled to 172 by 275 and center-cropped. The tag groups this
                    // adapter's requests so they can be paused or cancelled together. The border
                    // is added only on success, and an error falls back to the placeholder with no
                    // background.
                    Picasso.with(context)
                            .load(book.image)
                            .resize(172, 275)
                            .centerCrop()
                            .tag("BooksAdapter")
                            .placeholder(R.drawable.bookcover_placeholder)
                            .into(bookHolder.coverView, object : Callback {
                                override fun onSuccess() {
                                    bookHolder.coverView.setBackgroundResource(R.drawable.book_border)
                                }
                                override fun onError() {
                                    bookHolder.coverView.setImageResource(R.drawable.bookcover_placeholder)
                                    bookHolder.coverView.setBackgroundResource(0)
                                }
                            })
                } catch (e: Exception) {
                    // A failure thrown while the request is built or started is recorded to
                    // Crashlytics and shown as the placeholder, so the bind does not crash.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    bookHolder.coverView.setImageResource(R.drawable.bookcover_placeholder)
                    bookHolder.coverView.setBackgroundResource(0)
                }
            }
        }

        // Restored from selectedBooks because the holder may still show the checked state of
        // another book.
        bookHolder.cardView.isChecked = selectedBooks.contains(book)
        // The listener captures this book, so every rebind replaces it with the current one.
        bookHolder.containerLayout.setOnClickListener { v -> toggleSelection(bookHolder, this, book, v) }
        // Cleared so that the desaturation set for a lent book does not carry over to the next
        // book.
        bookHolder.coverView.colorFilter = null

        // Lent books get the lighter color on both lines, overriding the colors set above.
        if(book.lentStatus == 1){
            bookHolder.titleView.setTextColor(Color.parseColor("#d3d3d3"))
            bookHolder.authorView.setTextColor(Color.parseColor("#d3d3d3"))
            if (book.image.isBlank() && book.galleryImage.size <= 1) {       //No cover available: show the grey placeholder
                bookHolder.coverView.setImageResource(R.drawable.bookcover_placeholder_grey)
                bookHolder.coverView.setBackgroundResource(0)
            } else{
                // Saturation 0 renders the cover in grey scale, and alpha 128 out of 255 draws it
                // at about half opacity.
                val matrix = ColorMatrix().also { it.setSaturation(0F) }
                val filter = ColorMatrixColorFilter(matrix)
                bookHolder.coverView.colorFilter = filter
                bookHolder.coverView.setImageAlpha(128)
            }

        }else{
            // For books that are not lent, the author text is set again. The no_author case
            // repeats as before; otherwise authorsString replaces the comma-joined names written
            // above.
            if(book.authors.isEmpty() || book.authors.any { a -> a.name == "" }) {
                bookHolder.authorView.setText(R.string.no_author)
                bookHolder.authorView.setTextColor(Color.parseColor("#d3d3d3"))
            }
            else bookHolder.authorView.text = book.authorsString
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Keeps the parent's context, so later binds resolve colors, strings and Picasso loads
        // against it.
        context = viewGroup.context
        val view = LayoutInflater.from(context)
            .inflate(R.layout.card_book_selectable, viewGroup, false)
        return BookViewHolder(view)
    }



    inner class BookViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val titleView: TextView = view.findViewById(R.id.tv_title)
        val authorView: TextView = view.findViewById(R.id.tv_author)
        val coverView: ImageView = view.findViewById(R.id.ivBookcover)
        val cardView: MaterialCardView = view.findViewById(R.id.cv_book)
        val containerLayout: ConstraintLayout = view.findViewById(R.id.cl_book)
    }

    private fun toggleSelection(bookViewHolder: BookViewHolder, booksAdapter: BooksAdapter3, book: Book, v: View) {
        // The new checked state decides the direction. Checking calls onBookSelected and then adds
        // the book; unchecking calls onBookDeselected and then removes one matching entry. add
        // does not check for duplicates.
        bookViewHolder.cardView.isChecked = !bookViewHolder.cardView.isChecked
        if(bookViewHolder.cardView.isChecked) {
            booksAdapter.callback.onBookSelected(book)
            booksAdapter.selectedBooks.add(book)
        }
        else {
            booksAdapter.callback.onBookDeselected(book)
            booksAdapter.selectedBooks.remove(book)
        }
    }


    /*------------- FILTER SETTINGS --------------*/

    override fun getFilter(): Filter {
        // Runs performFiltering to build the results, then publishResults submits them as the
        // adapter's list.
        return object : Filter() {
            @SuppressLint("DefaultLocale")
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val newFilterResults = FilterResults()
                // An empty query gives back listBeforeSearch, the list from before the search.
                if (constraint.isEmpty()) {
                    newFilterResults.count = listBeforeSearch.size
                    newFilterResults.values = listBeforeSearch
                } else {
                    val filteredList = ArrayList<Book>()
                    // The query and the searched fields are both lowercased with the default
                    // locale, so matching ignores case. For example, "Tol" becomes "tol" and
                    // matches an author named "Leo Tolstoy" or any title containing "tol".
                    val query: String = constraint.toString().lowercase(Locale.getDefault())
                    for (item in listBeforeSearch) {
                        // filter books by title and author
                        if (item.title.lowercase(Locale.getDefault()).contains(query) ||
                            item.authors.filter { it.name.lowercase(Locale.getDefault()).contains(query) }.any()) {
                            filteredList.add(item)
                            // Count and values are set on each match. With no match they stay at 0
                            // and null, which publishResults handles.
                            newFilterResults.count = filteredList.size
                            newFilterResults.values = filteredList
                        }
                    }
                }
                return newFilterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Null values mean nothing matched, so an empty list is submitted and no cards are
                // shown.
                if (results.values == null) results.values = ArrayList<Book>()
                // submitList diffs against the current list in the background using diffCallback,
                // and listBeforeSearch is left unchanged.
                submitList((results.values as List<Book>))
            }
        }
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<Book>() {
            // Identity is the book id alone, the same value the stable ids use.
            override fun areItemsTheSame(oldItem: Book, newItem: Book): Boolean = oldItem.id == newItem.id
            // galleryImage is compared with contentEquals because == on arrays compares references. Any
            // field not listed here can change without the card being rebound.
            override fun areContentsTheSame(oldItem: Book, newItem: Book): Boolean {
                return  oldItem.title == newItem.title &&
                        oldItem.authors == newItem.authors &&
                        oldItem.genre == newItem.genre &&
                        oldItem.publishedYear == newItem.publishedYear &&
                        oldItem.isbn == newItem.isbn &&
                        oldItem.image == newItem.image &&
                        oldItem.language == newItem.language &&
                        oldItem.galleryImage.contentEquals(newItem.galleryImage) &&
                        oldItem.readState == newItem.readState &&
                        oldItem.pageCount == newItem.pageCount &&
                        oldItem.borrowedFrom == newItem.borrowedFrom &&
                        oldItem.lentStatus == newItem.lentStatus &&
                        oldItem.lentDeadline == newItem.lentDeadline &&
                        oldItem.borrowDeadline == newItem.borrowDeadline &&
                        oldItem.lentToName == newItem.lentToName &&
                        oldItem.shelfId == newItem.shelfId
            }
        }
    }
}
