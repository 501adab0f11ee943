/*
 * Shows the library's genres in a staggered grid and lets the user search, sort, rename, delete
 * and merge them. Genre data comes from the activity-scoped BookViewModel through onGenresLoaded,
 * which keeps the full list in genres and a sorted working copy in filteredGenres that is handed
 * to GenreAdapter. Search and sort then rewrite filteredGenres in place and notify the adapter.
 * Long-pressing a genre opens GenreOptionsSheet, and the user's choice returns through
 * onOptionSelected. Merging turns on a selection mode in the adapter, which the Done menu item,
 * the back button and a finished merge each turn off with the same reset steps.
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
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.material.snackbar.Snackbar
import com.dalbera.booklibrary.room.GenreItem

import app.adapters.GenreAdapter
import app.binding.FragmentGenresBinding
import app.booklibrary.dao.BookViewModel
import app.booksearch.ActivityHelper
import utils.GenreComparator
import app.booksearch.ShelfItemAnimator
import callbacks.GenreCallback
import app.dialog.GenreOptionsSheet
import navargs.GenreFragmentDirections

import java.util.Collections
import java.util.Locale

/**
 * Acts both as the adapter's click callback and as the listener for the bottom sheet's options, so
 * every user action on a genre is routed back into this fragment.
 */
class FragmentGenres : Fragment(), GenreCallback, GenreOptionsSheet.GenreItemClickListener {

    private lateinit var genreAdapter: GenreAdapter
    private lateinit var bookViewModel: BookViewModel
    /**
     * Index of the active sort: 0 sorts by name, 1 by count, and any other value leaves the
     * current order unchanged. It is loaded from settings in onViewCreated and changed for the
     * session by the filter dialog's OK button.
     */
    private var sortOption = 0 // default
    /**
     * The full, unfiltered list from the last LiveData update. It stays null until the first
     * update, and the search listener does nothing while it is null.
     */
    private var genres: ArrayList<GenreItem>? = null
    /**
     * The list being displayed. It is replaced only in onGenresLoaded. Search and sort clear,
     * refill or reorder this same object, so the list last passed to genreAdapter.items is the one
     * that changes.
     */
    private var filteredGenres: ArrayList<GenreItem> = arrayListOf()
    private var _binding: FragmentGenresBinding? = null
    /**
     * Cached in onCreateOptionsMenu so the back handler, merge code and Done handling can reach
     * the search and Done items. It is null until the menu is first built, hence the safe calls.
     */
    private var menu: Menu? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onGenreClicked(genre: GenreItem?) {
        // Passes null as the first navigation argument and the clicked genre as the second. The
        // genre must be non-null here, or the !! throws.
        val action = GenreFragmentDirections.actionGenresFragmentToBooksFragment(
            null,
            genre!!,
        )
        requireView().findNavController().navigate(action)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebuilds the layout manager because the column count depends on the new configuration.
        // The grid would otherwise keep its old span count after rotation.
        val columns = ActivityHelper.getColumnCount(requireContext())
        val staggeredGridLayout = StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL)
        staggeredGridLayout.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        binding.rvGenres.layoutManager = staggeredGridLayout
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        bookViewModel = ViewModelProvider(requireActivity()).get(BookViewModel::class.java)

        // Handles back in priority order. An open search field is collapsed first. Otherwise an
        // active merge selection is cancelled. Only when neither applies does the press reach the
        // rest of the dispatcher.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val searchView = menu?.findItem(R.id.search_badge)?.actionView as SearchView?
                if (searchView != null && !searchView.isIconified) {
                    searchView.isIconified = true
                } else if (this@FragmentGenres::genreAdapter.isInitialized && genreAdapter.selectionMode) {
                    menu?.findItem(R.id.action_done)?.isVisible = false
                    binding.fbtnMerge.hide()
                    genreAdapter.selectionMode = false
                    genreAdapter.selectedGenres.clear()
                    genreAdapter.notifyDataSetChanged()
                } else {
                    // The callback disables itself before re-dispatching, so the dispatcher skips
                    // it and another handler or the activity receives the press instead of looping
                    // back here.
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    // On again for the next press, as the screen may stay (the app only went to
                    // the background).
                    isEnabled = true
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        this.menu = menu
        // Clearing first keeps items from an earlier inflation out of the menu when it is rebuilt.
        menu.clear()
        menuInflater.inflate(R.menu.menu_genres, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
        val searchView = menu.findItem(R.id.search_badge).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on every keystroke below.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (genres != null) {
                    // Matching is a case-insensitive substring test using the default locale. For
                    // example, the query "sci" keeps both "Science" and "Sci-Fi". The result is
                    // then re-sorted so search never loses the chosen order.
                    if (newText.isNotEmpty()) {
                        val lowerCaseQuery = newText.lowercase(Locale.getDefault())
                        filteredGenres.clear()
                        val filteredList = ArrayList<GenreItem>()
                        for (genre in genres!!) {
                            val genreName = genre.name.lowercase(Locale.getDefault())
                            if (genreName.contains(lowerCaseQuery.lowercase(Locale.getDefault()))) {
                                filteredList.add(genre)
                            }
                        }
                        filteredGenres.addAll(filteredList)
                        sortGenres()
                        genreAdapter.notifyDataSetChanged()
                    }
                    else {
                        filteredGenres.clear()
                        filteredGenres.addAll(genres!!)
                        sortGenres()
                        genreAdapter.notifyDataSetChanged()
                    }
                }
                return true
            }
        })
        val searchText = searchView.findViewById<EditText>(R.id.search_src_text)
        // Lets the keyboard's search action close the search field; the shared helper is used for
        // the actual check.
        searchText.setOnEditorActionListener { v, actionId, _ ->
            return@setOnEditorActionListener closeSearchOnDone(searchView, v, actionId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        _binding = FragmentGenresBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // Detaching the adapter before the view is destroyed stops the RecyclerView from holding
        // on to it. _binding is nulled last because binding is still used just above.
        binding.rvGenres.adapter = null
        super.onDestroyView()
        _binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_filter) {

            // A darker dialog theme is used only when the system is in dark mode and the
            // darker-mode setting is also on; every other case gets the regular theme. The Delete,
            // Edit and merge dialogs repeat this same choice.
            val alertDialogBuilder = if (MyApp.requireSettings()
                    .isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode
            )
                AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
            else
                AlertDialog.Builder(requireActivity(), R.style.DialogRegular)



            val inflater = layoutInflater
            val dialogView: View = inflater.inflate(R.layout.dialog_layout_filter_sortby, null)
            alertDialogBuilder.setView(dialogView)

            val spinner: Spinner = dialogView.findViewById(R.id.sp_sort_by)
            val saveButton: Button = dialogView.findViewById(R.id.btn_save_filter)
            val saved: ImageView = dialogView.findViewById(R.id.iv_saved)

            val adapter = ArrayAdapter(
                requireContext(), android.R.layout.simple_spinner_item,
                resources.getStringArray(R.array.filter_genre_sort_by)
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter
            // The spinner opens on the current session sort, which may differ from the saved
            // default if OK was used without saving.
            spinner.setSelection(sortOption)
            saveButton.setOnClickListener(View.OnClickListener {
                // Save only persists the choice as the default that onViewCreated reads next time.
                // It does not re-sort the list now; the OK button does that.
                MyApp.requireSettings().filterGenresSortBy = spinner.selectedItemPosition
                saved.visibility = View.VISIBLE
                saved.alpha = 0f

                // Feedback timing for the saved icon: it fades in over 500 ms, stays for 2000 ms,
                // fades out over 500 ms and is then set to GONE, about 3 seconds in total.
                saved.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                Handler(Looper.getMainLooper()).postDelayed({
                                    saved.animate()
                                            .alpha(0f)
                                            .setDuration(500)
                                            .setListener(object : AnimatorListenerAdapter() {
                                                override fun onAnimationEnd(animation: Animator) {
                                                    super.onAnimationEnd(animation)
                                                    saved.visibility = View.GONE
                                                }
                                            })
                                }, 2000)
                            }
                        })
            })
            alertDialogBuilder
                .setTitle(R.string.filter)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, id ->
                    Snackbar.make(binding.coordinatorLayout, R.string.snackbar_filter_applied, Snackbar.LENGTH_LONG).show()
                    // OK applies the spinner position to this session only and re-sorts the
                    // displayed list in place.
                    sortOption = spinner.selectedItemPosition
                    sortGenres()
                    genreAdapter.notifyDataSetChanged()
                })

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
            return true
        }
        // Done ends merge mode without merging, using the same reset steps as the back handler. It
        // falls through to super instead of returning true.
        if (item.itemId == R.id.action_done) {
            menu?.findItem(R.id.action_done)?.isVisible = false
            binding.fbtnMerge.hide()
            genreAdapter.selectionMode = false
            genreAdapter.selectedGenres.clear()
            genreAdapter.notifyDataSetChanged()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The empty-state views start hidden and are shown only once onGenresLoaded gets an empty
        // list.
        binding.tvMessage.visibility = View.GONE
        binding.imageView7.visibility = View.GONE
        binding.imageView8.visibility = View.GONE
        binding.imageView9.visibility = View.GONE
        binding.rvGenres.setHasFixedSize(true)
        // The adapter must exist before the observer is registered, because onGenresLoaded writes
        // to genreAdapter.items on every update.
        genreAdapter = GenreAdapter(this, requireContext())
        binding.rvGenres.itemAnimator = ShelfItemAnimator()
        binding.rvGenres.adapter = genreAdapter
        val columns = ActivityHelper.getColumnCount(requireContext())
        val staggeredGridLayout = StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL)
        staggeredGridLayout.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        binding.rvGenres.layoutManager = staggeredGridLayout
        // The observer is tied to viewLifecycleOwner, so updates stop when the view is destroyed
        // and do not touch a null binding.
        bookViewModel.getGenreList().observe(viewLifecycleOwner, { genres: List<GenreItem> -> onGenresLoaded(genres) })
        binding.fbtnMerge.setOnClickListener { view -> showMergeDialog(view) }
        // Sort order is read after the observer is registered. If the data is delivered during
        // observe, that first sort uses the value set before this line, and the next update or
        // filter corrects it.
        sortOption = MyApp.requireSettings().filterGenresSortBy
    }

    override fun onGenreLongClicked(genre: GenreItem?) {
        val bundle = Bundle()
        // The sheet receives the genre through its arguments under the key "genre". Its choice
        // comes back through onOptionSelected.
        bundle.putSerializable("genre", genre)
        val genreOptionsBottomSheet = GenreOptionsSheet.newInstance(bundle)
        genreOptionsBottomSheet.show(childFragmentManager, genreOptionsBottomSheet.tag)
    }

    override fun onOptionSelected(menuItem: String, genre: GenreItem) {
        // Matches the literal option strings sent by the sheet; any other string does nothing.
        when (menuItem) {
            "Merge" -> {
                // The long-pressed genre becomes the merge target. The user then picks the genres
                // to fold into it while selection mode is on.
                genreAdapter.selectedGenre = genre
                genreAdapter.selectionMode = true
                genreAdapter.notifyDataSetChanged()
                menu?.findItem(R.id.action_done)?.isVisible = true
                binding.fbtnMerge.show()
            }

            "Delete" -> {
                val alertDialogBuilder = if (MyApp.requireSettings()
                        .isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode
                )
                    AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                else
                    AlertDialog.Builder(requireActivity(), R.style.DialogRegular)

                alertDialogBuilder
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.do_you_really_want_to_delete_this_genre)
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        deleteGenre(
                            genre
                        )
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }

            "Edit" -> {
                val alertDialogBuilder = if (MyApp.requireSettings()
                        .isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode
                )
                    AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                else
                    AlertDialog.Builder(requireActivity(), R.style.DialogRegular)

                val inflater = requireActivity().layoutInflater
                val editTextView: View = inflater.inflate(R.layout.dialog_layout_edit_text, null)
                alertDialogBuilder.setView(editTextView)
                val editText = editTextView.findViewById<EditText>(R.id.dialog_input)
                editText.setText(genre.name)
                // Places the cursor after the existing name so typing appends to it rather than
                // inserting at the start.
                editText.setSelection(editText.text.length)
                val alertDialog = alertDialogBuilder.setTitle(R.string.edit_genre)
                    .setMessage(R.string.message_edit_genre)
                    .setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int -> editGenre(editText, genre) }
                    .setNegativeButton(R.string.cancel, null)
                    .create()

                // Asks for the keyboard to be visible when the dialog window opens.
                alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                alertDialog.show()
                // The keyboard request is posted to the field's message queue so it runs after
                // focus has settled, with the field attached to the dialog.
                editText.onFocusChangeListener = View.OnFocusChangeListener { _: View?, _: Boolean -> editText.post { showSoftKeyboard(editText) } }
                editText.requestFocus()
            }
        }
    }

    private fun onGenresLoaded(genres: List<GenreItem>) {
        // Keeps the full list for searching and takes a separate copy for display, so sorting and
        // filtering never reorder genres.
        this.genres = genres as ArrayList<GenreItem>
        filteredGenres = ArrayList(genres)
        if (!this.genres!!.isEmpty()) {
            sortGenres()
            // requireActivity throws when the fragment is detached, so the isAdded check keeps
            // late LiveData deliveries from crashing.
            if (isAdded) requireActivity().runOnUiThread { hideEmptyState() }
        } else {
            if (isAdded) requireActivity().runOnUiThread { showEmptyState() }
        }
        // Hands the new list to the adapter on every update, including an empty one, so stale
        // genres are cleared.
        genreAdapter.items = filteredGenres
    }

    private fun sortGenres() {
        // Sorts filteredGenres in place with GenreComparator. Only positions 0 and 1 of the sort
        // spinner have a comparator field; any other index leaves the order as it is.
        when (sortOption) {
            0 -> {
                val genreComparator = GenreComparator()
                genreComparator.setSortField(GenreComparator.SortField.Name)
                Collections.sort(filteredGenres, genreComparator)
            }
            1 -> {
                val genreComparator = GenreComparator()
                genreComparator.setSortField(GenreComparator.SortField.Count)
                Collections.sort(filteredGenres, genreComparator)
            }
            else -> {}
        }
    }

    private fun showMergeDialog(view: View) {
        val alertDialogBuilder = if (MyApp.requireSettings()
                .isSystemInDarkMode(requireContext()) && MyApp.requireSettings().isDarkerMode
        )
            AlertDialog.Builder(context, R.style.DialogDarkerTheme)
        else
            AlertDialog.Builder(context, R.style.DialogRegular)

        // The target's name is read when the dialog opens and used both in the confirmation text
        // and in the merge call.
        val genreToMergeInto = genreAdapter.selectedGenre
        val genreToMergeIntoName = genreToMergeInto?.name
        alertDialogBuilder
            .setTitle(R.string.confirm)
            .setMessage(getString(R.string.do_you_really_want_to_merge_these_genres, genreToMergeIntoName))
            .setPositiveButton(android.R.string.yes) { _, _ ->
                mergeGenres(genreToMergeIntoName)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun mergeGenres(genreToMergeIntoName: String?) {
        // A live reference to the adapter's selected set, so removing the target here changes the
        // adapter's own set.
        val genresToBeMerged = genreAdapter.selectedGenres
        if (genreAdapter.selectedGenre != null) {
            if (genresToBeMerged.size > 0) {
                // The target is removed from the sources so a genre is never merged into itself.
                // If the target was the only selection, an empty set is still passed on.
                genresToBeMerged.remove(genreAdapter.selectedGenre!!)
                bookViewModel.mergeGenreInto(genresToBeMerged, genreToMergeIntoName)
                Snackbar.make(binding.coordinatorLayout, R.string.snackbar_merged_genres, Snackbar.LENGTH_SHORT)
                        .show()
            }
            // Selection mode is reset whenever a target exists, even when nothing was selected to
            // merge.
            menu?.findItem(R.id.action_done)?.isVisible = false
            binding.fbtnMerge.hide()
            genreAdapter.selectionMode = false
            genreAdapter.selectedGenres.clear()
            genreAdapter.notifyDataSetChanged()
        }
    }

    private fun showEmptyState() {
        // The empty state shows a message and three images; hideEmptyState reverses exactly these
        // views.
        binding.tvMessage.text = getString(R.string.no_books_in_library_genres)
        binding.tvMessage.visibility = View.VISIBLE
        binding.imageView7.visibility = View.VISIBLE
        binding.imageView8.visibility = View.VISIBLE
        binding.imageView9.visibility = View.VISIBLE
    }

    private fun hideEmptyState() {
        binding.tvMessage.visibility = View.GONE
        binding.imageView7.visibility = View.GONE
        binding.imageView8.visibility = View.GONE
        binding.imageView9.visibility = View.GONE
    }

    private fun closeSearchOnDone(searchView: SearchView, v: TextView?, actionId: Int): Boolean {
        // Only the keyboard's search action collapses the search. Returning false in every case
        // leaves the default editor-action handling in place.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchView.clearFocus()
            searchView.isIconified = true
        }
        return false
    }

    private fun deleteGenre(genre: GenreItem) {
        // Genres are addressed by name in the view model. The screen itself updates when the
        // observed genre list changes.
        bookViewModel.removeGenre(genre.name)
        Snackbar.make(binding.coordinatorLayout, getString(R.string.snackbar_removed_genre), Snackbar.LENGTH_LONG)
            .show()
    }

    private fun editGenre(editText: EditText, genre: GenreItem) {
        // The new name is passed first and the old name second, and the text is sent exactly as
        // typed.
        bookViewModel.renameGenre(editText.text.toString(), genre.name)
        Snackbar.make(binding.coordinatorLayout, R.string.snackbar_edited_genre, Snackbar.LENGTH_SHORT).show()
    }

    private fun showSoftKeyboard(editText: EditText) {
        val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may decline.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
