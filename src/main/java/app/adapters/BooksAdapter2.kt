/*
 * Shows Book rows in a RecyclerView, with stable ids taken from each book's id and list changes
 * diffed by ListAdapter using the companion's item callback. Callers hand lists to submitList,
 * which also tells the BookActionListener whether to show the empty screen. The Filter narrows
 * listBeforeSearch by title or author and sends its result back through that same submitList.
 * Binding fills in the title, author and cover, loading the cover from stored bytes or else from a
 * URL through Picasso, and greys out rows of lent books. Clicks and long clicks on a row go to the
 * listener along with the bound book.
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
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Picasso
import java.util.Locale
import listeners.BookActionListener
import com.squareup.picasso.Callback

/**
 * context is a var because onCreateViewHolder replaces it with the parent view's context, which
 * binding then uses for colours and Picasso.
 */
open class BooksAdapter2(private var context: Context, private val callback: BookActionListener) : ListAdapter<Book, RecyclerView.ViewHolder>(sDiffCallback), Filterable {

    init {
        // Stable ids let RecyclerView match rows across changes through getItemId, which returns
        // the book id, so ids must be unique within a list.
        this.setHasStableIds(true)
        // get user settings from preferences
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultSet = context.resources.getStringArray(R.array.bookInfoValues).toSet()
        val chosenBookInformation = preferences.getStringSet("et_preference_book_info", defaultSet)!!
    }

    /**
     * Read here only through hasOriginalList; nothing in this class assigns it.
     */
    lateinit var originalList: List<Book>                   // whole list
    /**
     * Must be assigned before the filter runs, because performFiltering reads it on every query
     * and reading a lateinit before assignment throws.
     */
    lateinit var listBeforeSearch: List<Book>               // list before search

    /**
     * Submit a new list, which will be diffed and implement RecyclerView updates
     */
    override fun submitList(newList: List<Book>?) {             // Resets the list, to be used either when initially adding a list, or to completely replace the existing list.
        // The copy gives ListAdapter a fresh list instance each time, since it ignores a submit of
        // the instance it already holds, and later changes to the caller's list cannot reach the
        // adapter's copy.
        super.submitList(if (newList == null) null else ArrayList(newList))
        // A null list clears the adapter but still reports not empty; only an empty non-null list
        // triggers onEmpty.
        if (newList != null) {
            if (newList.isEmpty()) {
                callback.onEmpty() // show empty screen
            } else callback.onNotEmpty() // show recyclerView
        } else callback.onNotEmpty()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            @SuppressLint("DefaultLocale")
            override fun performFiltering(constraint: CharSequence): FilterResults {
                // Filter runs performFiltering on a worker thread and publishResults on the UI
                // thread.
                val results = FilterResults()
                // An empty query gives back listBeforeSearch, the list from before the search.
                if (constraint.isEmpty()) {
                    results.count = listBeforeSearch.size
                    results.values = listBeforeSearch
                } else {
                    // Count and values are set only when a book matches, so a query with no match
                    // returns null values, which publishResults turns into an empty list.
                    val bookList: MutableList<Book> = ArrayList()
                    // Both sides are lower-cased with the default locale so matching ignores case;
                    // for example, the query "ROW" matches an author named "Rowling".
                    val filterConstraint = constraint.toString().toLowerCase(Locale.getDefault())
                    for (book in listBeforeSearch) {
                        val title = book.title.toLowerCase(Locale.getDefault())
                        // A title hit adds the book and skips the author check, so no book is
                        // added twice.
                        if (title.contains(filterConstraint)) {
                            bookList.add(book)
                            results.count = bookList.size
                            results.values = bookList
                        } else {
                            // check for authors too
                            val matchingAuthorsList = book.authors.filter {
                                it.name.toLowerCase(Locale.getDefault()).contains(filterConstraint)
                            }
                            if (matchingAuthorsList.isNotEmpty()) {
                                bookList.add(book)
                                results.count = bookList.size
                                results.values = bookList
                            }
                        }
                    }
                }
                return results
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {

                if (filterResults.values == null) filterResults.values = ArrayList<Book>()
                // Going through submitList means an empty filter result also shows the empty
                // screen.
                submitList(filterResults.values as List<Book>)
            }
        }
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).id
    }

    fun hasOriginalList(): Boolean {
        // Lets callers check the lateinit field before reading it, which would otherwise throw.
        return ::originalList.isInitialized
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = viewGroup.context
        val view = LayoutInflater.from(context)
                .inflate(R.layout.card_book_selectable, viewGroup, false)
        return BookViewHolder(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val bookHolder = holder as BookViewHolder
        // The click listeners below capture this book until the holder is bound again.
        val book = getItem(position)

        // set click listeners on the inner layout
        bookHolder.container.setOnClickListener {
            callback.onBookClick(book)
        }

        bookHolder.container.setOnLongClickListener {
            callback.onBookLongClick(book)
            true        // returns true if the callback consumed the long click, false otherwise
        }

        // title and author
        bookHolder.title.text = book.title
        // The title colour is reset on every bind because a recycled holder may still carry the
        // grey of a lent book.
        bookHolder.title.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))

        // An author list that is empty or has any blank name shows the no-author text.
        if (book.authors.isEmpty() || book.authors.any { it.name == "" }) {
            bookHolder.author.setText(R.string.no_author)
            bookHolder.author.setTextColor(Color.parseColor("#d3d3d3"))
        } else {
            bookHolder.author.setTextColor(ContextCompat.getColor(context, R.color.colorAuthor))
            // joinToString relies on each author's toString.
            bookHolder.author.text = book.authors.joinToString(", ")
        }

        // give the author two lines when the title fits on one
        bookHolder.title.post {
            // post waits until the title has been laid out, when lineCount is known; a count of 0
            // leaves maxLines as an earlier binding set it.
            if(bookHolder.title.lineCount == 1){
                bookHolder.author.maxLines = 2
            }
            else if(bookHolder.title.lineCount >= 2){
                bookHolder.author.maxLines = 1
            }
        }

        // Clearing first stops a recycled holder from showing the previous book's cover.
        bookHolder.cover.setImageDrawable(null)
        // A galleryImage of at most one byte counts as no stored cover. Lent books skip this
        // placeholder because the lent branch below sets a grey one.
        if (book.lentStatus == 0 && book.image.isBlank() && book.galleryImage.size <= 1) {     // no cover available: use placeholder
            bookHolder.cover.setImageResource(R.drawable.bookcover_placeholder)
            bookHolder.cover.setBackgroundResource(0)
        }
        // The reset is needed because a recycled holder may keep the 128 alpha of a lent row.
        bookHolder.cover.imageAlpha = 255           // fully opaque unless lent
        if (book.galleryImage.size > 1) {           // if stored in DB (room)
            bookHolder.cover.setBackgroundResource(R.drawable.book_border)
            // Stored bytes take precedence over any URL and are decoded on the UI thread at every
            // bind.
            val bitmap = BitmapFactory.decodeByteArray(book.galleryImage, 0, book.galleryImage.size)
            bookHolder.cover.setImageBitmap(bitmap)
        } else if (book.image.isNotEmpty()) {         // if stored as image URL
            try {
                // Loaded at 172 by 275 pixels, centre-cropped, and tagged so the requests can be
                // paused or cancelled by tag; CoverLoadCallback sets the border or the placeholder
                // once loading ends.
                Picasso.with(context)
                        .load(book.image)
                        .resize(172, 275)
                        .centerCrop()
                        .tag("BooksAdapter")
                        .placeholder(R.drawable.bookcover_placeholder)
                        .into(bookHolder.cover, CoverLoadCallback(bookHolder))
            } catch (e: Exception) {
                // An exception thrown while starting the load is recorded to Crashlytics, and the
                // row falls back to the placeholder without a border.
                FirebaseCrashlytics.getInstance().recordException(e)
                bookHolder.cover.setImageResource(R.drawable.bookcover_placeholder)
                bookHolder.cover.setBackgroundResource(0)
            }
        }

        // lent book -> title and author color grey and image grey too (if no image default 'lent' image)
        bookHolder.cover.colorFilter = null
        // The colour filter is cleared just before this so a recycled holder of a lent book does
        // not leave other rows grey.
        if (book.lentStatus == 1) {          // if lent, indicate lent by grey title and author and image
            bookHolder.title.setTextColor(Color.parseColor("#d3d3d3"))
            bookHolder.author.setTextColor(Color.parseColor("#d3d3d3"))

            // if a cover exists, then desaturate colors / alpha. Otherwise bookcover_placeholder_grey

            if (book.image.isBlank() && book.galleryImage.size <= 1) {
                bookHolder.cover.setImageResource(R.drawable.bookcover_placeholder_grey)
                bookHolder.cover.setBackgroundResource(0)
            } else {
                val matrix = ColorMatrix()
                matrix.setSaturation(0f)    //0 means grayscale
                val filter = ColorMatrixColorFilter(matrix)
                bookHolder.cover.setColorFilter(filter)
                // Alpha 128 of 255 draws the grayscale cover at about half opacity.
                bookHolder.cover.imageAlpha = 128
            }
        } else {                            // not lent
            if (!(book.authors.isEmpty() || book.authors.any { it.name == "" })) {
                // Rows not lent show authorsString in place of the joined list set above.
                bookHolder.author.text = book.authorsString
            } else {
                bookHolder.author.setText(R.string.no_author)
                bookHolder.author.setTextColor(Color.parseColor("#d3d3d3"))
            }
        }
    }

    /**
     * Declared inner, so each holder is tied to an adapter instance; the view lookups run once per
     * created holder rather than at each bind.
     */
    inner class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_title)
        val author: TextView = view.findViewById(R.id.tv_author)
        val cover: ImageView = view.findViewById(R.id.ivBookcover)
        val container: ConstraintLayout = view.findViewById(R.id.cl_book)
    }

    /**
     * Keeps the holder it was created for, and Picasso reports to it when the request started in
     * onBindViewHolder finishes.
     */
    class CoverLoadCallback(private val holder: BookViewHolder) : Callback {
        override fun onSuccess() {
            // if the image is loaded, set the border around
            holder.cover.setBackgroundResource(R.drawable.book_border)
        }

        override fun onError() {
            // On a load failure the placeholder replaces the image and the border is removed.
            holder.cover.setImageResource(R.drawable.bookcover_placeholder)
            holder.cover.setBackgroundResource(0)
        }
    }

    companion object {
        /**
         * ListAdapter diffs lists with this: matching ids mean the same row, and a content
         * mismatch makes that row rebind.
         */
        private val sDiffCallback = object : DiffUtil.ItemCallback<Book>() {
            override fun areItemsTheSame(oldItem: Book, newItem: Book): Boolean {
                // Relies on book ids being unique, the same ids that getItemId returns.
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: Book, newItem: Book): Boolean {
                // ByteArray equals compares identity, so galleryImage needs contentEquals, or every
                // reload from Room would count as changed and rebind.
                return oldItem.title == newItem.title && oldItem.authors == newItem.authors && oldItem.genre == newItem.genre && oldItem.publishedYear == newItem.publishedYear && oldItem.isbn == newItem.isbn && oldItem.image == newItem.image && oldItem.language == newItem.language && oldItem.galleryImage.contentEquals(newItem.galleryImage) && oldItem.readState == newItem.readState && oldItem.pageCount == newItem.pageCount && oldItem.borrowedFrom == newItem.borrowedFrom && oldItem.lentStatus == newItem.lentStatus && oldItem.lentDeadline == newItem.lentDeadline && oldItem.borrowDeadline == newItem.borrowDeadline && oldItem.lentToName == newItem.lentToName
            }
        }
    }
}
