/*
 * Shows the books held in the activity-scoped BookViewModel's search results as cards, one per
 * distinct book, and saves the first of them when the confirm button is pressed. Results arrive
 * through the bookResults LiveData observed in onViewCreated. onBooksLoaded sets the shelf from
 * the navigation filter on each new book, appends it to addedBooks and inflates a card for it.
 * Each card loads its cover from embedded bytes or a URL through Picasso, and checks for
 * duplicates on a worker thread. addedBooks and the binding belong to the view, so both are reset
 * when the view is created or destroyed.
 */
package com.dalbera.booklibrary

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.navigation.findNavController

import com.google.android.material.imageview.ShapeableImageView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import navargs.ConfirmBooksFragmentArgs
import navargs.ConfirmBooksFragmentDirections

import app.binding.ConfirmBooksSingleIsbnBinding

import app.booklibrary.dao.BookViewModel

import app.booksearch.SearchResult

import java.util.ArrayList
import java.util.Locale

import kotlin.concurrent.thread

class FragmentConfirmBooks : Fragment() {
    private var _binding: ConfirmBooksSingleIsbnBinding? = null
    /**
     * Non-null view of _binding, valid only between onCreateView and onDestroyView; callbacks that
     * may run later check isAdded before touching views.
     */
    private val binding get() = _binding!!
    private lateinit var bookViewModel: BookViewModel
    /**
     * Books shown on screen, in arrival order; its first entry is both the highlighted card and
     * the book saved on confirm.
     */
    private var addedBooks = ArrayList<Book>()
    /** Optional shelf to assign to the added books (from the filter argument). */
    private var shelfId: Int? = null

    /** Creates and sets on click listener to inflated book View */
    private fun inflateBookCard(currentBook: Book): View {
        val inflater = layoutInflater
        val expView: View = inflater.inflate(R.layout.card_books_expanded, binding.resultsLayout, false)
        val title = expView.findViewById<TextView>(R.id.tv_title)
        title.text = currentBook.title

        val author = expView.findViewById<TextView>(R.id.tv_author)

        // Books with no authors get the no_author text in light grey instead of an empty line.
        if (!currentBook.authors.isEmpty()) {
            author.text = currentBook.authorsString
        } else {
            author.setText(R.string.no_author)
            author.setTextColor(Color.parseColor("#d3d3d3"))
        }

        // Only the book at index 0 of addedBooks gets a highlighted fill and a 2 px green stroke,
        // marking the one the confirm button stores.
        if (addedBooks.indexOf(currentBook) == 0) {
            val gd = GradientDrawable()
            val greenColor = ContextCompat.getColor(requireContext(), R.color.greenButton)
            val t = TypedValue()
            // resolveAttribute with resolveRefs true leaves the theme's resolved color in t.data,
            // which becomes the card fill.
            requireContext().theme.resolveAttribute(R.attr.cardHighlightBackground, t, true)
            gd.setColor(t.data)
            gd.setStroke(2, greenColor)

            expView.findViewById<LinearLayout>(R.id.ll_item).background = gd
        }

        val genre = expView.findViewById<TextView>(R.id.tv_genre)
        genre.text = currentBook.genre
        if (currentBook.genre != "") {
            genre.visibility = View.VISIBLE
            genre.text = currentBook.genre
        } else {
            genre.visibility = View.GONE
        }

        val pagesLabel = expView.findViewById<TextView>(R.id.tv_page_count)
        // Page counts of 0 or 1 hide the label; a count of 320 shows "320 " followed by the pages
        // string.
        if (currentBook.pageCount > 1) {
            pagesLabel.visibility = View.VISIBLE
            val pages = "${currentBook.pageCount} " +
                    requireContext().resources.getString(R.string.pages)
            pagesLabel.text = pages
        } else {
            pagesLabel.visibility = View.GONE
        }

        val languageView = expView.findViewById<TextView>(R.id.tv_language)
        if (currentBook.language != "") {
            languageView.visibility = View.VISIBLE
            // The language code becomes its name in the device language, with the first letter
            // uppercased, so "de" under a French locale gives "allemand" and then "Allemand".
            val languageFullName = Locale(currentBook.language).getDisplayLanguage(Locale.getDefault())
            languageView.text = languageFullName.substring(0, 1)
                .uppercase(Locale.getDefault()) + languageFullName.substring(1)
        } else {
            languageView.visibility = View.GONE
        }

        val dateView = expView.findViewById<TextView>(R.id.tv_date_published)
        dateView.visibility = View.VISIBLE
        dateView.text = currentBook.publishedYear

        val bookImage = expView.findViewById<ShapeableImageView>(R.id.ivBookcover)
        bookImage.setImageDrawable(null)
        bookImage.setImageResource(R.drawable.bookcover_placeholder)


        // gets embedded Bitmap
        if (currentBook.galleryImage.isNotEmpty() && currentBook.galleryImage.size > 1) {
            val imageByteArray = currentBook.galleryImage
            val bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
            bookImage.setBackgroundResource(R.drawable.book_border)
            bookImage.setImageBitmap(bitmap)
        } else if (currentBook.image.isNotEmpty()) {
            try {
                // Picasso loads asynchronously, resizing to 172 by 275 and center cropping. The
                // tag lets onDestroyView cancel pending loads, and both callbacks check isAdded
                // because they may arrive after the fragment is detached.
                Picasso.with(context)
                    .load(currentBook.image)
                    .resize(172,275)
                    .centerCrop()
                    .tag("FragmentConfirmBooks")
                    .placeholder(R.drawable.bookcover_placeholder)
                    .into(bookImage, object: Callback {
                        override fun onSuccess() {
                            if (isAdded) {
                                bookImage.setBackgroundResource(R.drawable.book_border)
                            }
                        }

                        override fun onError() {
                            if (isAdded) {
                                bookImage.setImageResource(R.drawable.bookcover_placeholder)
                                bookImage.setBackgroundResource(0)
                            }
                        }
                    })
            } catch (e: Exception) {
                // A load that throws is reported to Crashlytics, and the card falls back to the
                // placeholder with no border.
                FirebaseCrashlytics.getInstance().recordException(e)
                bookImage.setImageResource(R.drawable.bookcover_placeholder)
                bookImage.setBackgroundResource(0)
            }
        }


        // Navigate to ConfirmBookFragment when book is clicked
        expView.setOnClickListener { view ->
            navigateToConfirmBook(currentBook, view)
        }

        // Show duplicate icon asynchronously
        thread {
            // findDuplicates runs on a new thread, off the main thread, matching by ISBN and
            // title. The icon is shown, on the UI thread, only when matches exist and the fragment
            // is still added.
            val duplicates = bookViewModel.findDuplicates(currentBook.isbn, currentBook.title)
            if (duplicates.isNotEmpty()) {
                if (isAdded) {
                    requireActivity().runOnUiThread {
                        val duplicateIcon = expView.findViewById<ImageView>(R.id.iv_duplicate)
                        duplicateIcon.visibility = View.VISIBLE
                    }
                }
            }
        }

        return expView
    }

    private fun navigateToConfirmBook(currentBook: Book, view: View) {
        val action = ConfirmBooksFragmentDirections
            .actionConfirmBooksFragmentToConfirmBookFragment(currentBook)
        // The book itself is passed as the navigation argument; the clicked view parameter is not
        // used.
        requireView().findNavController().navigate(action)
    }

    private fun onBooksLoaded(bookResults: java.util.ArrayList<SearchResult>?) {
        // A null result list is ignored, and null books inside a list are skipped.
        if (bookResults == null) return

        for (item in bookResults) {
            if (item.book == null) continue
            // Assign shelf from filter selection
            shelfId?.let { item.book.shelfId = it }
            // contains compares with equals, so when LiveData delivers the same list again, no
            // second card is added for a book already shown.
            if (!addedBooks.contains(item.book)) {
                addedBooks.add(item.book)
                binding.resultsLayout.addView(inflateBookCard(item.book))
            }
        }
    }

    private fun onAddBooksClicked(v: View, confirmButton: View) {
        // Nothing to store until a result has come in.
        if (addedBooks.isEmpty()) return
        // The listener is removed before saving, so a second tap cannot store the book twice; it
        // is not restored because the screen is left right after.
        confirmButton.setOnClickListener(null)

        // Only the first result is stored, however many cards are shown.
        bookViewModel.addBook(addedBooks[0])

        // The confirmation toast is shown only in multi-scan mode.
        if (MainActivity.multiScan) {
            Toast.makeText(
                requireContext(),
                getString(R.string.snackbar_added_book),
                Toast.LENGTH_SHORT
            ).show()
        }

        Navigation.findNavController(v).navigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the first shelf of the filter in the navigation arguments is used. With no
        // arguments, no filter or no shelves, shelfId stays null and books keep their own shelf.
        arguments?.let {
            val navArgs = ConfirmBooksFragmentArgs.fromBundle(it)
            navArgs.filterItem?.let { filter ->
                if (filter.shelves.isNotEmpty()) {
                    shelfId = filter.shelves.first()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ConfirmBooksSingleIsbnBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pending cover loads are cancelled by tag before the binding is dropped.
        Picasso.with(requireContext()).cancelTag("FragmentConfirmBooks")
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cleared because a new view starts with an empty results layout; LiveData hands its
        // latest value to the new observer, which refills both the list and the layout.
        addedBooks.clear()

        // Scoped to the activity, so results posted to this ViewModel from elsewhere in the
        // activity reach this screen.
        bookViewModel = ViewModelProvider(requireActivity())[BookViewModel::class.java]

        bookViewModel.bookResults.observe(viewLifecycleOwner) { books ->
            onBooksLoaded(books)
        }

        binding.confirmButton.setOnClickListener {
            onAddBooksClicked(view, it)
        }
    }
}
