/*
 * Lets the user pick a book filter with chips for sort order, read state, lend state, rating,
 * shelf, genre and language, and shows live how many books pass it. onViewCreated presets the
 * fixed chip groups from the filter passed as a navigation argument, and onActivityCreated
 * rebuilds the shelf, language and genre chips whenever the shared view model's lists change.
 * Every chip change calls updateFilterBookCount, which rebuilds the filter from the chips through
 * buildFilter and counts the matches among all books. The save button writes that filter to the
 * settings, and the done button navigates to the book list with it.
 */
package com.dalbera.booklibrary

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.findNavController
import app.binding.FragmentFilterBinding
import app.booklibrary.dao.BookViewModel
import app.booklibrary.dao.LabelItem
import app.booksearch.ActivityHelper
import app.navargs.FilterFragmentDirections
import app.navargs.FragmentFilterArgs
import com.google.android.material.chip.Chip
import com.dalbera.booklibrary.filter.Filter
import com.dalbera.booklibrary.filter.SortOrder
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Picasso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.min

class FragmentFilter : Fragment() {
    private var _binding: FragmentFilterBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    /**
     * Each handle lets a new emission cancel the previous rebuild of its chip group before
     * starting another.
     */
    private var langJob: Job? = null
    private var genreJob: Job? = null
    private var shelvesJob: Job? = null

    /**
     * Set by the allBooks observer; while still null, the count label is hidden.
     */
    private var books: ArrayList<Book>? = null
    /**
     * Books that passed the last count, rebuilt from a copy of books on every call.
     */
    private var filteredBooks: ArrayList<Book>? = null
    private lateinit var shelves: ArrayList<LabelItem>
    private lateinit var bookViewModel: BookViewModel
    /**
     * Starts as a default item, is replaced by the navigation argument when one is given, and by
     * buildFilter on save or done. The dynamic chip groups read it to decide which new chips start
     * checked.
     */
    private var filter = Filter.FilterItem()

    //helper maps
    private val chipToShelf: HashMap<Chip, LabelItem> = HashMap()

    /**
     * Reads only the current chip states, so the result reflects what is on screen. Fixed groups
     * are encoded by the child index of each checked chip, and dynamic groups by chip text or
     * shelf id.
     */
    private fun buildFilter(): Filter.FilterItem {
        val bFilter = Filter.FilterItem()

        // The index of the checked chip within the sort group becomes the SortOrder code;
        // onViewCreated does the reverse with getChildAt(filter.sortBy.code).
        bFilter.sortBy = SortOrder.fromCode(binding.chipGroupSortBy.indexOfChild(binding.chipGroupSortBy.findViewById(binding.chipGroupSortBy.checkedChipId)))

        // Read states are stored as negative codes: child index i becomes -(i + 1), so index 0
        // gives -1 and index 2 gives -3. onViewCreated maps them back with state * -1 - 1.
        bFilter.readState = (binding.chipGroupReadState.checkedChipIds.map {
            binding.chipGroupReadState.findViewById<Chip>(it)
        }.mapTo(HashSet()) {
            binding.chipGroupReadState.indexOfChild(it)
        }.map {
            (it + 1)*-1
        }).toSet()

        // Lend state and rating keep the plain child index, which updateFilterBookCount compares
        // against lentStatus codes and the integer rating.
        bFilter.lendState = binding.chipGroupLendState.checkedChipIds.map {
            binding.chipGroupLendState.findViewById<Chip>(it)
        }.mapTo(HashSet()) {
            binding.chipGroupLendState.indexOfChild(it)
        }

        bFilter.rating = binding.chipGroupRating.checkedChipIds.map {
            binding.chipGroupRating.findViewById<Chip>(it)
        }.mapTo(HashSet()) {
            binding.chipGroupRating.indexOfChild(it)
        }

        // The chip labelled with the no-genre string is stored as an empty string so it matches
        // books whose genre is empty.
        bFilter.genres = binding.chipGroupGenres.checkedChipIds.map {
            binding.chipGroupGenres.findViewById<Chip>(it).text.toString()
        }.toMutableList().let {
            if (it.indexOf(resources.getString(R.string.no_genre)) != -1) {
                it[it.indexOf(resources.getString(R.string.no_genre))] = ""
            }
            it
        }.toSet()


        // Shelves are matched by LabelItem.id against Book.shelfId, and the main shelf uses -1.
        // Every chip in this group must be registered in chipToShelf, or the !! throws.
        bFilter.shelves = binding.chipGroupShelves.checkedChipIds.map {
            chipToShelf[binding.chipGroupShelves.findViewById<Chip>(
                it
            )]!!
        }.map { it.id }.toSet()

        // Languages are stored by display name, not code, which is why updateFilterBookCount turns
        // each book's code into the same display text before comparing. The no-language chip
        // becomes an empty string.
        bFilter.languages = binding.chipGroupLanguages.checkedChipIds.map {
            binding.chipGroupLanguages.findViewById<Chip>(it).text.toString()
        }.toMutableList().let {
            if (it.indexOf(resources.getString(R.string.no_language)) != -1) {
                it[it.indexOf(resources.getString(R.string.no_language))] = ""
            }
            it
        }.toSet()

        return bFilter
    }

    /**
     * Runs in the view lifecycle scope on the main dispatcher, so it may touch views even when
     * called from a background coroutine. For example, with 40 books of which 12 pass, the label
     * shows "12/40".
     */
    private fun updateFilterBookCount() {
        viewLifecycleOwner.lifecycleScope.launch {
            if (books == null) {
                binding.tvBookCount.visibility = View.GONE
            } else {
                val filter = buildFilter()
                filteredBooks = ArrayList(books!!)
                filteredBooks!!.removeAll {

                    // Formats the book's language code exactly as the language chips do, with the
                    // first letter of the display name uppercased, so the text can be compared
                    // with filter.languages. An empty display name stays empty, which lines up
                    // with the empty string buildFilter stores for the no-language chip.
                    val bookLanguage =
                        Locale(it.language).getDisplayLanguage(Locale.getDefault())
                            .let { s ->
                                if (s.isNotEmpty()) {
                                    s.substring(0, 1)
                                        .uppercase(Locale.getDefault()) + if (it.language.length > 1) s.substring(
                                        1
                                    ) else ""
                                } else {
                                    s
                                }
                            }

                    // A book is removed unless it passes every category. An empty set means no
                    // restriction for that category. For lend state, an unchecked chip 0 drops
                    // books with lentStatus 0, an unchecked chip 1 drops lentStatus 1, and an
                    // unchecked chip 2 drops books with a non-empty borrowedFrom, which a checked
                    // chip 2 keeps.
                    !((filter.readState.isEmpty() || filter.readState.contains(it.generalReadState))
                            && (filter.lendState.contains(2) && it.borrowedFrom.isNotEmpty() || (filter.lendState.isEmpty() || filter.lendState.contains(0) || it.lentStatus != 0) && (filter.lendState.isEmpty() || filter.lendState.contains(
                        1
                    ) || 1 != it.lentStatus)) && !(filter.lendState.isNotEmpty() && !filter.lendState.contains(
                        2
                    ) && it.borrowedFrom.isNotEmpty()) && (filter.rating.isEmpty() || filter.rating.contains(
                        it.rating.toInt()
                    )) && (filter.shelves.isEmpty() || filter.shelves.contains(it.shelfId)) && (filter.genres.isEmpty() || filter.genres.contains(
                        it.genre
                    )) && (filter.languages.isEmpty() || filter.languages.contains(bookLanguage)))
                }
                // Shown only after a count has been made, since it stays hidden while books is
                // null.
                binding.tvBookCount.visibility = View.VISIBLE
                binding.tvBookCount.text = filteredBooks!!.size.toString() + "/" + books!!.size
            }
        }
    }

    /**
     * Relies on bookViewModel, which onViewCreated assigns earlier in the fragment lifecycle. All
     * three observers rebuild their chip groups and then recount.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Rebuilds the shelf list and the shelf chips on each emission of the shelves with their
        // books.
        bookViewModel.shelvesWithBooks.observe(viewLifecycleOwner) { shelfWithBooks ->
            shelves = ArrayList()
            var foundMainShelf = false
            for (items in shelfWithBooks) {
                // The shelf with id -1 is the main shelf. An empty name is replaced with the
                // localized main-shelf name.
                if (items.shelf.id == -1) {
                    if (items.shelf.name.isEmpty()) items.shelf.name = resources.getString(
                        R.string.main_shelf
                    )
                    foundMainShelf = true
                }
                shelves.add(items.shelf)
            }
            // When no shelf has id -1, a main shelf is added through the view model; the chips
            // below are still built from the current emission only.
            if (!foundMainShelf) {
                //if there is no main shelf, we need to add it
                val mainShelf = LabelItem(-1, "")
                mainShelf.name = resources.getString(R.string.main_shelf)
                bookViewModel.addAsync(mainShelf)
            }

            shelvesJob?.cancel()
            // Starts on the default dispatcher but does all chip work inside
            // withContext(Dispatchers.Main), because views must be created and changed on the main
            // thread.
            shelvesJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                withContext(Dispatchers.Main) {
                    binding.chipGroupShelves.removeAllViews()

                    for (items in shelfWithBooks) {
                        if (items.shelf.id == -1) {
                            items.shelf.name = getString(R.string.main_shelf)
                        }
                        val chip = Chip(requireContext())
                        chip.text = items.shelf.name
                        // A shelf chip starts checked when its id is in the current filter, so
                        // chip states are kept across emissions.
                        val bChecked: Boolean = filter.shelves.contains(items.shelf.id)
                        chip.isCheckable = true
                        chip.isChecked = bChecked
                        chip.isChipIconVisible = false
                        chip.isCloseIconVisible = false
                        // The listener is attached after isChecked is set, so presetting the chip
                        // does not start a count for each chip.
                        chip.setOnCheckedChangeListener { _, _ ->
                            updateFilterBookCount()
                        }
                        if (chip.parent != null) {
                            (chip.parent as ViewGroup).removeView(chip)
                        }
                        // buildFilter looks up checked shelf chips here to get their ids, so every
                        // chip added to the group must be registered.
                        chipToShelf[chip] = items.shelf
                        binding.chipGroupShelves.addView(chip)
                        // Jumps the chip's drawables to their final state instead of animating the
                        // preset check.
                        binding.chipGroupShelves.jumpDrawablesToCurrentState()
                    }
                }
                // One recount after the whole group is rebuilt, posted back to the main thread by
                // updateFilterBookCount.
                updateFilterBookCount()
            }
        }

        // An empty list only hides the heading and returns early, so existing chips and the count
        // stay as they are.
        bookViewModel.languages.observe(
            viewLifecycleOwner
        ) { languages: List<String> ->
            if (languages.isEmpty()) {
                binding.tvLanguage.visibility = View.GONE
                return@observe
            } else {
                binding.tvLanguage.visibility = View.VISIBLE
            }
            languages as ArrayList<String>

            langJob?.cancel()
            langJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                withContext(Dispatchers.Main) {
                    binding.chipGroupLanguages.removeAllViews()

                    for (item in languages) {
                        // Same display formatting as in updateFilterBookCount, so chip text and
                        // book language compare equal.
                        val text =
                            Locale(item).getDisplayLanguage(Locale.getDefault())
                                .let { s ->
                                    if (s.isNotEmpty()) {
                                        s.substring(0, 1)
                                            .uppercase(Locale.getDefault()) + if (item.length > 1) s.substring(
                                            1
                                        ) else ""
                                    } else {
                                        s
                                    }
                                }


                        // Codes that yield the same display text already present in the group get
                        // no second chip.
                        if (binding.chipGroupLanguages.children.map { (it as Chip).text }
                                .contains(text)) {
                            continue
                        }

                        val chip = Chip(requireContext())
                        // An empty code gets the no-language label, which buildFilter turns back
                        // into an empty string.
                        if (item.isEmpty()) {
                            chip.text = resources.getString(R.string.no_language)
                        } else {
                            chip.text = text
                        }
                        // Compared by display text because filter.languages holds display names,
                        // not codes.
                        val bChecked = filter.languages.contains(text)

                        chip.isCheckable = true
                        chip.isChecked = bChecked
                        chip.isChipIconVisible = false
                        chip.isCloseIconVisible = false
                        chip.setOnCheckedChangeListener { _, _ ->
                            updateFilterBookCount()
                        }
                        if (chip.parent != null) {
                            (chip.parent as ViewGroup).removeView(chip)
                        }

                        binding.chipGroupLanguages.addView(chip)
                        binding.chipGroupLanguages.jumpDrawablesToCurrentState()
                    }
                }
                updateFilterBookCount()
            }
        }

        // Rebuilds the genre chips in two passes; as with languages, an empty list only hides the
        // heading.
        bookViewModel.genres.observe(
            viewLifecycleOwner
        ) { genres: List<String> ->
            if (genres.isEmpty()) {
                binding.tvGenre.visibility = View.GONE
                return@observe
            } else {
                binding.tvGenre.visibility = View.VISIBLE
            }
            genres as ArrayList<String>

            genreJob?.cancel()
            genreJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
                withContext(Dispatchers.Main) {
                    binding.chipGroupGenres.removeAllViews()

                    // the first genres are added right away, the rest in the background
                    for (item in genres.subList(0, min(genres.size, 10))) {
                        val chip = Chip(requireContext())
                        if (item.isEmpty()) {
                            chip.text = resources.getString(R.string.no_genre)
                        } else {
                            chip.text = item
                        }
                        // An empty genre is looked up as the empty string that buildFilter stores
                        // for the no-genre chip.
                        val bChecked = filter.genres.contains(item)

                        chip.isCheckable = true
                        chip.isChecked = bChecked
                        chip.isChipIconVisible = false
                        chip.isCloseIconVisible = false
                        chip.setOnCheckedChangeListener { _, _ ->
                            updateFilterBookCount()
                        }
                        if (chip.parent != null) {
                            (chip.parent as ViewGroup).removeView(chip)
                        }

                        binding.chipGroupGenres.addView(chip)
                    }
                    if (genres.size > 10) {
                        // Started as a child of the withContext scope, so withContext does not
                        // return until these chips are added; the recount below therefore sees the
                        // whole list.
                        launch(Dispatchers.Default) {
                            for (item in genres.subList(10, genres.size)) {
                                val chip = Chip(requireContext())
                                if (item.isEmpty()) {
                                    chip.text = resources.getString(R.string.no_genre)
                                } else {
                                    chip.text = item
                                }
                                val bChecked = filter.genres.contains(item)

                                chip.isCheckable = true
                                // Checking the chip, attaching its listener and adding it to the
                                // group are switched to the main thread for each chip.
                                withContext(Dispatchers.Main) {
                                    chip.isChecked = bChecked
                                }

                                chip.isChipIconVisible = false
                                chip.isCloseIconVisible = false
                                withContext(Dispatchers.Main) {
                                    chip.setOnCheckedChangeListener { _, _ ->
                                        updateFilterBookCount()
                                    }
                                    if (chip.parent != null) {
                                        (chip.parent as ViewGroup).removeView(chip)
                                    }

                                    binding.chipGroupGenres.addView(chip)
                                }
                            }
                        }
                    }
                }
                // Runs only after both genre passes have finished.
                updateFilterBookCount()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding lives until onDestroyView clears it, matching the lifetime noted on the
        // binding property.
        _binding = FragmentFilterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cancels Picasso requests tagged with the FragmentBookInfo class name before the view
        // goes away.
        Picasso.with(requireContext()).cancelTag(FragmentBookInfo::class.java.simpleName)

        _binding = null
    }

    /**
     * The view model is taken from the activity, so it is shared with the other screens of that
     * activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActivityHelper.applyTheme(requireActivity())

        bookViewModel = ViewModelProvider(
            requireActivity()
        )
            .get(BookViewModel::class.java)
        if (arguments != null) {
            val args = FragmentFilterArgs.fromBundle(requireArguments())
            filter = args.filter
        }

        // Fixed chip groups are preset before their listeners are attached below, so this does not
        // trigger counts.
        binding.chipGroupSortBy.check(binding.chipGroupSortBy.getChildAt(filter.sortBy.code).id)
        for (state in filter.readState) {
            // Reverses the read-state encoding: -1 gives child 0 and -3 gives child 2. The
            // nullable cast skips a code with no matching chip.
            val chip = binding.chipGroupReadState.getChildAt(state * -1 - 1) as Chip?
            chip?.isChecked = true
        }
        for (state in filter.lendState) {
            val chip = binding.chipGroupLendState.getChildAt(state) as Chip
            chip.isChecked = true
        }
        for (rating in filter.rating) {
            val chip = binding.chipGroupRating.getChildAt(rating) as Chip
            chip.isChecked = true
        }

        // Each emission replaces the full book list and recounts against the current chips.
        bookViewModel.allBooks.observe(viewLifecycleOwner) { allBooks: List<Book?>? ->
            books = allBooks as ArrayList<Book>
            updateFilterBookCount()
        }

        // Clears every group except sort order. clearCheck fires the chip listeners, and the final
        // call still refreshes the count when nothing was checked.
        binding.btnReset.setOnClickListener {
            binding.chipGroupGenres.clearCheck()
            binding.chipGroupShelves.clearCheck()
            binding.chipGroupLanguages.clearCheck()
            binding.chipGroupRating.clearCheck()
            binding.chipGroupReadState.clearCheck()
            binding.chipGroupLendState.clearCheck()
            updateFilterBookCount()
        }

        binding.chipGroupReadState.children.toList().map { it as Chip }.forEach {
            it.setOnCheckedChangeListener { _, _ ->
                updateFilterBookCount()
            }
        }
        binding.chipGroupLendState.children.toList().map { it as Chip }.forEach {
            it.setOnCheckedChangeListener { _, _ ->
                updateFilterBookCount()
            }
        }
        binding.chipGroupRating.children.toList().map { it as Chip }.forEach {
            it.setOnCheckedChangeListener { _, _ ->
                updateFilterBookCount()
            }
        }

        // Stores the filter in the app settings as mutable copies of each set, with the sort order
        // saved as its code.
        binding.btnSaveFilter.setOnClickListener {
            filter = buildFilter()
            val settings = MyApp.requireSettings()
            settings.filterSortBy = filter.sortBy.code
            settings.filterReadState = filter.readState.toMutableSet()
            settings.filterLendState = filter.lendState.toMutableSet()
            settings.filterRating = filter.rating.toMutableSet()
            settings.filteredShelves = filter.shelves.toMutableSet()
            settings.filteredGenres = filter.genres.toMutableSet()
            settings.filteredLanguages = filter.languages.toMutableSet()

            // Fades the saved icon in over 500 ms, holds it for 1000 ms, fades it out over 500 ms,
            // then hides it. The isAdded checks skip these steps once the fragment is detached.
            binding.ivSaved.visibility = View.VISIBLE
            binding.ivSaved.alpha = 0f
            binding.ivSaved.animate()
                .alpha(1f)
                .setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (isAdded) {
                                binding.ivSaved.animate()
                                    .alpha(0f)
                                    .setDuration(500)
                                    .setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            super.onAnimationEnd(animation)
                                            if (isAdded) {
                                                binding.ivSaved.visibility = View.GONE
                                            }
                                        }
                                    })
                            }
                        }, 1000)
                    }
                })
        }

        // Builds the filter from the current chips and hands it to the book list as a navigation
        // argument; nothing is written to the settings here.
        binding.btnDone.setOnClickListener {
            filter = buildFilter()
            val action =
                FilterFragmentDirections.actionFilterFragmentToBooksFragment().setFilter(filter)
            val view = requireView()
            view.findNavController().navigate(action)
        }
    }
}
