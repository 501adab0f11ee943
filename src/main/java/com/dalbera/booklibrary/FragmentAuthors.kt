/*
 * Shows the library's authors from the activity-scoped BookViewModel in a staggered grid and lets
 * the user search, sort, rename, delete and merge them. Each LiveData emission rebuilds authors as
 * the unfiltered list and filteredAuthors as a sorted copy, and filteredAuthors is what the
 * adapter receives. Search rebuilds filteredAuthors from authors, and the sort dialog re-sorts it
 * in place. Merging runs in stages: the options sheet's "Merge" picks a target and turns on
 * multi-select, then the merge button confirms. The merge button, the Done item and the back
 * button each turn multi-select off again with the same steps.
 */
package com.dalbera.booklibrary

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.AlertDialog
import android.content.Context.INPUT_METHOD_SERVICE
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
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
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
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.dalbera.booklibrary.room.AuthorItem
import app.navargs.AuthorsFragmentDirections
import app.adapters.AuthorAdapter
import app.binding.AuthorsBinding
import listeners.AuthorClickListener
import app.booklibrary.dao.BookViewModel
import app.booksearch.ActivityHelper
import app.booksearch.AuthorComparator
import app.booksearch.ShelfItemAnimator
import app.dialog.AuthorOptionsSheet
import java.util.Locale

/**
 * This fragment displays the list of authors found within your library database in a
 * [androidx.recyclerview.widget.RecyclerView].
 *
 * The user can pick an author and merge the other selected authors into it.
 */

class FragmentAuthors : Fragment(), AuthorClickListener, AuthorOptionsSheet.AuthorItemClickListener {

    private var _binding: AuthorsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; the !! throws if a click handler or
     * dialog callback reads it outside that window.
     */
    private val binding get() = _binding!!

    private lateinit var bookViewModel: BookViewModel

    /**
     * Unfiltered authors from the last LiveData emission. It stays null until the first emission,
     * and search does nothing until then.
     */
    private var authors: ArrayList<AuthorItem>? = null
    private var adapter: AuthorAdapter? = null
    /**
     * 0 sorts by first name, 1 by last name and 2 by count; any other value leaves the order
     * unchanged. The values double as spinner positions in the filter dialog.
     */
    private var sortMode = 0
    /**
     * The list the adapter displays; search and sorting change it in place, while a new emission
     * replaces it with a fresh copy.
     */
    private var filteredAuthors = ArrayList<AuthorItem>()

    /**
     * Captured in onCreateOptionsMenu, so it may be null before the menu exists, hence the safe
     * calls wherever it is used.
     */
    private var optionsMenu: Menu? = null

    /**
     * Sorts filteredAuthors in place with an AuthorComparator set to the field for sortMode;
     * callers must notify the adapter afterwards themselves.
     */
    private fun sortAuthors() {
        if (sortMode == 0) {
            val authorComparator = AuthorComparator()
            authorComparator.setSortField(AuthorComparator.SortField.FirstName)
            filteredAuthors.sortWith(authorComparator)
        } else if (sortMode == 1) {
            val authorComparator = AuthorComparator()
            authorComparator.setSortField(AuthorComparator.SortField.LastName)
            filteredAuthors.sortWith(authorComparator)
        } else if (sortMode == 2) {
            val authorComparator = AuthorComparator()
            authorComparator.setSortField(AuthorComparator.SortField.Count)
            filteredAuthors.sortWith(authorComparator)
        }
    }

    override fun onOptionSelected(item: String, authorItem: AuthorItem) {
        // The item string picks the action; a string other than the three handled here does
        // nothing.
        when (item) {
            "Edit" -> {
                // The darker dialog theme is used only when the system is in dark mode and the
                // darker-mode setting is on; otherwise the regular theme applies.
                val builder = if (
                    MyApp.settings.isSystemInDarkMode(requireActivity()) &&
                    MyApp.settings.isDarkerMode
                ) {
                    AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                } else {
                    AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
                }

                val layoutInflater = requireActivity().layoutInflater
                val view = layoutInflater.inflate(R.layout.dialog_layout_edit_text, null)
                builder.setView(view)

                val editText = view.findViewById<EditText>(R.id.dialog_input)
                // Throws if the author has no name.
                val authorName = authorItem.name!!
                editText.setText(authorName)
                val len = editText.text.length
                // Places the cursor after the existing name so typing appends to it.
                editText.setSelection(len)

                // The rename is keyed by the old name, authorItem.name, and uses whatever text is
                // in the field when OK is pressed.
                builder.setTitle(R.string.edit_author)
                    .setMessage(R.string.message_edit_author)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        bookViewModel.renameAuthor(
                            editText.text.toString(),
                            authorItem.name
                        )

                        Snackbar.make(binding.contentLayout, R.string.snackbar_edited_author, Snackbar.LENGTH_SHORT)
                            .show()
                    }
                    .setNegativeButton(R.string.cancel, null)

                val dialog = builder.create()
                // Asks for the keyboard to be visible when the dialog window appears; the focus
                // listener below requests it again once the field is focused.
                dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

                dialog.show()

                // Fires on both gaining and losing focus; posting delays showSoftInput until the
                // view has been laid out in the shown dialog.
                editText.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
                    editText.post {
                        val inputMethodManager = requireActivity().getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                    }
                }

                // Must come after the listener is set, so this first focus change triggers the
                // keyboard request.
                editText.requestFocus()
            }

            "Merge" -> {
                // Marks this author as the merge target, then turns on selection for the whole
                // grid and redraws every row.
                adapter!!.setSelectedAuthor(authorItem)
                adapter!!.setMultiSelect(true)
                adapter!!.notifyDataSetChanged()

                // Done and the merge button stay visible until multi-select is left by Done, back
                // or a completed merge.
                optionsMenu?.findItem(R.id.action_done)?.isVisible = true
                binding.mergeButton.show()
            }

            "Delete" -> {
                // Deletion happens only after the user confirms with Yes; Cancel just closes the
                // dialog.
                val builder = if (
                    MyApp.settings.isSystemInDarkMode(requireActivity()) &&
                    MyApp.settings.isDarkerMode
                ) {
                    AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                } else {
                    AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
                }

                builder.setTitle(R.string.confirm)
                    .setMessage(R.string.do_you_really_want_to_delete_this_author)
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        // Delete author
                        bookViewModel.deleteAuthor(authorItem)

                        Snackbar.make(binding.contentLayout, getString(R.string.snackbar_removed_author), Snackbar.LENGTH_LONG)
                            .show()
                    }
                    .setNegativeButton(android.R.string.cancel, null).show()

            }
        }
    }

    /**
     * Passes the author to the options sheet as a Serializable under the key "author".
     */
    override fun onAuthorLongClick(author: AuthorItem) {
        val bundle = Bundle().apply {
            putSerializable("author", author)
        }
        val optionsSheet = AuthorOptionsSheet.newInstance(bundle)
        optionsSheet.show(childFragmentManager, optionsSheet.tag)
    }

    /**
     * The grid is rebuilt with a new layout manager because the column count from ActivityHelper
     * depends on the current configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Change number of grid columns on orientation change
        binding.authorsList.layoutManager = StaggeredGridLayoutManager(ActivityHelper.getColumnCount(requireContext()), StaggeredGridLayoutManager.VERTICAL).apply {
            // GAP_HANDLING_NONE stops the staggered grid from moving items later to fill gaps.
            gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Scoped to the activity, so this fragment shares the ViewModel instance with others in
        // the same activity.
        bookViewModel = ViewModelProvider(requireActivity()).get(BookViewModel::class.java)

        // Back is handled in three stages: close an open search first, then leave multi-select,
        // and only then let the press go on.
        val backPressCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val searchView: SearchView? = optionsMenu?.findItem(R.id.search_badge)?.actionView as SearchView?
                if (searchView != null && !searchView.isIconified) {
                    // Close search view
                    searchView.isIconified = true

                } else if (adapter != null && adapter!!.isMultiSelect()) {
                    optionsMenu?.findItem(R.id.action_done)?.isVisible = false
                    // Same exit steps as the Done item: hide Done and the merge button, turn off
                    // multi-select, drop the selection and redraw.
                    binding.mergeButton.hide()
                    adapter!!.setMultiSelect(false)
                    adapter!!.getSelectedItems().clear()
                    adapter!!.notifyDataSetChanged()

                    // Single press back to leave multi select mode
                    // Then press back again to leave page
                } else {
                    // Disabling first keeps the re-dispatched press from coming back to this
                    // callback and recursing.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    // On again for the next press, as the screen may stay (the app only went to
                    // the background).
                    isEnabled = true
                }
            }
        }

        // Registered with this fragment as lifecycle owner, so the callback is removed when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        optionsMenu = menu
        // Clearing first keeps items already in the menu from appearing twice next to this
        // fragment's items.
        menu.clear()
        inflater.inflate(R.menu.menu_authors, menu)
        super.onCreateOptionsMenu(menu, inflater)

        val searchView = menu.findItem(R.id.search_badge).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView; filtering happens as the
            // text changes.
            override fun onQueryTextSubmit(s: String): Boolean { return false }

            // Case-insensitive substring match on the author's name using the default locale; for
            // example "ann" matches "Joanne" because "joanne" contains "ann".
            override fun onQueryTextChange(s: String): Boolean {
                if (authors == null) return true

                if (s.isNotEmpty()) {
                    val query = s.lowercase(Locale.getDefault())

                    val searchFilteredAuthorsList = ArrayList<AuthorItem>()
                    // Match the query against each author's name
                    for (author in authors!!) {
                        val name = author.name.lowercase(Locale.getDefault())
                        if (name.contains(query.lowercase(Locale.getDefault()))) {
                            searchFilteredAuthorsList.add(author)
                        }
                    }

                    // The list is changed in place and the adapter notified; setItems is not
                    // called again.
                    filteredAuthors.clear()
                    filteredAuthors.addAll(searchFilteredAuthorsList)
                    adapter!!.notifyDataSetChanged()
                } else {
                    // An empty query restores every author from the last emission.
                    filteredAuthors.clear()
                    filteredAuthors.addAll(authors!!)
                    adapter!!.notifyDataSetChanged()
                }

                return true
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = AuthorsBinding.inflate(inflater, container, false)
        // Returns rootLayout from the binding as the fragment's view.
        return binding.rootLayout
    }

    override fun onDestroyView() {
        // Detaches the adapter while binding is still set, so the RecyclerView no longer holds it;
        // binding is cleared only after super.
        binding.authorsList.adapter = null
        super.onDestroyView()
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter) {
            val builder = if (
                MyApp.settings.isSystemInDarkMode(requireActivity()) &&
                MyApp.settings.isDarkerMode
            ) {
                AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
            } else {
                AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
            }

            // The spinner position is the sort mode, so the dialog opens on the current sortMode.
            val view = layoutInflater.inflate(R.layout.dialog_layout_filter_sortby, null)
            builder.setView(view)
            val sortBySpinner = view.findViewById<Spinner>(R.id.sp_sort_by)
            val saveButton = view.findViewById<Button>(R.id.btn_save_filter)
            val savedIconView = view.findViewById<ImageView>(R.id.iv_saved)

            // Create the adapter and set it to the dropdown
            val arr = resources.getStringArray(R.array.filter_author_sort_by)
            val spinnerAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, arr)

            // Specify the layout to use when the list of choices appears
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            // Apply the adapter to the spinner
            sortBySpinner.adapter = spinnerAdapter

            sortBySpinner.setSelection(sortMode)

            saveButton.setOnClickListener {
                // Save only stores the position in settings for later loads; it does not change
                // sortMode or re-sort.
                MyApp.settings.filterAuthorSortBy = sortBySpinner.selectedItemPosition

                // Toggle Iv Visibility Saved
                savedIconView.visibility = View.VISIBLE
                // Feedback animation: fade the icon in over 500 ms, wait 2000 ms, fade it out over
                // 500 ms, then remove it from layout.
                savedIconView.alpha = 0f

                savedIconView.animate()
                    .alpha(1f)
                    .setDuration(500)
                    .setListener(object: AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            Handler(Looper.getMainLooper()).postDelayed({
                                savedIconView.animate()
                                    .alpha(0f)
                                    .setDuration(500)
                                    .setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            super.onAnimationEnd(animation)
                                            savedIconView.visibility = View.GONE
                                        }
                                    })

                            }, 2000)
                        }
                    })
            }

            builder.setTitle(R.string.filter)
                .setPositiveButton(R.string.ok) { _, _ ->
                    Snackbar.make(binding.contentLayout, R.string.snackbar_filter_applied, Snackbar.LENGTH_LONG).show()

                    // OK applies the chosen position to this screen only, without storing it;
                    // storing needs the Save button.
                    sortMode = sortBySpinner.selectedItemPosition

                    sortAuthors()
                    adapter!!.notifyDataSetChanged()
                }
                .create().show()

            return true
        }
        if (item.itemId == R.id.action_done) {
            // Leaves merge mode without merging and then lets super handle the item, returning its
            // result.
            optionsMenu?.findItem(R.id.action_done)?.isVisible = false
            binding.mergeButton.hide()
            adapter!!.setMultiSelect(false)
            adapter!!.getSelectedItems().clear()
            adapter!!.notifyDataSetChanged()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Message and image stay hidden until the first emission shows whether any authors exist.
        binding.messageText.visibility = View.GONE
        binding.authorImage.visibility = View.GONE

        // Author list is shown in a RecyclerView
        binding.authorsList.setHasFixedSize(true)

        adapter = AuthorAdapter(this, requireContext())
        binding.authorsList.itemAnimator = ShelfItemAnimator()
        binding.authorsList.adapter = this.adapter

        val orientation = StaggeredGridLayoutManager.VERTICAL
        binding.authorsList.layoutManager = StaggeredGridLayoutManager(ActivityHelper.getColumnCount(requireContext()), orientation).apply {
            gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        }

        bookViewModel.getAuthors().observe(viewLifecycleOwner, { authors ->
            val updatedAuthors = arrayListOf<AuthorItem>()

            // Drops only authors that have both an empty name and a count of zero or less; an
            // author named "" with count 3 is kept.
            for (author in authors) {
                // Skip authors without a name that have no books
                if (!(author.name == "" && author.count <= 0)) updatedAuthors.add(author)
            }

            this.authors = updatedAuthors

            // A copy, so sorting never reorders authors; it also replaces any search-filtered list
            // with the full one.
            filteredAuthors = ArrayList(updatedAuthors)

            if (updatedAuthors.isNotEmpty()) {
                sortAuthors()

                if (isAdded) {
                    requireActivity().runOnUiThread {
                        binding.messageText.visibility = View.GONE
                        binding.authorImage.visibility = View.GONE
                    }
                }
            } else {
                if (isAdded) {
                    requireActivity().runOnUiThread {
                        binding.messageText.text = getString(R.string.no_books_in_library_authors)
                        binding.messageText.visibility = View.VISIBLE
                        binding.authorImage.visibility = View.VISIBLE
                    }
                }
            }
            // Called in both branches, so an empty result also clears the grid.
            adapter!!.setItems(filteredAuthors)
        })

        binding.mergeButton.setOnClickListener {
            val builder = if (
                MyApp.settings.isSystemInDarkMode(requireContext()) &&
                MyApp.settings.isDarkerMode
            ) {
                AlertDialog.Builder(context, R.style.DialogDarkerTheme)
            } else {
                AlertDialog.Builder(context, R.style.DialogRegular)
            }

            // Read when the merge button is pressed and used both in the confirmation text and as
            // the name the others are merged into.
            val originalAuthorString = adapter!!.getSelectedAuthor()?.name

            builder.setTitle(R.string.confirm)
                .setMessage(getString(R.string.do_you_really_want_to_merge_these_authors, originalAuthorString))
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton(android.R.string.yes) { _, _ ->
                    val authorItems = adapter!!.getSelectedItems()
                    // Without a target nothing happens on Yes and multi-select stays on.
                    val selectedItem = adapter!!.getSelectedAuthor()
                    if (selectedItem != null) {
                        if (authorItems.size > 0) {
                            // Removes the target from the selection so it is not merged into
                            // itself; an empty selection skips the merge but still leaves
                            // multi-select.
                            authorItems.remove(selectedItem)

                            bookViewModel.mergeAuthors(authorItems, originalAuthorString)

                            Snackbar.make(binding.contentLayout, R.string.snackbar_merged_authors, Snackbar.LENGTH_SHORT).show()
                        }

                        optionsMenu?.findItem(R.id.action_done)?.isVisible = false
                        binding.mergeButton.hide()
                        adapter!!.setMultiSelect(false)
                        adapter!!.getSelectedItems().clear()
                        adapter!!.notifyDataSetChanged()
                    }

                }
                .setNegativeButton(android.R.string.cancel, null).show()
        }

        // Loads the stored sort choice; LiveData delivers to viewLifecycleOwner only once it is
        // started, so this is set before the first sort.
        sortMode = MyApp.settings.filterAuthorSortBy
    }

    /**
     * Navigates to the books of the given author when the user clicks on an author in the
     * local library
     * @param author The author clicked on
     */
    override fun onAuthorClick(author: AuthorItem) {
        val action = AuthorsFragmentDirections.actionAuthorsFragmentToBooksByAuthorFragment(author, null)

        // requireView throws if the fragment has no view when the click arrives.
        Navigation.findNavController(requireView()).navigate(action)
    }
}
