/*
 * Shows the books of one author or one genre, taken from the shared BookViewModel list, in a
 * staggered grid with search, sorting and per-book actions. onCreate reads the navigation
 * arguments into authorItem or genreItem and loads the saved sort mode. onViewCreated sets the
 * toolbar title and observes allBooks; each emission is filtered, sorted by sortBooks and
 * submitted to the adapter. The toolbar search filters through the adapter and falls back to books
 * on an empty query, and the sort dialog changes sortMode and re-sorts books. Clicks navigate,
 * while long clicks open an options sheet whose choices delete, lend or edit a book, and books
 * stays null until the first emission arrives.
 */
package com.dalbera.booklibrary

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.filter.SortOrder
import com.dalbera.booklibrary.room.AuthorItem
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.GenreItem
import app.adapters.BooksAdapter2
import app.binding.BooksByBinding
import app.booklibrary.dao.Author
import app.booklibrary.dao.BookViewModel
import app.booksearch.ActivityHelper
import app.booksearch.BookSortComparator
import app.booksearch.Logger
import app.dialog.BookOptionsSheet
import app.navargs.BooksByAuthorFragmentDirections
import navargs.FragmentBooksByArgs
import listeners.BookActionListener
import java.util.Collections
import java.util.Locale

/**
 * Serves as the adapter's BookActionListener for clicks and empty or non-empty state, and as the
 * options sheet's click listener, so both child components call back into this fragment.
 */
class FragmentBooksBy : Fragment(), BookActionListener, BookOptionsSheet.BookItemClickListener {
    private var _binding: BooksByBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; outside that window _binding is null and
     * this getter throws.
     */
    private val binding get() = _binding!!
    private lateinit var booksAdapter: BooksAdapter2
    /**
     * Kept so the back handler can reach the SearchView; it stays null until onCreateOptionsMenu
     * runs.
     */
    private var optionsMenu: Menu? = null

    // the author or genre to filter the books list by
    private var authorItem: AuthorItem? = null
    /**
     * onCreate sets exactly one of authorItem and genreItem, and later code picks its branch by
     * testing authorItem for null.
     */
    private var genreItem: GenreItem? = null

    /**
     * The filtered list for this author or genre, sorted in place by sortBooks; null until the
     * first allBooks emission.
     */
    private var books: ArrayList<Book>? = null
    private lateinit var bookViewModel: BookViewModel

    /**
     * The sort mode to sort book objects.
     */
    private var sortMode = 0

    // the last submitted search query
    private var searchQuery: String? = null

    /**
     * Filter the list of books from the ViewModel by the passed [Author]. If a book has
     * more than one [Author] it is added to the filtered list once.
     *
     * @param books the list to filter
     */
    private fun filterByAuthor(books: List<Book>) : ArrayList<Book> {
        // Each book is checked once, so it is added at most once; for example, a book by A and B
        // filtered by A yields filter = [A], any() is true, and the book is added once. An empty
        // author name also matches books with an empty authors list, and continue skips the name
        // test for them.
        val filteredBooks = ArrayList<Book>()
        for (book in books) {
            // for books with no author initialized with Author Object with empty name
            if (authorItem!!.name == "") {
                if (book.authors.size == 0) {
                    filteredBooks.add(book)
                    continue
                }
            }
            val currentAuthors: List<Author> =
                book.authors.filter { it.name == authorItem!!.name }
            if (currentAuthors.any())
                filteredBooks.add(book)
        }
        return filteredBooks
    }


    /**
     * Matches by exact, case-sensitive equality, so an empty genre name selects the books whose
     * genre is the empty string.
     */
    private fun filterByGenre(books: List<Book>): ArrayList<Book> {
        val filteredList = ArrayList<Book>()
        for (book in books) {
            if (book.genre == genreItem!!.name)
                filteredList.add(book)
        }
        return filteredList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // selectedAuthor takes precedence; genreItem is read only when no author was passed.
            val args = FragmentBooksByArgs.fromBundle(it)
            if (args.selectedAuthor != null)
                authorItem = args.selectedAuthor
            else
                genreItem = args.selectedGenre
        }
        // The value saved by the dialog's save button becomes the starting order each time this
        // fragment is created.
        sortMode = MyApp.requireSettings().filterBooksBySortBy
        // Scoped to the activity, so the same ViewModel instance outlives this fragment and its
        // view.
        bookViewModel = ViewModelProvider(requireActivity()).get(BookViewModel::class.java)
        booksAdapter =
            BooksAdapter2(requireActivity(), this)
        // After an insert, this jumps to the first inserted position and then smooth-scrolls so
        // that item snaps to the top of the list.
        booksAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                val layoutManager = (binding.rvBooksBy.layoutManager)!!
                layoutManager.scrollToPosition(positionStart)
                val smoothScroller: LinearSmoothScroller = TopSmoothScroller(requireContext())
                smoothScroller.targetPosition = positionStart
                binding.rvBooksBy.layoutManager!!.startSmoothScroll(smoothScroller)
            }
        })

        // Registered with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val searchView =
                        optionsMenu?.findItem(R.id.search_badge)?.actionView as SearchView?
                    if (searchView != null && !searchView.isIconified) {
                        searchView.isIconified = true
                    } else {
                        // The callback disables itself before dispatching again; otherwise the
                        // dispatcher would call this same callback and loop instead of reaching
                        // the next handler.
                        isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                }
            })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        optionsMenu = menu
        // Clears the menu first so items already in it are not duplicated by the inflate below.
        menu.clear()
        inflater.inflate(R.menu.menu_simple_filter, menu)
        menu.findItem(R.id.btn_share).isVisible = false
        menu.findItem(R.id.btn_done).isVisible = false
        val searchItem = menu.findItem(R.id.search_badge)
        val searchView = searchItem.actionView as SearchView
        // Gives the keyboard a Done key, which the editor action listener below handles.
        searchView.imeOptions = EditorInfo.IME_ACTION_DONE
        val queryListener: SearchView.OnQueryTextListener =
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    searchQuery = query
                    if (query.isNotEmpty())
                        // The query is lowercased with Locale.ROOT before it reaches the adapter
                        // filter; an empty query resubmits books, so the full filtered and sorted
                        // list returns.
                        booksAdapter.filter.filter(query.lowercase(Locale.ROOT))
                    else
                        booksAdapter.submitList(books)
                    return true
                }

                override fun onQueryTextChange(s: String): Boolean {
                    // Typing leaves the filtering to submit; an empty query (cleared or closed)
                    // takes the empty-submit path, as SearchView never submits an empty query.
                    if (s.isEmpty()) onQueryTextSubmit(s)
                    // Returning false leaves the SearchView's default handling of text changes in
                    // place.
                    return false
                }
            }
        searchView.setOnQueryTextListener(queryListener)
        searchView.findViewById<EditText>(R.id.search_src_text)
            .setOnEditorActionListener { v, actionId, keyEvent ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // This listener takes the place of the SearchView's own, so the query is
                    // submitted here; collapsing would clear it and show the whole list again.
                    searchView.setQuery(searchView.query, true)
                    searchView.clearFocus()
                }
                // Returning false reports the action as not consumed.
                false
            }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = BooksByBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter was created in onCreate and outlives the view, so it is detached here before
        // the binding is dropped.
        binding.rvBooksBy.adapter = null
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_filter) {
            // The darker dialog theme is used only when the system is in dark mode and the
            // darker-mode setting is also on.
            val builder: AlertDialog.Builder =
                if (MyApp.requireSettings().isSystemInDarkMode(requireActivity())
                    && MyApp.requireSettings().isDarkerMode
                ) AlertDialog.Builder(
                    requireActivity(),
                    R.style.DialogDarkerTheme
                ) else AlertDialog.Builder(
                    requireActivity(),
                    R.style.DialogRegular
                )
            val inflater = layoutInflater
            val linearLayout =
                inflater.inflate(R.layout.dialog_layout_filter_sortby, null)
            builder.setView(linearLayout)
            val sortBySpinner = linearLayout.findViewById<Spinner>(R.id.sp_sort_by)
            val saveButton = linearLayout.findViewById<Button>(R.id.btn_save_filter)
            val confirmationIcon = linearLayout.findViewById<ImageView>(R.id.iv_saved)
            val arrayAdapter = ArrayAdapter(
                requireContext(), android.R.layout.simple_spinner_item,
                resources.getStringArray(R.array.filter_sort_by_books)
            )
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sortBySpinner.adapter = arrayAdapter
            // The spinner opens at the current sortMode, not necessarily the saved default.
            sortBySpinner.setSelection(sortMode)
            // Save only stores the position as the default for future visits and does not re-sort;
            // the icon fades in over 500 ms, stays for 2000 ms, then fades out over 500 ms.
            saveButton.setOnClickListener { view ->
                MyApp.requireSettings().filterBooksBySortBy = sortBySpinner.selectedItemPosition
                confirmationIcon.visibility = View.VISIBLE
                confirmationIcon.alpha = 0f
                confirmationIcon.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            Handler(
                                Looper.getMainLooper()
                            ).postDelayed(
                                { fadeOutAndHideImage(confirmationIcon) },
                                2000L
                            )
                        }
                    })
            }
            builder.setTitle(R.string.filter)
                .setPositiveButton(R.string.ok) { dialogInterface: DialogInterface?, i: Int ->
                    Snackbar.make(
                        binding.coordinator,
                        R.string.snackbar_filter_applied,
                        Snackbar.LENGTH_LONG
                    ).show()
                    // Only OK changes this screen's order: sortMode is updated, books is sorted in
                    // place and then resubmitted.
                    sortMode = sortBySpinner.selectedItemPosition
                    sortBooks()
                    booksAdapter.submitList(books)
                }.create().show()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fade the image out and hide it afterwards.
     */
    private fun fadeOutAndHideImage(image: ImageView) {
        // The view is set to GONE only after the 500 ms fade ends, so it stops taking layout space
        // once invisible.
        image.animate()
            .alpha(0f)
            .setDuration(500)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    image.visibility = View.GONE
                }
            })
    }

    /**
     * Set up [RecyclerView].
     */
    private fun setupRecyclerView() {
        // no animation of changed items
        val itemAnimator = binding.rvBooksBy.itemAnimator!!
        // The type check is needed because the RecyclerView can hold an animator that is not a
        // DefaultItemAnimator.
        if (itemAnimator is DefaultItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        val col = ActivityHelper.getColumnCount(
            requireActivity().applicationContext
        )
        val staggeredGridLayoutManager =
            StaggeredGridLayoutManager(col, StaggeredGridLayoutManager.VERTICAL)
        // GAP_HANDLING_NONE keeps items in their spans instead of moving them to fill gaps.
        staggeredGridLayoutManager.gapStrategy =
            StaggeredGridLayoutManager.GAP_HANDLING_NONE
        binding.rvBooksBy.layoutManager = staggeredGridLayoutManager
        binding.rvBooksBy.adapter = booksAdapter
        // Tells the RecyclerView that its own size does not change with adapter contents, so
        // updates skip a full relayout.
        binding.rvBooksBy.setHasFixedSize(true)
    }

    /**
     * Sort the books by the [SortOrder] selected through [sortMode].
     */
    private fun sortBooks() {
        val sort = BookSortComparator()
        // A sortMode outside 0 to 2 leaves the comparator at its own default order.
        when (sortMode) {
            0 -> sort.setSortBy(SortOrder.DATE_CREATED)
            1 -> sort.setSortBy(SortOrder.TITLE)
            2 -> sort.setSortBy(SortOrder.AUTHOR)
        }
        // Requires books to be loaded; the sort happens in place on the same list that was given
        // to the adapter.
        Collections.sort(books!!, sort)
    }

    override fun onBookLongClick(book: Book) {
        val fm = childFragmentManager
        val args = Bundle()
        // The book is serialized under the key "book" for the sheet, whose choice comes back
        // through onOptionSelected.
        args.putSerializable("book", book)
        val bottomSheet = BookOptionsSheet.newInstance(args)
        bottomSheet.show(fm, bottomSheet.tag)
    }

    override fun onEmpty() {
        // A non-fatal report is recorded on every empty notice, but the screen leaves only when
        // its own list is missing or empty, so a search that matches nothing keeps the user here.
        FirebaseCrashlytics.getInstance().recordException(Exception("empty booklist for author"))
        if (books == null || books!!.isEmpty())
            Navigation.findNavController(requireView()).navigateUp()
    }

    override fun onNotEmpty() {
    }

    override fun onOptionSelected(optionSelected: String, book: Book) {
        // Options are matched by exact string, and any other value is ignored.
        when (optionSelected) {
            "Delete" -> {
                val builder: AlertDialog.Builder =
                    if (MyApp.requireSettings().isSystemInDarkMode(requireContext())
                        && MyApp.requireSettings().isDarkerMode
                    ) AlertDialog.Builder(
                        context,
                        R.style.DialogDarkerTheme
                    ) else AlertDialog.Builder(context, R.style.DialogRegular)
                builder.setTitle(R.string.confirm)
                    .setMessage(R.string.do_you_really_want_to_delete_this_book)
                    .setPositiveButton(
                        android.R.string.yes
                    ) { _, _ ->
                        ActivityHelper.hideKeyboard(requireActivity())
                        // After the delete, the observer on bookViewModel.allBooks filters, sorts and
                        // submits the list again.
                        bookViewModel.deleteBook(book)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            "Lend" -> {
                // Each navigation passes the whole Book object as an argument to the target
                // screen.
                val directions = BooksByAuthorFragmentDirections.actionBooksByAuthorFragmentToLendFragment(book)
                Navigation.findNavController(requireView()).navigate(directions)
            }
            "Edit" -> {
                val action = BooksByAuthorFragmentDirections.actionBooksByAuthorFragmentToEditBookFragment(book)
                Navigation.findNavController(requireView()).navigate(action)
            }
            else -> {
            }
        }
    }

    override fun onBookClick(book: Book) {
        val action = BooksByAuthorFragmentDirections.actionBooksByAuthorFragmentToBookInfoFragment(book,
            false, true)
        Navigation.findNavController(requireView()).navigate(action)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Both orientations rebuild the grid the same way, reading the column count again for the
        // new configuration.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val col = ActivityHelper.getColumnCount(requireContext())
            val staggeredGridLayoutManager =
                StaggeredGridLayoutManager(col, StaggeredGridLayoutManager.VERTICAL)
            staggeredGridLayoutManager.gapStrategy =
                StaggeredGridLayoutManager.GAP_HANDLING_NONE
            binding.rvBooksBy.layoutManager = staggeredGridLayoutManager
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val col = ActivityHelper.getColumnCount(requireContext())
            val staggeredGridLayoutManager =
                StaggeredGridLayoutManager(col, StaggeredGridLayoutManager.VERTICAL)
            staggeredGridLayoutManager.gapStrategy =
                StaggeredGridLayoutManager.GAP_HANDLING_NONE
            binding.rvBooksBy.layoutManager = staggeredGridLayoutManager
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActivityHelper.hideKeyboard(requireActivity())
        Logger.log(this, "OnViewCreated")
        // Enables this fragment's menu, which leads to onCreateOptionsMenu and the search setup.
        setHasOptionsMenu(true)
        if (authorItem != null) {
            // An empty author or genre name shows the matching "no author" or "no genre" string
            // instead of a blank title.
            if (authorItem!!.name == "") {
                requireActivity().findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.books_with_no_author)
            } else {
                requireActivity().findViewById<MaterialToolbar>(R.id.toolbar).title = authorItem!!.name
            }
        } else if (genreItem!!.name == "") {
            requireActivity().findViewById<MaterialToolbar>(R.id.toolbar)
                .setTitle(R.string.books_with_no_genre)
        } else {
            requireActivity().findViewById<MaterialToolbar>(R.id.toolbar).title = genreItem!!.name
        }
        // Observed with viewLifecycleOwner, so updates stop when the view is destroyed and start
        // again with the next view.
        bookViewModel.allBooks.observe(viewLifecycleOwner) { books: List<Book>? ->
            if (books != null) {
                // The adapter receives both the unfiltered list and the filtered, sorted list
                // before submitList, so its filter has both available.
                booksAdapter.originalList = books
                this.books = if (authorItem != null)
                    filterByAuthor(books)
                else
                    filterByGenre(books)
                sortBooks()
                booksAdapter.listBeforeSearch = this.books!!
                booksAdapter.submitList(this.books)
            }
        }
        // The layout manager and adapter are attached here, after the observer has been
        // registered.
        setupRecyclerView()
    }

    /**
     * SNAP_TO_START aligns the top of the target item with the top of the list, which is why the
     * insert observer uses this scroller.
     */
    private inner class TopSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return SNAP_TO_START
        }
    }
}
