/*
 * Fills the detail screen in onViewCreated: first the fields every book has, then, unless
 * notInLibrary, the read progress, shelf, lending and borrowing parts. The shelf name is the one
 * value fetched later, on a worker thread, and posted back to the UI thread. Cover loads are
 * tagged so onDestroyView can cancel them before the binding is dropped.
 */
package com.dalbera.booklibrary

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.binding.BookInfoBinding
import app.booklibrary.dao.BookViewModel
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The details of one book. Arguments: "book", "notInLibrary" (a web result or a wishlist book: no
 * read state, shelf or lending) and "isSaved" (the book is stored, so its notes show).
 */
class FragmentBookInfo : Fragment() {
    private var _binding: BookInfoBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, so code that may run later checks
     * _binding first.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = BookInfoBinding.inflate(inflater, container, false)
        return binding.rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        val book = args.getSerializable("book") as Book
        val notInLibrary = args.getBoolean("notInLibrary")
        val isSaved = args.getBoolean("isSaved")

        binding.titleText.text = book.title
        binding.authorText.text = book.authorsString
        binding.ratingBar.rating = book.rating
        binding.yearPublishedText.text = book.publishedYear
        binding.pagesText.text = book.readablePageCount
        // Turns the stored language code into its name in the device language, capitalised. For
        // example, "en" shows "English", and under French "anglais" becomes "Anglais". An empty
        // code shows nothing.
        binding.languageText.text = Locale(book.language).getDisplayLanguage(Locale.getDefault())
            .replaceFirstChar { it.uppercase(Locale.getDefault()) }
        binding.genreText.text = book.genre
        binding.genreText.visibility = if (book.genre.isEmpty()) View.GONE else View.VISIBLE
        binding.isbnText.text = book.isbn
        binding.descriptionText.text = book.description
        binding.descriptionCard.visibility = if (book.description.isEmpty()) View.GONE else View.VISIBLE
        binding.notesText.text = book.notes
        // Notes show only for a stored book that has some.
        binding.notesCard.visibility = if (isSaved && book.notes.isNotEmpty()) View.VISIBLE else View.GONE
        // Without a product link, the buy text keeps its layout visibility and gets no click
        // handler.
        if (book.productLink.isNotEmpty()) {
            binding.buyText.visibility = View.VISIBLE
            binding.buyText.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(book.productLink)))
            }
        }
        showCover(book)

        if (notInLibrary) {
            for (v in listOf(binding.readStateProgress, binding.readPercentageText, binding.readStateView,
                    binding.shelfText, binding.shelfView)) {
                v.visibility = View.GONE
            }
            return
        }
        // The same percentages as the edit screen: a page number, or unread/reading/read.
        val percent = when {
            // A page number counts only when the book has pages: page 50 of 200 gives 50 * 100 /
            // 200 = 25, shown as "25%". Otherwise the general state sets the bar and its readable
            // name sets the text.
            book.readState >= 0 && book.pageCount > 0 -> book.readState * 100 / book.pageCount
            book.generalReadState == -2 -> 50
            book.generalReadState == -3 -> 100
            else -> 0
        }
        binding.readStateProgress.progress = percent
        binding.readPercentageText.text =
            if (book.readState >= 0 && book.pageCount > 0) "$percent%" else book.getReadableReadState(resources)
        val bookViewModel = ViewModelProvider(requireActivity()).get(BookViewModel::class.java)
        // getShelf runs off the main thread. The result is posted back only while an activity
        // exists, and written only while the view does.
        thread {
            val shelf = bookViewModel.getShelf(book.shelfId)
            activity?.runOnUiThread {
                if (_binding != null) {
                    // A shelf with an empty name is shown as the main shelf.
                    binding.shelfText.text = shelf.name.ifEmpty { getString(R.string.main_shelf) }
                }
            }
        }
        // Only lentStatus 1 shows the card, with the lent view in place of the lend form.
        if (book.lentStatus == 1) {
            binding.lendCard.visibility = View.VISIBLE
            binding.lendLayout.lendContent.visibility = View.GONE
            binding.lendLayout.lentContent.visibility = View.VISIBLE
            binding.lendLayout.returnButton.visibility = View.GONE // returning a book is the lend screen's job
            binding.lendLayout.lentToText.text = getString(R.string.info_lent_to, book.lentToName)
            binding.lendLayout.lentAtText.text = getString(R.string.info_lent_at, formatDate(book.lentAtTime))
            binding.lendLayout.returnDateText.text = getString(R.string.info_return_by, formatDate(book.lentDeadline))
        }
        // The borrow section is shown read-only: checked and disabled, with the deadline picker
        // hidden.
        if (book.borrowedFrom.isNotEmpty()) {
            binding.borrowedCard.visibility = View.VISIBLE
            binding.borrowedLayout.expandCheckBox.isChecked = true
            binding.borrowedLayout.expandCheckBox.isEnabled = false
            binding.borrowedLayout.borrowedFromEdit.setText(book.borrowedFrom)
            binding.borrowedLayout.borrowedFromEdit.isEnabled = false
            binding.borrowedLayout.dateDeadlineButton.visibility = View.GONE
            binding.borrowedLayout.deadlineText.text = formatDate(book.borrowDeadline)
        }
    }

    /** A stored picture first, else the downloaded cover; the background shows the same picture. */
    private fun showCover(book: Book) {
        // A stored image of one byte or none counts as absent, so the downloaded cover is used
        // instead.
        if (book.galleryImage.size > 1) {
            val image = BitmapFactory.decodeByteArray(book.galleryImage, 0, book.galleryImage.size)
            binding.coverImage.setImageBitmap(image)
            binding.coverBackgroundImage.setImageBitmap(image)
        } else if (book.image.isNotEmpty()) {
            val picasso = Picasso.with(requireContext())
            // Two separate loads fill the cover and the background. Only the cover gets the
            // placeholder, and both carry the tag cancelled in onDestroyView.
            picasso.load(book.image).tag(FragmentBookInfo::class.java.simpleName)
                .placeholder(R.drawable.bookcover_placeholder).into(binding.coverImage)
            picasso.load(book.image).tag(FragmentBookInfo::class.java.simpleName).into(binding.coverBackgroundImage)
        }
    }

    /** Dates are stored as milliseconds; anything else shows as it is. */
    private fun formatDate(millis: String): String =
        millis.toLongOrNull()?.let { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(it)) } ?: millis

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels tagged loads before the binding goes, so no pending request still targets this
        // fragment's views.
        Picasso.with(requireContext()).cancelTag(FragmentBookInfo::class.java.simpleName)
        _binding = null
    }
}
