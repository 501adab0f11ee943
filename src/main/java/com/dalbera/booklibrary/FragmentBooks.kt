/*
 * Shows the user's book library as a staggered grid and lets them add books by barcode scan, typed
 * ISBN, web search or manual entry. Books come from the activity-scoped BookViewModel.allBooks
 * LiveData, observed in onActivityCreated. Each new list becomes the adapter's originalList;
 * applyFilters sorts and filters it by the current Filter.FilterItem, and the result goes to the
 * adapter or, while a search query is set, through the adapter's filter. An ISBN from the scanner
 * (onActivityResult) or the ISBN dialog is checked and stored in isbn. startLookup then runs
 * lookupBook, which watches searchResults, shows a loading dialog and opens the confirm screen
 * when a book is found. The binding is only valid between onCreateView and onDestroyView, while
 * booksAdapter and bookList live as long as the fragment instance.
 */
package com.dalbera.booklibrary

import app.adapters.BooksAdapter2
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.zxing.integration.android.IntentIntegrator
import com.dalbera.booklibrary.filter.Filter
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Picasso
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import app.binding.BooksBinding
import app.dialog.BookOptionsSheet
import com.github.mikephil.charting.formatter.ValueFormatter
import app.booksearch.ActivityHelper
import app.booksearch.BookSortComparator
import app.booksearch.IsbnLookup
import app.booksearch.Logger
import listeners.BookActionListener
import listeners.PremiumListener
import app.booklibrary.dao.BookViewModel
import app.navargs.BooksFragmentDirections
import app.navargs.FragmentBooksArgs
import com.github.mikephil.charting.utils.ColorTemplate
import java.net.MalformedURLException
import java.net.URL
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * The BookActionListener callbacks (onBookClick, onBookLongClick, onEmpty, onNotEmpty) are called
 * by BooksAdapter2. BookOptionsSheet.BookItemClickListener supplies onOptionSelected for the
 * long-press sheet.
 */
class FragmentBooks : Fragment(), BookActionListener, BookOptionsSheet.BookItemClickListener {
    /**
     * Set in onCreateView and cleared at the end of onDestroyView; it is null whenever no view
     * exists.
     */
    private var binding: BooksBinding? = null
    /**
     * Throws a NullPointerException if used before onCreateView or after onDestroyView, so view
     * access from callbacks must happen while the view is alive.
     */
    private val b: BooksBinding get() = binding!!

    /**
     * Holds the ISBN from the latest scan or dialog entry; lookupBook reads it when it calls
     * searchIsbn, so it must be set before startLookup runs.
     */
    private var isbn: String = ""
    /**
     * When true, the scanner is launched again in onResume or after a lookup with no results, and
     * then reset to false. It is only set to true when MainActivity.multiScan is on.
     */
    private var reopenScanner = false
    /**
     * Assigned in onAttach by casting the host activity; used to start the "premium" purchase from
     * the consent form and from the remove-ads button.
     */
    private var premiumListener: PremiumListener? = null
    private var consentForm: ConsentForm? = null
    /**
     * Starts empty (an empty set for every criterion lets all books through). It is replaced by a
     * filter from the navigation arguments and passed along to the add-book, filter and confirm
     * screens.
     */
    private var filter: Filter.FilterItem = Filter.FilterItem()
    /**
     * Created by showLoadingDialog each time lookupBook runs; the searchResults observer cancels
     * or dismisses it.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * The sorted and filtered list from applyFilters. It stays null until the first allBooks
     * emission, which lets the observer recognise the first load. Clearing the search text
     * restores it, and sharing reads it.
     */
    private var bookList: List<Book>? = null
    private lateinit var bookViewModel: BookViewModel
    private var booksAdapter: BooksAdapter2? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * Kept from onCreateOptionsMenu so the back callback can find the SearchView and applyFilters
     * can switch the filter icon.
     */
    private var optionsMenu: Menu? = null
    /**
     * Last search text typed; the allBooks observer re-applies it to new data instead of showing
     * the plain filtered list.
     */
    private var searchQuery: String? = null

    /**
     * One listener serves all four floating buttons and branches on the view id: scanner, web
     * search, manual entry and the ISBN dialog.
     */
    private val fabClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.fab1 -> {
                    b.menu.toggle(false)
                    launchBarcodeScanner()
                }
                R.id.fab2 -> {
                    b.menu.toggle(false)
                    // The string argument names this screen as the source, and the current filter
                    // travels with the action.
                    val action = BooksFragmentDirections.actionBooksFragmentToNewBookWebFragment("FragmentBooks")
                    action.setFilter(filter)
                    Navigation.findNavController(requireView()).navigate(action)
                }
                R.id.fab3 -> {
                    b.menu.toggle(false)
                    val action = BooksFragmentDirections.actionBooksFragmentToNewBookManuallyFragment("FragmentBooks")
                    action.setFilter(filter)
                    Navigation.findNavController(requireView()).navigate(action)
                }
                // Builds a dialog for typing an ISBN. The OK button stays disabled until the text
                // has 10 or 13 characters, and valid input starts a lookup.
                R.id.fab4 -> {
                    b.menu.toggle(false)
                    val builder: AlertDialog.Builder
                    // The darker dialog style is used only when the system is in dark mode and the
                    // darker-mode setting is on; every other case gets DialogRegular.
                    if (MyApp.requireSettings().isSystemInDarkMode(requireContext())) {
                        builder = if (MyApp.requireSettings().isDarkerMode) {
                            AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                        } else
                            AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
                    } else {
                        builder = AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
                    }
                    val inflater = requireActivity().layoutInflater
                    val dialogLayout = inflater.inflate(R.layout.dialog_layout_isbn, null)
                    builder.setView(dialogLayout)
                    val dialogInput = dialogLayout.findViewById<TextInputEditText>(R.id.dialog_input)
                    val inputBox = dialogLayout.findViewById<TextInputLayout>(R.id.dialog_input_box)

                    // The end icon appends an X (the character ISBN-10 allows as its check digit)
                    // and moves the cursor to the end, so typing can continue after it.
                    inputBox.setEndIconOnClickListener {
                        dialogInput.setText(dialogInput.text.toString() + "X")
                        dialogInput.setSelection(dialogInput.text!!.length)
                    }
                    // The positive button gets a null listener here; its real listener is attached
                    // in the show listener, so an invalid ISBN shows a toast without the dialog
                    // closing.
                    builder.setTitle(R.string.isbn)
                            .setMessage(R.string.dashes_can_be_ignored)
                            .setPositiveButton(R.string.ok, null)
                            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                    val dialog = builder.create()
                    // IsbnTextWatcher switches the OK button on or off after every edit, depending
                    // only on the text length.
                    dialogInput.addTextChangedListener(IsbnTextWatcher(dialogInput, dialog))

                    // The buttons only exist once the dialog is shown, so the OK handler is
                    // attached from the show listener.
                    dialog.setOnShowListener {
                        val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        val cancel = dialog.getButton(AlertDialog.BUTTON_NEUTRAL) //not used

                        ok.setOnClickListener {
                            isbn = dialogInput.text.toString()
                            ActivityHelper.hideKeyboard(requireActivity())
                            // Only lengths 10 and 13 can reach here because of the watcher. Each
                            // length is checked with its own validator, and a failing ISBN leaves
                            // the dialog open with a toast.
                            if (isbn.length == 13 && !ActivityHelper.isValidIsbn13(isbn)) {
                                Toast.makeText(requireContext(), resources.getString(R.string.toast_isbn_not_valid), Toast.LENGTH_LONG).show()
                            } else if (isbn.length == 10 && !ActivityHelper.isValidIsbn10(isbn)) {
                                Toast.makeText(requireContext(), resources.getString(R.string.toast_isbn_not_valid), Toast.LENGTH_LONG).show()
                            } else {
                                // The daily-limit check gets null here, while the scanner path in
                                // onActivityResult passes the analytics instance.
                                if (ActivityHelper.canMakeRequest(null)) {
                                    startLookup()
                                } else {
                                    Toast.makeText(requireContext(), resources.getString(R.string.toast_daily_limit_reached), Toast.LENGTH_LONG).show()
                                }

                                // Closes the dialog after starting a lookup or after the
                                // daily-limit toast; it is not reached for an invalid ISBN.
                                dialog.cancel()
                            }
                        }
                    }
                    dialog.window!!.setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                    dialog.show()
                    // Must follow show(), because getButton gives a button only after the dialog
                    // has been created and shown.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false         //OK button disable until input is correct
                    // The keyboard request is posted to the input's queue so it runs after the
                    // focus change has finished.
                    dialogInput.setOnFocusChangeListener { _, _ ->
                        dialogInput.post {
                            val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.showSoftInput(dialogInput, InputMethodManager.SHOW_IMPLICIT)
                        }
                    }
                    dialogInput.requestFocus()
                }
            }
        }
    }

    /**
     * Six shades, one per rating slice in buildRatingData (not rated, then one to five stars),
     * applied in entry order.
     */
    private val chartColors = intArrayOf(
            Color.rgb(207, 248, 246), Color.rgb(170, 230, 220), Color.rgb(148, 212, 212),
            Color.rgb(136, 180, 187), Color.rgb(118, 174, 175), Color.rgb(42, 109, 130)
    )

    /**
     * Enables the dialog's positive button for exactly 10 or 13 characters and disables it
     * otherwise. For example, 12 digits keep OK off, and a 13th digit turns it on. The two other
     * TextWatcher methods are left empty.
     */
    class IsbnTextWatcher(private val text: TextInputEditText, private val dialog: AlertDialog) : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (text.text!!.length == 10 || text.text!!.length == 13) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            } else {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Runs only for non-premium users. It asks the consent SDK for the current status, and the
     * form is built only when the fragment is still added, the request location is in the EEA or
     * unknown, and the status is UNKNOWN.
     */
    private fun requestConsentUpdate() {
        if (!MyApp.requireSettings().isPremium) {
            val consentInformation = ConsentInformation.getInstance(requireContext())
            val publisherIds = arrayOf("pub-0000000000000000")

            consentInformation.getConsentStatus()

            consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // The update callback arrives asynchronously, so isAdded is checked before
                    // requireContext, which would throw once the fragment is detached.
                    if (isAdded && ConsentInformation.getInstance(requireContext()).isRequestLocationInEeaOrUnknown) {
                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            buildConsentForm()
                        }
                    }
                }

                // A failed update is only logged; no form is shown and nothing is retried.
                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    Logger.e(this, errorDescription)
                }
            })
        }
    }

    /**
     * Builds the consent form with personalized, non-personalized and ad-free choices, then loads
     * it; the form is shown from onConsentFormLoaded. If the privacy URL cannot be parsed, the
     * error is recorded and null is passed instead.
     */
    private fun buildConsentForm() {
        var privacyUrl: URL?
        try {
            privacyUrl = URL("https://docs.example/wiki/Legal")
        } catch (e: MalformedURLException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            privacyUrl = null
        }

        if (isAdded) {
            consentForm = ConsentForm.Builder(requireContext(), privacyUrl)
                    .withListener(object : ConsentFormListener() {
                        override fun onConsentFormLoaded() {
                            if (isAdded) {
                                if (consentForm != null) {
                                    consentForm!!.show()
                                }
                            }
                        }

                        override fun onConsentFormOpened() {
                        }

                        // Ad-free starts the premium purchase. Otherwise the status is saved as 0
                        // for non-personalized or 1 for personalized, each with a toast; any other
                        // status changes nothing.
                        override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                            if (isAdded) {
                                fun showConsent() {
                                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                        MyApp.requireSettings().consent = 0
                                        Toast.makeText(requireContext(), getString(R.string.toast_non_personalized_success), Toast.LENGTH_LONG).show()
                                    } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                                        MyApp.requireSettings().consent = 1
                                        Toast.makeText(requireContext(), getString(R.string.toast_personalized_success), Toast.LENGTH_LONG).show()
                                    }
                                }
                                if (userPrefersAdFree) {
                                    try {
                                        // If the purchase call throws (including when
                                        // premiumListener is null), the form is built again so the
                                        // user can choose once more, and the exception is
                                        // recorded.
                                        premiumListener!!.purchase("premium")
                                    } catch (e: Exception) {
                                        buildConsentForm()
                                        FirebaseCrashlytics.getInstance().recordException(e)
                                    }
                                } else showConsent()
                            }
                        }

                        override fun onConsentFormError(errorDescription: String) {
                            FirebaseCrashlytics.getInstance().recordException(Exception(errorDescription))
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .withAdFreeOption()
                    .build()

            // Loading is asynchronous; the form appears only when onConsentFormLoaded fires and
            // the fragment is still added.
            consentForm?.load()
        }
    }

    // Shows chart values only when they are above zero
    internal class PositiveValueFormatter : ValueFormatter() {
        /**
         * A default DecimalFormat, which follows the default locale's number pattern.
         */
        private val mFormat: DecimalFormat = DecimalFormat()

        override fun getFormattedValue(value: Float): String {
            // For example, 3f gives "3" and 0f gives an empty string, so empty slices carry no
            // number.
            return if (value > 0) mFormat.format(value) else ""
        }
    }

    /**
     * Counts three slices. lent counts lentStatus 1, borrowed counts books with a non-empty
     * borrowedFrom, and owned counts books with lentStatus 0 and no borrowedFrom. A book can be
     * both lent and borrowed. For example, books (lentStatus 1), (0, borrowedFrom "x") and (0, "")
     * give owned 1, lent 1, borrowed 1. A lentStatus other than 0 or 1 falls into neither owned
     * nor lent.
     */
    private fun buildLendStateData(list: List<Book>): PieData {
        var owned = 0
        var lent = 0
        var borrowed = 0

        for (book in list) {
            if (book.readState == -1 || book.readState == -2) {
            } else book.readState

            if (book.lentStatus == 1) {
                lent++
            }
            if (book.borrowedFrom.isNotEmpty()) {
                borrowed++
            }
            if (book.lentStatus == 0) {
                if (book.borrowedFrom.isEmpty()) {
                    owned++
                }
            }
        }
        val entries = ArrayList<PieEntry>()
        entries.add(PieEntry(owned.toFloat(), (getString(R.string.owned))))
        entries.add(PieEntry(lent.toFloat(), (getString(R.string.lent))))
        // Exactly one borrowed book uses the singular label; zero or several use the plural. The
        // owned and lent labels never change.
        if (borrowed != 1) {
            entries.add(PieEntry(borrowed.toFloat(), (getString(R.string.borrowed))))
        } else
            entries.add(PieEntry(borrowed.toFloat(), (getString(R.string.borrowed_singular))))

        val dataSet = PieDataSet(entries, "")

        dataSet.setSliceSpace(2f)
        dataSet.setValueTextColor(Color.WHITE)
        dataSet.setValueTextSize(14f)

        // Slices take the charting library's MATERIAL_COLORS palette in order, so owned, lent and
        // borrowed always get its first three colors.
        val colors = ArrayList<Int>()
        for (c in ColorTemplate.MATERIAL_COLORS) colors.add(c)

        dataSet.setColors(colors.toMutableList())
        dataSet.setValueFormatter(PositiveValueFormatter())
        return PieData(dataSet)
    }

    /**
     * Sorts books into unread (-1), reading (-2) and read (-3) by generalReadState; any other
     * value lands in no slice. The slices are in that order and use larger value text than the
     * other charts.
     */
    private fun buildReadStateData(list: List<Book>): PieData {
        val listSize = list.size
        var unread = 0
        var reading = 0
        var read = 0
        var owned = 0
        var lent = 0
        var borrowed = 0
        for (book in list) {
            val readState = book.generalReadState
            if (readState == -1) {
                unread++
            } else if (readState == -2) {
                reading++
            } else if (readState == -3) {
                read++
            }
            if (book.lentStatus == 1) {
                lent++
            }
            if (book.borrowedFrom.isNotEmpty()) {
                borrowed++
            }
            if (book.lentStatus == 0) {
                if (book.borrowedFrom.isEmpty()) {
                    owned++
                }
            }

        }

        val entries = ArrayList<PieEntry>()
        entries.add(PieEntry(unread.toFloat(), (getString(R.string.unread))))
        entries.add(PieEntry(reading.toFloat(), (getString(R.string.reading))))
        entries.add(PieEntry(read.toFloat(), (getString(R.string.read))))

        val dataSet = PieDataSet(entries, "")
        dataSet.setSliceSpace(2f)
        dataSet.setValueTextColor(Color.WHITE)
        dataSet.setValueTextSize(18f)
        dataSet.setValueFormatter(PositiveValueFormatter())

        val colors = ArrayList<Int>()
        for (c in ColorTemplate.MATERIAL_COLORS) colors.add(c)

        dataSet.setColors(colors)
        return PieData(dataSet)
    }

    /**
     * Buckets books by exact rating 0 to 5. A fractional rating such as 2.5 matches no branch and
     * is counted nowhere. Labels come from R.array.filter_rating, which must hold at least six
     * entries, indexed to match the bucket.
     */
    private fun buildRatingData(list: List<Book>): PieData {
        var notRating = 0
        var oneStar = 0
        var twoStars = 0
        var fourStars = 0
        var fiveStars = 0
        var threeStars = 0
        for (book in list) {
            when (book.rating) {
                0f -> notRating++
                1f -> oneStar++
                2f -> twoStars++
                3f -> threeStars++
                4f -> fourStars++
                5f -> fiveStars++
            }
        }

        val entries = ArrayList<PieEntry>()
        entries.add(PieEntry(notRating.toFloat(), resources.getStringArray(R.array.filter_rating)[0]))
        entries.add(PieEntry(oneStar.toFloat(), resources.getStringArray(R.array.filter_rating)[1]))
        entries.add(PieEntry(twoStars.toFloat(), resources.getStringArray(R.array.filter_rating)[2]))
        entries.add(PieEntry(threeStars.toFloat(), resources.getStringArray(R.array.filter_rating)[3]))
        entries.add(PieEntry(fourStars.toFloat(), resources.getStringArray(R.array.filter_rating)[4]))
        entries.add(PieEntry(fiveStars.toFloat(), resources.getStringArray(R.array.filter_rating)[5]))

        val dataSet = PieDataSet(entries, "")
        dataSet.setSliceSpace(2f)
        dataSet.setValueTextColor(Color.WHITE)
        dataSet.setValueTextSize(14f)

        val colors = ArrayList<Int>()
        // The six chartColors line up one to one with the six rating entries.
        for (c in chartColors) colors.add(c)

        dataSet.setColors(colors.toMutableList())
        dataSet.setValueFormatter(PositiveValueFormatter())

        return PieData(dataSet)
    }

    /**
     * The item string is matched literally against "Edit", "Lend" and "Delete"; any other value
     * does nothing. Edit and Lend navigate with the book as an argument.
     */
    override fun onOptionSelected(item: String, book: Book) {
        if (item == "Edit") {
            val action = BooksFragmentDirections.actionBooksFragmentToEditBookFragment(book)
            val navController = Navigation.findNavController(requireView())
            navController.navigate(action)
        } else if (item == "Lend") {
            val action = BooksFragmentDirections.actionBooksFragmentToLendFragment(book)
            val navController = Navigation.findNavController(requireView())
            navController.navigate(action)
        } else if (item == "Delete") {
            // Delete asks for confirmation first. Once the view model removes the book, the
            // allBooks observer sees the smaller list and shows the removed-book snackbar.
            val builder: AlertDialog.Builder
            builder = if (MyApp.requireSettings().isSystemInDarkMode(requireContext())) {
                if (MyApp.requireSettings().isDarkerMode) {
                    AlertDialog.Builder(context, R.style.DialogDarkerTheme)
                } else
                    AlertDialog.Builder(context, R.style.DialogRegular)
            } else {
                AlertDialog.Builder(context, R.style.DialogRegular)
            }

            builder.setTitle(R.string.confirm)
                    .setMessage(R.string.do_you_really_want_to_delete_this_book)
                    .setPositiveButton(android.R.string.yes) { _, _ ->
                        ActivityHelper.hideKeyboard(requireActivity())
                        bookViewModel.deleteBook(book)
                    }
                    .setNegativeButton(android.R.string.cancel, null).show()
        }
    }

    /**
     * Sets the activity theme, resets the daily lookup quota when the date key changes, creates
     * the adapter and its scroll-on-insert observer, and registers the back handling for the
     * search field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(this, "onCreate")
        super.onCreate(savedInstanceState)

        // AppThemeDarkerMode is applied only when darker mode is on and the system is dark; all
        // other cases use AppTheme.
        if (MyApp.requireSettings().isDarkerMode) {
            if (MyApp.requireSettings().isSystemInDarkMode(requireContext()))
                requireActivity().setTheme(R.style.AppThemeDarkerMode)
            else
                requireActivity().setTheme(R.style.AppTheme)
        } else {
            requireActivity().setTheme(R.style.AppTheme)
        }

        val c = Calendar.getInstance()
        // Joins the year, the zero-based Calendar month and the day of the month into one string,
        // with separators so no two days give the same key. Any change from the stored value
        // resets the daily request count to 200.
        val today = "" + c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH)

        if (today != MyApp.requireSettings().lastDate) {
            MyApp.requireSettings().lastDate = today
            MyApp.requireSettings().requestsLeftToday = 200
        }

        // Scoped to the activity, so other fragments of the same activity share this BookViewModel
        // and its searchResults.
        bookViewModel = ViewModelProvider(requireActivity()).get(BookViewModel::class.java)
        Logger.d(this, "OnCreate")

        // Created once per fragment instance. It outlives the views and is attached to each new
        // RecyclerView in setupRecyclerView and detached in onDestroyView.
        booksAdapter = BooksAdapter2(requireActivity(), this)
        // On any insertion, the grid first jumps to the first new position and then smooth-scrolls
        // with ItemScroller, which snaps that item to the top. The callback goes through b, so it
        // needs a live view.
        booksAdapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                b.booksList.layoutManager!!.scrollToPosition(positionStart)
                val smoothScroller: ItemScroller = ItemScroller(requireContext())
                smoothScroller.targetPosition = positionStart
                b.booksList.layoutManager!!.startSmoothScroll(smoothScroller)
            }
        })
        reopenScanner = false
        analytics = FirebaseAnalytics.getInstance(requireContext())


        // Back first collapses an expanded SearchView. Otherwise the callback disables itself and
        // re-dispatches, so the next handler (usually navigation) takes this and later back
        // presses. It is tied to this fragment's lifecycle.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val searchView = optionsMenu?.findItem(R.id.search_badge)?.actionView as SearchView?
                if (searchView != null && !searchView.isIconified) {
                    searchView.setIconified(true)
                } else {
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    @SuppressLint("ShowToast")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated binding is kept in the field until onDestroyView so that all view code can
        // use b.
        binding = BooksBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(this, "OnViewCreated")
        ActivityHelper.hideKeyboard(requireActivity())

        // On first launch the welcome screen is opened on top of this one; the rest of the setup
        // still runs.
        if (MyApp.requireSettings().isFirstTimeLaunch) {
            if (isAdded) {
                Navigation.findNavController(requireView()).navigate(R.id.action_booksFragment_to_welcomeFragment)
            }
        }

        setHasOptionsMenu(true)

        // A filter passed in the navigation arguments replaces the current one. The arguments are
        // then cleared, so a recreated view neither re-applies the filter nor repeats the
        // snackbar.
        if (getArguments() != null) {
            val safeArgs = FragmentBooksArgs.fromBundle(requireArguments())
            if (safeArgs.filter != null) {
                filter = safeArgs.filter
                arguments = null
                if (isAdded) {
                    Snackbar.make(b.coordinator,
                            R.string.snackbar_filter_applied,
                            Snackbar.LENGTH_LONG).show()
                }
            }
        }

        // When the filter holds exactly one shelf, the toolbar shows that shelf's name. The shelf
        // is read on a background thread, and the title is set on the UI thread.
        if (filter.shelves.size == 1) {
            thread {
                if (isAdded) {
                    val shelf = bookViewModel.getShelf(filter.shelves.first().toInt())
                    // The screen may have been left while the shelf was read.
                    val activity = activity ?: return@thread
                    activity.runOnUiThread {
                        activity.findViewById<MaterialToolbar>(R.id.toolbar).title = shelf.name
                    }
                }
            }
        }

        setupButtons()

        // Pull-to-refresh reloads nothing; it only stops the spinner after 300 ms, provided the
        // fragment is still added.
        b.refreshLayout.setOnRefreshListener {
            Handler(Looper.getMainLooper()).postDelayed({
                if (isAdded) {
                    b.refreshLayout.setRefreshing(false)
                }
            }, 300)
        }

        // Hidden at first; the allBooks observer later decides whether to show the banner.
        b.adContainer.adContainerLayout.setVisibility(View.GONE)
    }

    /**
     * Scrolls so the target item lines up with the top of the list instead of the nearest edge.
     */
    internal class ItemScroller(context: Context) : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return LinearSmoothScroller.SNAP_TO_START
        }
    }

    /**
     * Attaches the adapter with a vertical staggered grid whose column count comes from
     * ActivityHelper.getColumnCount. Change animations are turned off so updated items are not
     * cross-faded. The pool keeps up to 20 recycled views of view type 1, and 20 views are cached
     * off screen. Does nothing if the fragment is not added.
     */
    private fun setupRecyclerView() {
        if (isAdded) {
            val itemAnimator = b.booksList.getItemAnimator()
            if (itemAnimator is SimpleItemAnimator) {
                itemAnimator.setSupportsChangeAnimations(false)
            }
            val staggeredGridLayoutManager = StaggeredGridLayoutManager(
                    ActivityHelper.getColumnCount(requireActivity().applicationContext),
                    StaggeredGridLayoutManager.VERTICAL
            )
            staggeredGridLayoutManager.setGapStrategy(
                    StaggeredGridLayoutManager.GAP_HANDLING_NONE
            )

            b.booksList.setLayoutManager(staggeredGridLayoutManager)
            b.booksList.setAdapter(booksAdapter)
            b.booksList.setHasFixedSize(true)
            b.booksList.getRecycledViewPool().setMaxRecycledViews(1, 20)
            b.booksList.setItemViewCacheSize(20)
        }
    }

    /**
     * Opens the barcode scanner in CustomScannerActivity, limited to one-dimensional formats such
     * as the EAN-13 codes printed on books, with no beep and free orientation. The result comes
     * back through onActivityResult.
     */
    private fun launchBarcodeScanner() {
        IntentIntegrator.forSupportFragment(this)
                .setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
                .setPrompt(getString(R.string.scan_a_barcode))
                .setCameraId(0)  // Use a specific camera of the device
                .setBeepEnabled(false)
                .setBarcodeImageEnabled(true)
                .setOrientationLocked(false)
                .setCaptureActivity(CustomScannerActivity::class.java)
                .initiateScan()
    }

    /**
     * Hides the keyboard and posts lookupBook 1 ms later on the main looper, so the lookup starts
     * after the current click or activity-result handling has finished.
     */
    private fun startLookup() {
        ActivityHelper.hideKeyboard(requireActivity())
        Handler(Looper.getMainLooper()).postDelayed({
            lookupBook()
        }, 1)
    }

    /**
     * Shows the loading dialog, resets searchResults and observes it until a book is found or
     * every source has failed or found nothing, then starts searchIsbn for the stored isbn. Does
     * nothing when the fragment is not added.
     */
    private fun lookupBook() {
        if (isAdded) {
            showLoadingDialog()
            // Requires searchResults to already hold a non-null mutable list; clearing it keeps
            // earlier answers out of this lookup.
            bookViewModel.searchResults.value!!.clear()
            // An earlier lookup that found nothing left its observer; it goes first.
            bookViewModel.searchResults.removeObservers(viewLifecycleOwner)

            bookViewModel.searchResults
                    .observe(this.viewLifecycleOwner,
                            Observer { results ->
                                val foundBooks = ArrayList(results.filter { it.isFound }.map { it.book })

                                // IsbnLookup.SOURCES is the number of lookup sources. Network
                                // failure is reported only when that many results are errors, so
                                // partial answers never trigger it. The check for empty results
                                // below works the same way, counting results without a book.
                                val requestFailed = results.count { it.isError } == IsbnLookup.SOURCES
                                if (requestFailed && isAdded) {
                                    loadingDialog!!.cancel()
                                    Toast.makeText(requireContext(), getString(R.string.check_internet), Toast.LENGTH_LONG).show()
                                    return@Observer
                                }
                                val noResults = results.count { it.book == null } == IsbnLookup.SOURCES
                                if (noResults && isAdded) {
                                    loadingDialog!!.cancel()
                                    Toast.makeText(requireContext(), getString(R.string.no_results), Toast.LENGTH_LONG).show()

                                    // With multi-scan on, a lookup with no results goes straight
                                    // back to the scanner instead of waiting for onResume.
                                    if (reopenScanner) {
                                        Logger.d(this, "open scanner")
                                        launchBarcodeScanner()
                                        reopenScanner = false
                                    }
                                }

                                // Only the first found book matters: the loop dismisses the
                                // loading dialog, navigates, removes the observer and breaks. The
                                // book itself is not passed with the action.
                                for (book in foundBooks) {
                                    if (!isAdded) continue
                                    loadingDialog!!.dismiss()

                                    // Navigation happens only while this fragment is the current
                                    // destination, because navigating by an action from another
                                    // destination throws, and repeated emissions must not open the
                                    // confirm screen twice.
                                    if (Navigation.findNavController(requireView()).currentDestination != null) {
                                        if (Navigation.findNavController(requireView()).currentDestination!!.id == R.id.booksFragment) {
                                            val action = BooksFragmentDirections.actionBooksFragmentToConfirmBooksFragment()
                                            action.setFilter(filter)
                                            Navigation.findNavController(requireView()).navigate(action)
                                        }
                                    }

                                    bookViewModel.searchResults.removeObservers(viewLifecycleOwner)     //remove the observers

                                    break
                                }
                            }
                    )

            bookViewModel.searchIsbn(isbn, false)

            Logger.d(this , "open scanner again? ${MainActivity.multiScan}")

            // When MainActivity.multiScan is set, the scanner is reopened later, in onResume
            // or after a "no results" answer.
            if (MainActivity.multiScan) {
                reopenScanner = true
            }
        }
    }

    /**
     * Gives each floating button its icon and the shared fabClickListener. Tapping the menu button
     * toggles the menu (with true as the argument) and hides the keyboard.
     */
    private fun setupButtons() {
        b.fab1.setImageResource(R.drawable.ic_barcode_black)
        b.fab2.setImageResource(R.drawable.ic_search_black)
        b.fab3.setImageResource(R.drawable.ic_edit_black)
        b.fab4.setImageResource(R.drawable.ic_dialpad_black)

        b.fab1.setOnClickListener(fabClickListener)
        b.fab2.setOnClickListener(fabClickListener)
        b.fab3.setOnClickListener(fabClickListener)
        b.fab4.setOnClickListener(fabClickListener)

        b.menu.setOnMenuButtonClickListener({
            b.menu.toggle(true)
            ActivityHelper.hideKeyboard(requireActivity())
        })
    }

    /**
     * Works on a copy of the adapter's originalList. It sorts the copy by filter.sortBy, removes
     * books that fail the read, lend, rating, genre, shelf or language criteria, and updates the
     * filter icon. The result is stored as the adapter's listBeforeSearch and returned; it returns
     * null when the fragment is not added.
     */
    private fun applyFilters(): List<Book>? {
        val list: MutableList<Book>
        list = ArrayList(booksAdapter!!.originalList)
        if (isAdded) {
            val sorter = BookSortComparator()
            sorter.setSortBy(filter.sortBy)
            Collections.sort(list, sorter)

            val iterator: MutableIterator<Book> = list.iterator()
            while (iterator.hasNext()) {
                val book = iterator.next()
                // The language filter compares display names, not codes. For example, a book
                // language "de" on an English device becomes "German". When the code has one
                // character, only the upper-cased first letter is kept.
                var localeName = Locale(book.language).getDisplayLanguage(Locale.getDefault())
                if (localeName.isNotEmpty()) {
                    localeName = localeName.substring(0, 1).toUpperCase(Locale.getDefault()) + if (book.language.length > 1) localeName.substring(1) else ""
                }

                val filterLendState = filter.lendState
                val filterReadState = filter.readState

                // The filter codes are 0 for not lent, 1 for lent and 2 for borrowed; an empty set
                // lets every book through. A book whose lentStatus is missing from a non-empty set
                // fails here, unless it is borrowed and 2 is in the set. For example, lendState {1}
                // keeps only books with lentStatus 1 and removes books with lentStatus 0.
                val borrowedShown = filterLendState.contains(2) && book.borrowedFrom.isNotEmpty()
                // Also requires the book's generalReadState to be in the read-state set when that
                // set is non-empty. For example, readState {-3} keeps only books marked read.
                val equalsLendState: Boolean = ((filterReadState.isEmpty())
                        || (filterReadState.contains(book.generalReadState)))
                        && (borrowedShown || ((filterLendState.isEmpty())
                        || (filterLendState.contains(0))
                        || (book.lentStatus != 0))
                        && ((filterLendState.isEmpty())
                        || (filterLendState.contains(1))
                        || (1 != book.lentStatus)
                        ))

                // A non-empty lend filter without 2 removes every borrowed book. For example,
                // lendState {0} drops a book with borrowedFrom "x" even though its lentStatus is
                // 0.
                val equalsBorrowed = ((filterLendState.isNotEmpty())
                        && (!filterLendState.contains(2)
                        && (book.borrowedFrom.isNotEmpty())
                        ))

                // The rating is truncated by toInt, so a 3.5 rating matches a filter for 3. Each
                // remaining criterion passes when its set is empty.
                val additionalFilters: Boolean = ((filter.rating.isEmpty()) || (filter.rating.contains(book.rating.toInt())))
                        && ((filter.genres.isEmpty()) || (filter.genres.contains(book.genre)))
                        && ((filter.shelves.isEmpty()) || (filter.shelves.contains(book.shelfId)))
                        && ((filter.languages.isEmpty()) || (filter.languages.contains(localeName)))

                if (!equalsLendState || equalsBorrowed || !additionalFilters) {
                    iterator.remove()
                }
            }

            // Only removals count as filtering; sorting alone leaves the plain icon. For example,
            // 40 books with 25 kept gives the active icon.
            val isFiltered = booksAdapter!!.originalList.size > list.size
            if (optionsMenu != null && optionsMenu!!.findItem(R.id.action_filter) != null) {
                optionsMenu!!.findItem(R.id.action_filter).setIcon(
                        if (isFiltered) R.drawable.ic_filter_list_white_active else R.drawable.ic_filter_list_white)
            }

            // The adapter keeps this list as its pre-search state, and onCreateOptionsMenu
            // compares its size with originalList to pick the filter icon.
            booksAdapter!!.listBeforeSearch = list
            return list
        }
        return null
    }


    /**
     * Clears the menu before inflating, so a recreated menu has no duplicate items. It then sets
     * the filter icon from the adapter's current lists and wires the SearchView.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.optionsMenu = menu
        menu.clear()
        inflater.inflate(R.menu.menu_books_list, menu)
        super.onCreateOptionsMenu(menu, inflater)
        val searchMenuItem = menu.findItem(R.id.search_badge)


        if (booksAdapter != null && booksAdapter!!.hasOriginalList()) {
            // The active icon shows when filtering removed books; before any data arrives the
            // plain icon is used.
            if (booksAdapter!!.originalList.size > booksAdapter!!.listBeforeSearch.size) {
                menu.findItem(R.id.action_filter).setIcon(R.drawable.ic_filter_list_white_active)
            } else menu.findItem(R.id.action_filter)?.setIcon(R.drawable.ic_filter_list_white)
        } else {
            menu.findItem(R.id.action_filter)?.setIcon(R.drawable.ic_filter_list_white)
        }

        val searchView: SearchView = searchMenuItem.actionView as SearchView
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE) // for closing on "done" clicked - see below
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submission to SearchView's default handling; filtering
            // happens while typing.
            override fun onQueryTextSubmit(s: String): Boolean {
                return false
            }

            // Non-empty text goes through the adapter's filter; empty text puts back bookList, the
            // filtered list without search. The stored query lets the allBooks observer re-apply
            // the search to new data.
            override fun onQueryTextChange(s: String): Boolean {
                searchQuery = s
                if (s.length > 0) {
                    s.lowercase(Locale.getDefault())
                    booksAdapter!!.filter.filter(s)
                } else {
                    booksAdapter!!.submitList(bookList)
                }
                return true
            }
        })

        // for closing search if users clicks on "done" button
        val searchEditText = searchView.findViewById(R.id.search_src_text) as EditText
        // Done collapses the SearchView. Returning false lets the editor action carry on with its
        // default processing.
        searchEditText.setOnEditorActionListener(
                TextView.OnEditorActionListener { v, actionId, event ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        searchView.clearFocus()
                        searchView.setIconified(true)
                    }
                    false
                }
        )
    }

    /**
     * Called by the adapter when it has items; hides the empty-state message and image.
     */
    override fun onNotEmpty() {
        b.messageView.setVisibility(View.GONE)
        b.noBooksImage.setVisibility(View.GONE)
    }

    /**
     * Opens the book details screen with the tapped book and the two flags given.
     */
    override fun onBookClick(entry: Book) {
        val action = BooksFragmentDirections.actionBooksFragmentToBookInfoFragment(entry, false, true)
        Navigation.findNavController(requireView()).navigate(action)
    }

    /**
     * Uses originalList to tell an empty library (bookshelf image) apart from a filter or search
     * that matched nothing (not-found image).
     */
    override fun onEmpty() {
        var messageText: String
        if (booksAdapter!!.originalList.isEmpty()) {
            b.noBooksImage.setImageResource(R.drawable.iv_bookshelf)
            messageText = getString(R.string.no_books_in_library)
        } else {
            b.noBooksImage.setImageResource(R.drawable.search_not_found)
            messageText = getString(R.string.no_books_found)
        }

        b.messageView.setVisibility(View.VISIBLE)
        b.messageView.setText(messageText)
        b.noBooksImage.setVisibility(View.VISIBLE)
    }

    /**
     * The placeholder only loads while the ad container is visible, so it is stopped only in that
     * case.
     */
    override fun onPause() {
        super.onPause()
        if (b.adContainer.adContainerLayout.getVisibility() == View.VISIBLE) {
            b.adContainer.adPlaceholder.stopLoading()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.d(this, "OnResume")
        // Starts again what onPause stopped.
        if (b.adContainer.adContainerLayout.getVisibility() == View.VISIBLE) {
            b.adContainer.adPlaceholder.startLoading()
        }
        if (reopenScanner) {
            launchBarcodeScanner()
            Logger.d(this, "open scanner")
            reopenScanner = false
        }
    }

    /**
     * Fills the three library-info charts from the given list and styles them. Touch is disabled;
     * holes are transparent, with ring sizes per chart. The read chart animates for 1400 ms with
     * easing and the others for 900 ms. Each chart gets a themed description and legend; entry
     * labels are hidden in favour of the legends.
     */
    private fun setupCharts(pieChartRating: PieChart, pieChartLendState: PieChart, pieChartReadState: PieChart, list: List<Book>) {
        pieChartRating.setTouchEnabled(false)
        pieChartLendState.setTouchEnabled(false)
        pieChartReadState.setTouchEnabled(false)

        pieChartReadState.setData(buildReadStateData(list))
        pieChartLendState.setData(buildLendStateData(list))
        pieChartRating.setData(buildRatingData(list))

        pieChartLendState.setHoleColor(Color.TRANSPARENT)
        pieChartReadState.setHoleColor(Color.TRANSPARENT)
        pieChartRating.setHoleColor(Color.TRANSPARENT)
        pieChartReadState.setHoleRadius(18f)
        pieChartReadState.setTransparentCircleRadius(41f)
        pieChartLendState.setHoleRadius(18f)
        pieChartLendState.setTransparentCircleRadius(61f)
        pieChartRating.setHoleRadius(18f)
        pieChartRating.setTransparentCircleRadius(61f)

        pieChartReadState.animateY(1400, Easing.EaseInOutQuad)
        pieChartLendState.animateY(900)
        pieChartRating.animateY(900)

        val description1 = Description()
        val description2 = Description()
        val description3 = Description()

        description1.setText(getString(R.string.lend_state))
        description2.setText(getString(R.string.read_state))
        description3.setText(getString(R.string.rating))
        description1.setTextColor(ContextCompat.getColor(requireContext(), R.color.defaultText))
        description2.setTextColor(ContextCompat.getColor(requireContext(), R.color.defaultText))
        description3.setTextColor(ContextCompat.getColor(requireContext(), R.color.defaultText))

        // The lend and rating charts get a negative top offset, while the read chart keeps the
        // default.
        pieChartLendState.setExtraTopOffset(-80F)
        pieChartRating.setExtraTopOffset(-80F)

        pieChartLendState.setDescription(description1)
        pieChartReadState.setDescription(description2)
        pieChartRating.setDescription(description3)
        pieChartReadState.setDrawEntryLabels(false)
        pieChartLendState.setDrawEntryLabels(false)
        pieChartRating.setDrawEntryLabels(false)

        pieChartLendState.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL)
        pieChartLendState.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM)
        pieChartLendState.getLegend().setDrawInside(true)

        pieChartLendState.getLegend().setTextColor(ContextCompat.getColor(requireContext(), R.color.defaultText))
        pieChartReadState.getLegend().setTextColor(ContextCompat.getColor(requireContext(), R.color.defaultText))
        pieChartRating.getLegend().setTextColor(ContextCompat.getColor(requireContext(), R.color.defaultText))

        pieChartRating.getLegend().setYOffset(10F)
        pieChartLendState.getLegend().setYOffset(40F)
        pieChartRating.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL)
    }

    /**
     * Shows the ad container and starts its placeholder. MyApp then attaches its ad view into
     * linLayoutAdContainer, and the remove-ads button starts the premium purchase.
     */
    private fun showBannerAd() {
        Logger.d(this, "load google ad")
        b.adContainer.adContainerLayout.setVisibility(View.VISIBLE)
        b.adContainer.adPlaceholder.startLoading()

        (requireActivity().application as MyApp).attachAdTo(b.adContainer.linLayoutAdContainer)

        b.adContainer.removeAdsButton.setOnClickListener(View.OnClickListener { premiumListener!!.purchase("premium") })
    }

    /**
     * Throws ClassCastException if the host activity does not implement PremiumListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        premiumListener = context as PremiumListener
    }

    /**
     * A null parse result means the request was not a scan; null contents mean the scan was
     * cancelled. Contents are trimmed of characters up to the space character. Lengths 10 and 13
     * are validated, and any other length skips both checks and goes to the lookup. A failed check
     * shows a toast and, with multi-scan on, queues the scanner for onResume.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.getContents() != null) {
                isbn = result.getContents().trim { it <= ' ' }

                if (isbn.length == 13 && !ActivityHelper.isValidIsbn13(isbn)) {
                    Toast.makeText(requireContext(), resources.getString(R.string.toast_isbn_not_valid), Toast.LENGTH_LONG).show()

                    // After an invalid scan, the scanner is reopened in onResume, but only when
                    // MainActivity.multiScan is set.
                    if (MainActivity.multiScan) {
                        reopenScanner = true
                    }
                } else if (isbn.length == 10 && !ActivityHelper.isValidIsbn10(isbn)) {
                    Toast.makeText(requireContext(), resources.getString(R.string.toast_isbn_not_valid), Toast.LENGTH_LONG).show()

                    if (MainActivity.multiScan) {
                        reopenScanner = true
                    }
                } else {
                    // The daily-request check gets the analytics instance here, while the dialog
                    // path passes null.
                    if (ActivityHelper.canMakeRequest(analytics)) {
                        startLookup()
                    } else Toast.makeText(requireContext(), resources.getString(R.string.toast_daily_limit_reached), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Cancels Picasso requests tagged "BooksAdapter" and detaches the adapter, because the adapter
     * lives longer than this view. If MyApp holds an ad view, it is removed from this container
     * and its listener cleared. binding is cleared last because the steps above use b.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        Picasso.with(requireContext()).cancelTag("BooksAdapter")
        b.booksList.setAdapter(null)

        (requireActivity().application as MyApp).let { app ->
            app.adView?.let {
                b.adContainer.linLayoutAdContainer.removeAllViews()
                it.setAdListener(null)
            }
        }

        binding = null
    }

    /**
     * Handles share, filter and library-info items; anything else goes to the default handler.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share_library -> {
                val shareLibraryText: String

                val formattedBooks = StringBuilder()
                // Shares the filtered bookList as plain text: one "title - authors" entry per
                // book, plus an ISBN line only when the ISBN has 10 or 13 characters. This is
                // followed by R.string.wishlist_msg_p2 and a fixed address line, with the margin
                // removed by trimIndent.
                for (book: Book in bookList!!) {
                    var bookText: String = "\n                    ${book.title} - ${book.authorsString}"
                    if (book.isbn.length == 10 || book.isbn.length == 13) bookText += "\n\n                            ISBN:${book.isbn}\n                            ".trimIndent()
                    formattedBooks.append(bookText)
                }

                shareLibraryText = ("\n                    $formattedBooks\n\n                    "
                        + getString(R.string.wishlist_msg_p2)
                        + "\n                    https://play.google.com/store/apps/details?id=com.example.booklibrary\n                    ").trimIndent()

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareLibraryText)
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
                true
            }
            R.id.action_filter -> {
                // Opens the filter screen with the current filter; a filter handed back through
                // FragmentBooksArgs is read in onViewCreated.
                val action = BooksFragmentDirections.actionBooksFragmentToFilterFragment(filter)
                Navigation.findNavController(requireView()).navigate(action)
                return true
            }
            R.id.action_library_info -> {
                val builder: AlertDialog.Builder
                builder = if (MyApp.requireSettings().isSystemInDarkMode(requireActivity())) {
                    if (MyApp.requireSettings().isDarkerMode) {
                        AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                    } else
                        AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
                } else {
                    AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
                }

                val inflater = layoutInflater
                val dialogLayout = inflater.inflate(R.layout.dialog_layout_library_info, null)
                builder.setView(dialogLayout)


                val bookAmount = dialogLayout.findViewById<TextView>(R.id.tv_amount_books)
                val pieChartReadState = dialogLayout.findViewById<PieChart>(R.id.pc_book_states)
                val pieChartLendState = dialogLayout.findViewById<PieChart>(R.id.pc_lend_states)
                val pieChartRating = dialogLayout.findViewById<PieChart>(R.id.pc_rating)

                // The statistics cover the whole library (originalList), not the filtered list. A
                // count of 1 gets the singular word; 0 or 5, for example, use the plural.
                val list = booksAdapter!!.originalList
                val listSize = list.size
                if (listSize != 1) bookAmount.setText(" " + listSize + " " + getString(R.string._books)) else bookAmount.setText(" " + listSize + " " + getString(R.string.book))

                setupCharts(pieChartRating, pieChartLendState, pieChartReadState, list)

                // The OK button's empty handler still closes the dialog, which is the dialog's
                // default on a button press.
                builder.setTitle(R.string.library_info)
                        .setPositiveButton(
                                R.string.ok
                        ) { dialog, _ ->
                        }
                val dialog = builder.create()
                dialog.show()
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * On a change to landscape or portrait, a fresh staggered grid with the recomputed column
     * count replaces the layout manager; any other orientation value leaves the grid as it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                b.booksList.setLayoutManager(StaggeredGridLayoutManager(
                        ActivityHelper.getColumnCount(requireActivity().applicationContext),
                        StaggeredGridLayoutManager.VERTICAL
                ).apply {
                    setGapStrategy(
                            StaggeredGridLayoutManager.GAP_HANDLING_NONE
                    )
                })
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                b.booksList.setLayoutManager(StaggeredGridLayoutManager(
                        ActivityHelper.getColumnCount(requireActivity().applicationContext),
                        StaggeredGridLayoutManager.VERTICAL
                ).apply {
                    setGapStrategy(
                            StaggeredGridLayoutManager.GAP_HANDLING_NONE
                    )
                })
            }
        }
    }

    /**
     * Resets the search text, attaches the RecyclerView and observes allBooks for the lifetime of
     * the view. viewCreated marks the first emission after each view creation, so ads are set up
     * once per view and later emissions only show change snackbars.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Logger.d(this, "OnActivityCreated")

        searchQuery = ""
        val viewCreated: AtomicReference<Boolean> = AtomicReference(true)

        setupRecyclerView()
        bookViewModel.allBooks
                .observe(viewLifecycleOwner, Observer { allBooks -> // update ui
                    if (allBooks != null) {
                        // -1 means the adapter had no original list yet, so no change snackbar can
                        // be worked out.
                        var originalItemCount = -1
                        if (booksAdapter!!.hasOriginalList()) {
                            originalItemCount = booksAdapter!!.originalList.size
                        }
                        if (booksAdapter!!.hasOriginalList()) {
                            booksAdapter?.originalList?.toList()
                        }

                        // bookList is not cleared in onDestroyView, so firstLoad is true only on
                        // the first emission in this fragment instance.
                        val firstLoad = bookList == null
                        booksAdapter!!.originalList = allBooks

                        bookList = applyFilters()

                        // An active search is applied again to the new data; without one, the
                        // filtered list is shown directly.
                        if (searchQuery != "") {
                            booksAdapter!!.getFilter().filter(searchQuery);
                        } else {
                            booksAdapter!!.submitList(bookList)
                        }

                        // Later emissions for the same view compare sizes. For example, 10 to 11
                        // books shows "added book", 10 to 13 shows "added books" and 10 to 9 shows
                        // "removed". An equal count shows nothing. The early return skips the ad
                        // setup.
                        if (!firstLoad && !viewCreated.get()) {
                            if (originalItemCount != -1) {
                                if (originalItemCount + 1 == allBooks.size) Snackbar.make(b.coordinator, R.string.snackbar_added_book, Snackbar.LENGTH_SHORT).show()
                                else if (originalItemCount < allBooks.size) Snackbar.make(b.coordinator, R.string.snackbar_added_books, Snackbar.LENGTH_SHORT).show()
                                else if (originalItemCount > allBooks.size) Snackbar.make(b.coordinator, R.string.snackbar_removed_book, Snackbar.LENGTH_SHORT).show()
                            }
                            return@Observer
                        }

                        // Ads are only set up for non-premium users with more than 2 books after
                        // filtering. The consent request runs only while MyApp.adsDisabled is
                        // false and then sets it, so later views skip it and only show the banner.
                        if (bookList!!.size > 2 && !MyApp.requireSettings().isPremium) {
                            if (!MyApp.adsDisabled) {
                                requestConsentUpdate()
                                MyApp.adsDisabled = true
                            }
                            showBannerAd()
                        } else b.adContainer.adContainerLayout.setVisibility(View.GONE)

                        // Cleared after the first full pass, so the next emission for this view
                        // counts as a change.
                        viewCreated.set(false)
                    }
                })
    }

    /**
     * Builds the themed loading dialog and keeps it in loadingDialog so the searchResults observer
     * can close it. Each call replaces the stored reference.
     */
    private fun showLoadingDialog() {
        val builder: AlertDialog.Builder
        val settings = MyApp.requireSettings()

        builder = if (settings.isSystemInDarkMode(requireActivity())) {
            if (settings.isDarkerMode) {
                AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
            } else AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
        } else AlertDialog.Builder(requireActivity(), R.style.DialogRegular)

        val inflater = requireActivity().layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_layout_loading_book, null)
        builder.setView(dialogLayout)

        builder.setTitle(R.string.loading)
        loadingDialog = builder.create()
        loadingDialog!!.show()
    }

    /**
     * Passes the book to the options sheet under "book" and shows the sheet in
     * childFragmentManager. This fragment is the BookOptionsSheet.BookItemClickListener whose
     * onOptionSelected handles Edit, Lend and Delete.
     */
    override fun onBookLongClick(entry: Book) {
        val bookOptionsSheet = BookOptionsSheet.newInstance(Bundle().apply { putSerializable("book", entry) })
        bookOptionsSheet.show(childFragmentManager, bookOptionsSheet.tag)
    }
}
