/*
 * Searches two book services, IsbnDb and Google Books, for a typed query by title or by author,
 * and shows the merged results in a grid. The user can add one book by tapping it, or select
 * several and press the add button. Submitting a query or switching the search type calls
 * performSearch, which empties the shared list and starts one IsbnDb request and one Google
 * request. Each response adds its books to that list on the main thread and calls showResultState.
 * A chosen book gets the target shelf from the navigation arguments and the wishlist status, is
 * inserted through the activity-scoped view model, and the screen navigates up.
 */
package com.dalbera.booklibrary

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.GridLayoutManager
import app.adapters.BookListAdapter
import app.binding.NewBookWebBinding
import app.booklibrary.dao.BookViewModel
import app.booksearch.ActivityHelper
import app.booksearch.BookSearch
import app.booksearch.Logger
import navargs.FragmentNewBookWebArgs
import com.google.firebase.analytics.FirebaseAnalytics
import com.dalbera.booklibrary.retrofit.GoogleBooksApiService
import com.dalbera.booklibrary.retrofit.IsbnDbApiServiceAuthor
import com.dalbera.booklibrary.retrofit.IsbnDbApiServiceTitle
import com.dalbera.booklibrary.room.Book
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import listeners.BookSelectionListener
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException
import java.util.LinkedList
import java.util.Locale

/**
 *  The fragment in which search results are shown
 */
class FragmentNewBookWeb : Fragment(), BookSelectionListener {
    /**
     * Set only between onCreateView and onDestroyView; requireBinding and showResultState rely on
     * this.
     */
    private var binding: NewBookWebBinding? = null
    private var adapter: BookListAdapter? = null
    /**
     * The adapter holds this same list from onCreate, so changes here appear only after
     * notifyDataSetChanged; a LinkedList keeps the repeated inserts at index 0 cheap.
     */
    private val books: MutableList<Book> = LinkedList<Book>()
    private var analytics: FirebaseAnalytics? = null
    private var viewModel: BookViewModel? = null
    /**
     * 1 when the screen was opened from FragmentWishlist, otherwise 0; it is copied onto every
     * book found.
     */
    private var wishListStatus: Int = 0
    /**
     * First shelf of the filter argument, or null when there is none; when null, a saved book
     * keeps the shelfId that BookSearch gave it.
     */
    private var shelfId: Int? = null
    /** The requests of the current search; a new search drops those still pending. */
    private val searches = CompositeDisposable()

    /**
     * Static, so the chosen search type outlives this fragment instance; onViewCreated sets the
     * radio buttons from it.
     */
    companion object {
        @JvmField
        var authorSearch: Boolean = false

        /** Read by BookListAdapter: when set, a tap selects instead of adding. */
        @JvmField
        var selectionActive: Boolean = false
    }

    /**
     * Throws NullPointerException outside the view lifecycle, so callers that may run late check
     * binding first.
     */
    private fun requireBinding(): NewBookWebBinding = binding!!

    private fun searchGoogleBooks(query: String) {
        Logger.info(this, "google books search")
        // The lazy delegate is local, so a new service is created on every call, at its first use
        // on the next line.
        val googleBooksApi by lazy { GoogleBooksApiService.create() }
        // subscribeOn applies to the whole chain wherever it sits, so the request runs on the IO
        // thread while results are handled on the main thread, the only thread that touches books.
        googleBooksApi.searchBook(query)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result ->
                    if (result.items != null) {
                        // Example: with IsbnDb result X already in the list and Google items A, B,
                        // C, the inserts go C, B, A and the list ends as A, B, C, X.
                        for (item in result.items.reversed()) {
                            val newBook = BookSearch.fromGoogleBook(item)
                            newBook.wishListStatus = wishListStatus
                            // Google results are put at the front one by one, from the last, so
                            // they come before IsbnDb results in Google's order.
                            books.add(0, newBook)
                        }
                    }
                    showResultState(false)
                }
            ) { e: Throwable ->
                Logger.error(this, "google books search : $e")
                // Only a failure whose cause chain holds UnknownHostException counts as an
                // internet error; any other failure is shown like an empty answer.
                showResultState(ActivityHelper.isCausedBy(e, UnknownHostException::class.java))
            }.let(searches::add)
    }

    /**
     * Author search on IsbnDb; its books are appended after anything already in the list, in the
     * order returned.
     */
    private fun searchIsbnDbAuthor(query: String) {
        IsbnDbApiServiceAuthor.create().searchBook(query)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result ->
                    val resultBooks = result.books
                    if (resultBooks != null) {
                        for (book in resultBooks) {
                            val newBook = BookSearch.fromIsbnDb(book)
                            newBook.wishListStatus = wishListStatus
                            books.add(newBook)
                        }
                    }
                    showResultState(false)
                }
            ) { error ->
                showResultState(ActivityHelper.isCausedBy(error, UnknownHostException::class.java))
                Logger.error(this, "isbndb search: " + error.message + " " + error.cause)
            }.let(searches::add)
    }

    /**
     * Title search on IsbnDb, handled the same way as the author search.
     */
    private fun searchIsbnDbTitle(query: String) {
        IsbnDbApiServiceTitle.create().searchBook(query)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                val resultBooks = result.books
                if (resultBooks != null) {
                    for (book in resultBooks) {
                        val newBook = BookSearch.fromIsbnDb(book)
                        newBook.wishListStatus = wishListStatus
                        books.add(newBook)
                    }
                }
                showResultState(false)
            }) { error ->
                showResultState(ActivityHelper.isCausedBy(error, UnknownHostException::class.java))
                Logger.error(this, "isbndb search: " + error.message + " " + error.cause)
            }.let(searches::add)
    }

    private fun performSearch(newText: String) {
        // Both searches fill the same list, so pending requests and old results are dropped and
        // shown as gone before the new requests start.
        searches.clear()
        books.clear()
        adapter!!.notifyDataSetChanged()
        requireBinding().webSearchProgressBar.visibility = View.VISIBLE
        // When the daily limit is reached, no request is made; the toast is shown and the progress
        // bar is hidden again.
        if (ActivityHelper.isBelowDailyLimit(analytics)) {
            if (authorSearch) {
                searchIsbnDbAuthor(newText)
                searchGoogleBooks("inauthor:$newText")
            } else {
                searchIsbnDbTitle(newText)
                searchGoogleBooks("intitle:$newText")
            }
        } else {
            Toast.makeText(
                requireContext(), getString(R.string.toast_daily_limit_reached),
                Toast.LENGTH_LONG
            ).show()
            requireBinding().webSearchProgressBar.visibility = View.GONE
        }
        // Clears any earlier "no results" or "no internet" message in both branches.
        requireBinding().noResultsText.visibility = View.GONE
    }

    /**
     * Called once per finished request, so the first of the two responses hides the progress bar
     * and the second may change the message again.
     */
    private fun showResultState(isInternetError: Boolean) {
        // Results can arrive after the fragment has left its activity, or while its view is
        // gone (back stack); UI updates are skipped then.
        if (isAdded && binding != null) {
            requireBinding().webSearchProgressBar.visibility = View.GONE
            if (!isInternetError) {
                // Hides a "no results" message left by the first response when the second one
                // brings books.
                requireBinding().noResultsText.visibility = View.GONE
                if (books.size == 0) {
                    requireBinding().noResultsText.setText(R.string.no_results)
                    requireBinding().noResultsText.visibility = View.VISIBLE
                } else {
                    adapter!!.notifyDataSetChanged()
                }
            } else if (isInternetError) {
                // On an internet error, results already shown from the other service are kept and
                // no message is shown.
                if (books.size == 0) {
                    requireBinding().noResultsText.setText(R.string.no_internet)
                    requireBinding().noResultsText.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Shows the add button once at least one book is selected.
     */
    override fun onBookSelected(entry: Book) {
        if (adapter!!.selectedBooks.size > 0) {
            requireBinding().addItemsButton.show()
        }
    }

    /**
     * Hides the add button when the last selected book is deselected.
     */
    override fun onBookDeselected(entry: Book) {
        if (adapter!!.selectedBooks.size == 0) {
            requireBinding().addItemsButton.hide()
        }
    }

    /**
     * Sets up analytics, the view model, the adapter and the target shelf from the arguments
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(requireContext())
        val owner = requireActivity()
        viewModel = ViewModelProvider(owner).get(
            BookViewModel::class.java
        )
        // requireArguments throws when the fragment has no arguments.
        wishListStatus =
            if (requireArguments().getString("lastFragment", "") == "FragmentWishlist") 1 else 0
        // Created once per fragment instance and kept across view recreation, so results and
        // selection survive a trip through the back stack.
        adapter = BookListAdapter(this, books)
        arguments?.let {
            val args = FragmentNewBookWebArgs.fromBundle(it)
            val filter = args.filterItem
            if (filter != null) {
                if (filter.shelves.size > 0) {
                    shelfId = filter.shelves.first()
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = NewBookWebBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    /**
     * Dropping the binding here is what lets late network results see binding as null and skip UI
     * work.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Shows the add button only while books are selected
     */
    override fun onResume() {
        super.onResume()
        if (adapter!!.selectedBooks.size > 0) {
            requireBinding().addItemsButton.show()
        } else {
            requireBinding().addItemsButton.hide()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Sets both buttons explicitly, so the group always matches the static flag.
        if (authorSearch) {
            requireBinding().authorRadio.isChecked = true
            requireBinding().titleRadio.isChecked = false
        } else {
            requireBinding().authorRadio.isChecked = false
            requireBinding().titleRadio.isChecked = true
        }

        val columns = ActivityHelper.getColumnCount(requireContext())
        val layoutManager = GridLayoutManager(requireContext(), columns)
        requireBinding().webBooksList.layoutManager = layoutManager
        requireBinding().webBooksList.adapter = adapter
        requireBinding().webBooksList.setHasFixedSize(true)
        // A tap saves that one book at once and leaves the screen.
        adapter!!.setClickListener { book ->
            val shelf = shelfId
            if (shelf != null) {
                book!!.shelfId = shelf
            }
            viewModel!!.insert(book)
            Navigation.findNavController(requireView()).navigateUp()
        }

        requireBinding().noResultsText.visibility = View.GONE
        requireBinding().webSearchProgressBar.visibility = View.GONE
        // An empty list means a fresh search, so focus is posted to run after layout; with results
        // already present, focus is cleared so the keyboard stays closed.
        if (books.size == 0) {
            requireBinding().webSearchView.post { focusSearchView() }
        } else {
            requireBinding().webSearchView.clearFocus()
        }

        requireBinding().webSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(newText: String): Boolean {

                // A new submission drops the current selection, because those books are about to
                // be replaced.
                adapter!!.selectedBooks.clear()
                requireBinding().addItemsButton.hide()

                if (newText.isNotEmpty()) {
                    performSearch(newText)
                }

                requireBinding().webSearchView.clearFocus()
                // Returning false leaves SearchView's default submit handling in place.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        requireBinding().searchTypeGroup
            .setOnCheckedChangeListener { group: RadioGroup?, checkedId: Int ->
                authorSearch = checkedId == R.id.rb_author
                if (requireBinding().webSearchView.query.isNotEmpty()) {
                    // Reruns the current query for the new type; this path lowercases the query,
                    // while a submit passes it as typed.
                    performSearch(requireBinding().webSearchView.query.toString().lowercase(Locale.getDefault()))
                }
                requireBinding().addItemsButton.hide()
            }

        requireBinding().addItemsButton.setOnClickListener { view -> saveAllBooks(view) }

        requireBinding().webSearchView.setOnFocusChangeListener { view: View?, isFocused: Boolean -> onSearchFocusChanged(view, isFocused) }
    }


    private fun focusSearchView() {
        // The posted call may run after the fragment has been detached, so it only runs while the
        // fragment is added.
        if (isAdded) {
            requireBinding().webSearchView.requestFocus()
            requireBinding().webSearchView.onActionViewExpanded()
            requireBinding().webSearchView.isIconified = false
        }
    }

    private fun onSearchFocusChanged(view: View?, isFocused: Boolean) {
        // Runs on every focus change, gain or loss, posted so the view has settled first.
        requireBinding().webSearchView.post { showKeyboard() }
    }

    private fun showKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard as a hint, so the system may decline.
        imm.showSoftInput(requireBinding().webSearchView, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Saves all selected books and navigates back
     */
    private fun saveAllBooks(view: View) {
        // Every selected book gets the same shelf rule as a single tap, and then the screen
        // navigates up once.
        val selected = adapter!!.selectedBooks
        for (book in selected) {
            val shelf = shelfId
            if (shelf != null) {
                book!!.shelfId = shelf
            }
            viewModel!!.insert(book)
        }
        Navigation.findNavController(requireView()).navigateUp()
    }
}
