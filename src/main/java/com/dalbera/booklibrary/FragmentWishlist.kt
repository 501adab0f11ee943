/*
 * Shows the wishlist books in a staggered grid and offers several ways to add one: a barcode scan,
 * a typed ISBN, or navigation to the web-search and manual-entry screens. It can also share a
 * selection of books as plain text. Book lists come from the activity-scoped BookViewModel's
 * wishlistBooks observer into onBooksLoaded, which sorts them, reapplies any search text and
 * passes them to BooksAdapter. The adapter reports clicks and empty or non-empty states back
 * through the BookActionListener methods. An ISBN from a scan or from the typed-ISBN dialog goes
 * through startIsbnSearch to runSearch, which watches searchResults and moves to the confirm
 * screen on the first book found. The view binding exists only between onCreateView and
 * onDestroyView, and every view access goes through requireBinding.
 */
package com.dalbera.booklibrary

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.AlertDialog.Builder
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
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
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation.findNavController
import androidx.recyclerview.widget.RecyclerView.AdapterDataObserver
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.zxing.integration.android.IntentIntegrator
import com.dalbera.booklibrary.filter.SortOrder
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Picasso
import app.adapters.BooksAdapter
import app.binding.BooksBinding
import app.booksearch.ActivityHelper
import app.booksearch.BookSortComparator
import app.booksearch.IsbnLookup
import app.booksearch.Logger
import app.booksearch.SearchResult
import app.dialog.BookDialogFragment
import listeners.PremiumListener
import listeners.BookActionListener
import navargs.FragmentWishlistDirections
import app.booklibrary.dao.BookViewModel
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

class FragmentWishlist : Fragment(), BookActionListener, BookDialogFragment.BookDialogListener {
    /**
     * Sort choice index: 0 sorts by creation date, 1 by title, 2 by author, and any other value
     * leaves the comparator as constructed. It matches the spinner position in the filter dialog.
     */
    private var sortOrder = 0
    /**
     * Current search text. onBooksLoaded reapplies the adapter filter whenever this is not the
     * empty string.
     */
    private var searchQuery: String? = null
    private lateinit var booksAdapter: BooksAdapter
    private lateinit var bookViewModel: BookViewModel
    /**
     * Non-null only between onCreateView and onDestroyView; requireBinding throws outside that
     * span.
     */
    private var binding: BooksBinding? = null
    /**
     * Loading dialog created by showLoadingDialog. runSearch cancels or dismisses it once results
     * arrive.
     */
    private var dialog: AlertDialog? = null
    /**
     * Saved in onCreateOptionsMenu. Until then showMenuItem and hideMenuItem do nothing.
     */
    private var menu: Menu? = null
    /**
     * Latest list delivered by the view model. sortBooks reorders this same list object in place,
     * and it is what the share count and the library-info dialog read.
     */
    private var books: List<Book>? = null
    /**
     * When true, the next onResume, or a search that finds nothing, opens the scanner again and
     * clears the flag. It is set after a rejected typed ISBN and after each search in multi-scan
     * mode.
     */
    private var scanOnResume = false
    /**
     * ISBN taken from a scan or from the typed dialog. runSearch passes it to the view model with
     * !!.
     */
    private var isbn: String? = ""
    private var consentForm: ConsentForm? = null
    private var analytics: FirebaseAnalytics? = null
    /**
     * Hosting activity, cast in onAttach; used to start the premium purchase.
     */
    private var callbacks: PremiumListener? = null
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Scoped to the activity, so every fragment of that activity shares this BookViewModel,
        // including its search results.
        bookViewModel = ViewModelProvider(requireActivity()).get(
            BookViewModel::class.java
        )
        Logger.logDebug(this,"OnCreate")
        sortOrder = MyApp.requireSettings().filterWBooksSortBy
        books = ArrayList()
        booksAdapter = BooksAdapter(this)
        // On every insertion the list first jumps to the first inserted position and then
        // smooth-scrolls with TopSmoothScroller, so the new item ends up aligned to the top.
        booksAdapter.registerAdapterDataObserver(object : AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                requireBinding().booksList.layoutManager!!.scrollToPosition(positionStart)
                val smoothScroller = TopSmoothScroller(
                    requireContext()
                )
                smoothScroller.targetPosition = positionStart
                requireBinding().booksList.layoutManager!!.startSmoothScroll(smoothScroller)
            }
        })
        analytics = FirebaseAnalytics.getInstance(requireContext())
        scanOnResume = false
        // A back press first closes an expanded search view. Only when search is already closed
        // does the callback disable itself and dispatch the back press again. Disabling it first
        // stops the dispatcher from calling this callback a second time, so the default back
        // handling runs.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val searchView =
                        menu?.findItem(R.id.search_badge)?.actionView as SearchView?
                    if (searchView != null && !searchView.isIconified) {
                        searchView.isIconified = true
                    } else {
                        this.isEnabled = false
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        // Passing this fragment as lifecycle owner keeps the callback active only while the
        // fragment is started and removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Gives the four floating buttons their icons and routes their clicks to fabClickListener,
     * which dispatches on the view id.
     */
    private fun setupFabs() {
        requireBinding().fab1.setImageResource(R.drawable.ic_barcode_black)
        requireBinding().fab2.setImageResource(R.drawable.ic_search_black)
        requireBinding().fab3.setImageResource(R.drawable.ic_edit_black)
        requireBinding().fab4.setImageResource(R.drawable.ic_dialpad_black)
        requireBinding().fab1.setOnClickListener(fabClickListener)
        requireBinding().fab2.setOnClickListener(fabClickListener)
        requireBinding().fab3.setOnClickListener(fabClickListener)
        requireBinding().fab4.setOnClickListener(fabClickListener)
        requireBinding().menu.setOnMenuButtonClickListener {
            requireBinding().menu.toggle(true)
        }
    }

    private fun showLoadingDialog(){
        // The darker dialog theme is used only when the system is in dark mode and the darker-mode
        // setting is on; otherwise the regular theme is used.
        val builder = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) {
            Builder(requireActivity(), R.style.DialogDarkerTheme)
        } else {
            Builder(requireActivity(), R.style.DialogRegular)
        }
            val dialogLayout = requireActivity().layoutInflater.inflate(R.layout.dialog_layout_loading_book, null)
        builder.setView(dialogLayout)
        builder.setTitle(R.string.loading)
        // Kept in the dialog field so runSearch can close this dialog when results arrive.
        dialog = builder.create()
        dialog?.show()
    }

    /**
     * Sorts books in place with BookSortComparator. The field must be non-null. For example,
     * sortOrder 2 sorts by AUTHOR.
     */
    private fun sortBooks() {
        val sortComparator = BookSortComparator()
        when (sortOrder) {
            0 -> sortComparator.setSortBy(SortOrder.DATE_CREATED)
            1 -> sortComparator.setSortBy(SortOrder.TITLE)
            2 -> sortComparator.setSortBy(SortOrder.AUTHOR)
            else -> {}
        }
        Collections.sort(books!!, sortComparator)
    }

    private fun requestConsent() {
        // Premium users skip consent entirely. For others the consent status is refreshed, and the
        // form is built only when the location is in the EEA or unknown and the status is still
        // UNKNOWN.
        if (!MyApp.requireSettings().isPremium) {
            val consentInformation =
                ConsentInformation.getInstance(context)
            val publisherIds = arrayOf("pub-0000000000000000")
            consentInformation.requestConsentInfoUpdate(
                publisherIds,
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        if (ConsentInformation.getInstance(context)
                                .isRequestLocationInEeaOrUnknown
                        ) {
                            if (consentStatus == ConsentStatus.UNKNOWN) {
                                buildConsentForm()
                            }
                        }
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        // The callback can arrive after the fragment is detached, and getString
                        // needs an attached fragment, so the toast is skipped then. The error is
                        // logged in either case.
                        if (isAdded) {
                            Toast.makeText(
                                context,
                                getString(R.string.toast_consent_error_update),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        Logger.logError(
                            this,
                            errorDescription
                        )
                    }
                })
        }
    }

    /**
     * One listener handles all four floating buttons and the share button, dispatching on the
     * clicked view's id.
     */
    @SuppressLint("InflateParams")
    private val fabClickListener = View.OnClickListener { v: View ->
        val prefs =
            requireContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        when (v.id) {
            R.id.fbtn_share -> {
                val selectedBooks = booksAdapter.selectedBooks()
                // Nothing is shared when no book is selected.
                if (selectedBooks.size > 0) {
                    val text: StringBuilder = StringBuilder(getString(R.string.wishlist_msg_p1))
                    for (book in selectedBooks) {
                        // Each book adds a blank line, then "title - authors", then an ISBN line
                        // only when the ISBN has 10 or 13 characters. A 9-character value, for
                        // example, is left out.
                        var bookString = "\n\n" + book.title + " - " + book.authorsString

                        if(book.isbn.length == 10 || book.isbn.length == 13) {
                            bookString += "\nISBN:" + book.isbn
                        }

                        text.append(bookString)
                    }
                    // The final text is the opening message, the book entries, the closing message
                    // and a store link. It is sent as text/plain through a chooser, so the user
                    // picks the target app.
                    val shareText = text.toString() + "\n\n" + getString(R.string.wishlist_msg_p2) +
                            "\nhttps://play.google.com/store/apps/details?id=com.example.booklibrary"
                    val sharingIntent = Intent(Intent.ACTION_SEND)
                    sharingIntent.type = "text/plain"
                    sharingIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        shareText
                    )
                    startActivity(
                        Intent.createChooser(
                            sharingIntent,
                            getString(R.string.chooser_share_wish_list)
                        )
                    )
                }
            }
            R.id.fab1 ->{
                // Each menu action closes the floating menu first.
                requireBinding().menu.toggle(false)
                startBarcodeScan()
            }
            R.id.fab2 ->{
                requireBinding().menu.toggle(false)
                // Both navigation actions pass the string "FragmentWishlist" as their argument.
                findNavController(requireView()).navigate(FragmentWishlistDirections.actionWishlistFragmentToNewBookWebFragment("FragmentWishlist"))
            }
            R.id.fab3 ->{
                requireBinding().menu.toggle(false)
                findNavController(requireView()).navigate(FragmentWishlistDirections.actionWishlistFragmentToNewBookManuallyFragment("FragmentWishlist"))
            }
            // Shows a dialog for typing an ISBN.
            R.id.fab4 -> {
                requireBinding().menu.toggle(false)
                val builder = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) {
                    Builder(requireActivity(), R.style.DialogDarkerTheme)
                } else {
                    Builder(requireActivity(), R.style.DialogRegular)
                }
                val dialogLayout = requireActivity().layoutInflater.inflate(R.layout.dialog_layout_isbn, null)
                builder.setView(dialogLayout)
                val text = dialogLayout.findViewById<EditText>(R.id.dialog_input)
                // The OK and X buttons get null listeners here and real ones in the show listener.
                // A listener set on the button itself replaces the builder's auto-dismiss, so the
                // dialog stays open until di.cancel() is called.
                builder.setTitle(R.string.isbn)
                        .setMessage(R.string.dashes_can_be_ignored)
                    .setPositiveButton(R.string.ok, null)
                    .setNeutralButton("X",null)
                    .setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface, _: Int -> dialogInterface.cancel() }

                    val alertDialog = builder.create()

                // OK is enabled only at lengths 10 and 13. Typing 9 characters leaves it disabled,
                // the 10th enables it, and an 11th disables it again.
                text.addTextChangedListener(object:TextWatcher{
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }

                    override fun afterTextChanged(s: Editable) {
                        if(text.text.length == 10 || text.text.length == 13 ) {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        } else {
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                        }
                    }

                })

                    // getButton returns the buttons only after the dialog has been shown, so the
                    // button listeners are attached here.
                    alertDialog.setOnShowListener { di ->
                        alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                            .setOnClickListener { view: View? ->
                                text.setText(
                                    text.text.toString() + "X"
                                )
                                // After X is appended, the cursor moves to the end so typing
                                // continues after it.
                                text.setSelection(text.text.length)
                            }
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener { view: View? ->
                                isbn = text.text.toString()
                                ActivityHelper.hideKeyboard(
                                    requireActivity()
                                )
                                // Only lengths 10 and 13 can reach this point, because OK is
                                // disabled otherwise. A failed checksum shows a toast, sets
                                // scanOnResume and returns without closing the dialog.
                                if (isbn!!.length == 13 && !ActivityHelper.isValidIsbn13(isbn!!) ||
                                    isbn!!.length == 10 && !ActivityHelper.isValidIsbn10(isbn!!)
                                ) {
                                    Toast.makeText(
                                        context,
                                        resources.getString(R.string.toast_isbn_not_valid),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    scanOnResume = true
                                    return@setOnClickListener
                                }
                                // canMakeRequest gates the lookup with the analytics instance.
                                // When it refuses, the daily-limit toast is shown, and the dialog
                                // is closed either way.
                                if (ActivityHelper.canMakeRequest(analytics)) {
                                    ActivityHelper.hideKeyboard(
                                        requireActivity()
                                    )
                                    startIsbnSearch()
                                } else {
                                    Toast.makeText(
                                        context,
                                        resources.getString(R.string.toast_daily_limit_reached),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                di.cancel()
                            }
                    }
                // Asks for the keyboard to be visible when the dialog window appears. This is set
                // before show.
                alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                alertDialog.show()
                // OK starts disabled. This must come after show, because getButton has no button
                // before then.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                // Posting defers showSoftInput until the focus change has been handled.
                // requestFocus below then triggers the listener.
                text.onFocusChangeListener = View.OnFocusChangeListener { view: View, hasFocus: Boolean ->
                    text.post {
                        val inputManager =
                            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputManager.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
                text.requestFocus()
            }
        }
    }

    /**
     * Builds a consent form offering personalized ads, non-personalized ads and an ad-free option.
     * The form is stored in consentForm before load() so that onConsentFormLoaded can show it once
     * loading completes.
     */
    private fun buildConsentForm() {
        var url: URL? = null
        try {
            url = URL("https://privacy.example/legal")
        } catch (e: MalformedURLException) {
            // A malformed URL is only recorded, and the form is then built with a null URL.
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        if (isAdded) {
            val form = ConsentForm.Builder(context, url)
                .withListener(object : ConsentFormListener() {
                    // The ad-free choice starts the premium purchase; if that throws, the form is
                    // built again to ask once more. Other choices store "consent" as 0 for
                    // non-personalized or 1 for personalized and show a toast. Any other status
                    // stores nothing.
                    private fun handleConsentResult(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                        if (isAdded) {
                            if (userPrefersAdFree) {
                                try {
                                    callbacks!!.purchase("premium")
                                } catch (e: Exception) {
                                    buildConsentForm()

                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }
                            } else {
                                val prefs = requireActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE)
                                val editor = prefs.edit()
                                if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                    editor.putInt("consent", 0)
                                    Toast.makeText(context, getString(R.string.toast_non_personalized_success), Toast.LENGTH_LONG).show()
                                } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                                    editor.putInt("consent", 1)
                                    Toast.makeText(context, getString(R.string.toast_personalized_success), Toast.LENGTH_LONG).show()
                                }
                                editor.apply()
                            }
                        }
                    }

                    override fun onConsentFormLoaded() {
                        // The form may finish loading after the fragment is detached, and then it
                        // is not shown.
                        if (isAdded) {
                            consentForm?.run {
                                this.show()
                            }
                        }
                    }

                    override fun onConsentFormOpened() {}
                    override fun onConsentFormClosed(consentStatus: ConsentStatus, b: Boolean?) {
                        handleConsentResult(consentStatus, b!!)
                    }

                    override fun onConsentFormError(errorDescription: String) {
                        // Form errors are only recorded; the user sees nothing.
                        FirebaseCrashlytics.getInstance().recordException(Exception(errorDescription))
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build()
            consentForm = form
            form.load()
        }
    }

    /**
     * Throws NullPointerException before onCreateView and after onDestroyView, when binding is
     * null.
     */
    private fun requireBinding(): BooksBinding {
        return binding!!
    }

    /**
     * Makes the ad area visible, starts the placeholder animation and asks the application to
     * attach its ad view into the container. The remove-ads button starts the premium purchase.
     */
    private fun loadAds() {
        Logger.logDebug(this, "load google ad")
        requireBinding().adContainer.adLayout.visibility = View.VISIBLE
        requireBinding().adContainer.adPlaceholder.startLoading()
        (requireActivity().application as MyApp).attachAdTo(
            requireBinding().adContainer.linLayoutAdContainer
        )
        requireBinding().adContainer.btnRemoveAds.setOnClickListener { v: View -> onPremiumClick(v) }
    }

    //region OnClick Listeners
    private fun onPremiumClick(v: View) {
        // Requires onAttach to have run; otherwise callbacks is null and the !! throws.
        callbacks!!.purchase("premium")
    }

    //endregion
    private fun onBooksLoaded(viewCreated: AtomicReference<Boolean>, books: List<Book>?) {
        if(books != null) {
            // The old size is -1 when the adapter has no books yet. The old list is copied before
            // setBooks replaces it, so it can still be compared with the new one afterwards.
            val oldListSize: Int = if (booksAdapter.hasBooks()) {
                booksAdapter.allBooks().size
            } else {
                -1
            }
            val oldBooks: List<Book>? = if (booksAdapter.hasBooks()) {
                booksAdapter.allBooks().toMutableList()
            } else {
                null
            }
            val firstLoad = this.books == null
            booksAdapter.setBooks(books)
            this.books = books
            sortBooks()
            // Non-empty search text is reapplied as a filter; otherwise the whole sorted list is
            // shown.
            if (searchQuery != "") {
                booksAdapter.filter.filter(searchQuery)
            } else {
                booksAdapter.updateBooks(this.books)
            }
            if (this.books!!.isNotEmpty()) {
                showMenuItem(R.id.btn_share)
            }
            // Reports changes made after the first load
            if (!firstLoad && !viewCreated.get()) {
                // Each size change picks its own message. From 4 books, 5 means one added, 7 means
                // several added, and 3 means one removed. Equal sizes lead to a pairwise check
                // instead.
                if (oldListSize != -1) {
                    if (oldListSize + 1 == books.size) {
                        Snackbar.make(
                            requireBinding().coordinator,
                            R.string.snackbar_added_book,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } else if (oldListSize < books.size) {
                        Snackbar.make(
                            requireBinding().coordinator,
                            R.string.snackbar_added_books,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    } else if (oldListSize == books.size) {
                        // A book was updated
                        var update = true
                        // Books are compared by position with equalsIgnoreRating. The edited
                        // snackbar appears only when some pair differs in more than its rating, so
                        // a rating-only change shows nothing.
                        for (i in oldBooks!!.indices) {
                            if (!books[i].equalsIgnoreRating(oldBooks[i])) {
                                update = false
                                break
                            }
                        }
                        if (!update) {
                            Snackbar.make(
                                requireBinding().coordinator,
                                R.string.snackbar_edited_book,
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    } else if (oldListSize > books.size) {
                        Snackbar.make(
                            requireBinding().coordinator,
                            R.string.snackbar_removed_book,
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
                return
            }

            // Ads are shown only to non-premium users with more than two books. Consent is
            // requested only while MyApp.adsDisabled is false, and the flag is then set, so the
            // request runs once for as long as the flag stays set.
            if (this.books!!.size > 2 && !MyApp.requireSettings().isPremium) {
                if (!MyApp.adsDisabled) {
                    requestConsent()
                    MyApp.adsDisabled = true
                }
                loadAds()
            } else {
                requireBinding().adContainer.adLayout.visibility = View.GONE
            }
            // Cleared so that later deliveries to this observer report changes through the
            // snackbar branch.
            viewCreated.set(false)
        }
    }

    /**
     * Collapses the search view when the keyboard's search action fires. It returns false so the
     * default editor handling still runs.
     */
    private fun onSearchAction(
        searchView: SearchView,
        editText: TextView,
        actionId: Int,
        keyEvent: KeyEvent?
    ): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            searchView.clearFocus()
            searchView.isIconified = true
        }
        return false
    }

    /**
     * The deletion reaches this screen as a shorter list through the wishlistBooks observer, where
     * onBooksLoaded shows the removed snackbar.
     */
    private fun onDeleteConfirmed(book: Book, dialog: DialogInterface, which: Int) {
        ActivityHelper.hideKeyboard(requireActivity())
        bookViewModel.deleteBook(book)
    }

    /**
     * Saves the spinner choice as the stored default sort without changing the current sortOrder.
     * The saved icon then fades in for 500 ms, stays for 2000 ms, fades out for 500 ms and is set
     * to GONE.
     */
    private fun onFilterSaved(spinner: Spinner, savedIcon: ImageView, v: View) {
        MyApp.requireSettings().filterWBooksSortBy = spinner.selectedItemPosition
        savedIcon.visibility = View.VISIBLE
        savedIcon.alpha = 0f
        savedIcon.animate().alpha(1f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    val handler = Handler(Looper.getMainLooper())
                    val runnable = Runnable {
                        savedIcon.animate().alpha(0f).setDuration(500).setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        super.onAnimationEnd(animation)
                                        savedIcon.visibility = View.GONE
                                    }
                                })
                    }
                    handler.postDelayed(runnable, 2000)
                }
            })
    }

    /**
     * Applies the chosen sort to the current list only. It is stored as the default only through
     * the save button.
     */
    private fun onSortConfirmed(spinner: Spinner, dialog: DialogInterface, which: Int) {
        Snackbar.make(
            requireBinding().coordinator,
            R.string.snackbar_filter_applied,
            Snackbar.LENGTH_LONG
        ).show()
        sortOrder = spinner.selectedItemPosition
        sortBooks()
        booksAdapter.notifyDataSetChanged()
        booksAdapter.updateBooks(books)
    }

    /**
     * Pull-to-refresh reloads nothing; the spinner is simply stopped 300 ms later.
     */
    private fun onRefreshRequested() {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ stopRefreshing() }, 300)
    }

    private fun stopRefreshing() {
        // The delayed call may run after the fragment is detached, and then the binding is left
        // alone.
        if (isAdded) {
            requireBinding().refreshLayout.isRefreshing = false
        }
    }

    /**
     * Opens the scanner for one-dimensional barcodes with camera 0, no beep, the barcode image
     * kept, orientation unlocked and the custom capture activity. The scanned text comes back
     * through onActivityResult.
     */
    private fun startBarcodeScan() {
        IntentIntegrator.forSupportFragment(this)
                .setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES)
                .setPrompt(getString(R.string.scan_a_barcode))
                .setCameraId(0)
                .setBeepEnabled(false)
                .setBarcodeImageEnabled(true)
                .setOrientationLocked(false)
                .setCaptureActivity(CustomScannerActivity::class.java)
                .initiateScan()
    }

    /**
     * Posting runSearch to the main looper makes it run after the current click or result handling
     * has finished, with the keyboard already hidden.
     */
    private fun startIsbnSearch() {
        ActivityHelper.hideKeyboard(requireActivity())
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ runSearch() }, 1)
    }

    /**
     * Shows the loading dialog, empties the shared search results (their value must be non-null),
     * watches them and then starts the lookup. Each emission is checked in turn for all sources
     * failing, all sources finding nothing, and a found book.
     */
    private fun runSearch() {
        showLoadingDialog()
        bookViewModel.searchResults.value!!.clear()
        // An earlier search that found nothing left its observer; it goes first.
        bookViewModel.searchResults.removeObservers(viewLifecycleOwner)
        bookViewModel.searchResults.observe(
            viewLifecycleOwner
        ) { results: ArrayList<SearchResult> ->
            val foundBooks = results.mapNotNull { it.book }
            val errorCount = results.count { it.isError }
            // Five entries flagged by isError close the loading dialog and show the connectivity
            // toast; the rest of this emission is skipped.
            if (errorCount == IsbnLookup.SOURCES && isAdded) {
                dialog!!.cancel()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.check_internet),
                    Toast.LENGTH_LONG
                ).show()
                return@observe
            }
            // When every source found no book, the no-results toast is shown and the scanner
            // reopens if scanOnResume is set. No return is needed here, because foundBooks is then
            // empty and the loop below does nothing.
            val nullCount = results.count { it.book == null }
            if(nullCount == IsbnLookup.SOURCES && isAdded) {
                dialog!!.cancel()
                Toast.makeText(
                    requireContext(),
                    getString(R.string.no_results),
                    Toast.LENGTH_LONG
                ).show()
                if(scanOnResume){
                    Logger.logDebug(this,"open scanner")
                    startBarcodeScan()
                    scanOnResume = false
                }
            }
            // Only the first found book matters: the loop dismisses the dialog, moves to the
            // confirm screen and stops observing. A detached fragment does nothing.
            for (book in foundBooks) {
                if (!isAdded) {
                    continue
                }
                dialog!!.dismiss()
                // Navigation happens only while the wishlist is still the current destination,
                // because the action is defined from that destination.
                if (findNavController(requireView()).currentDestination != null && findNavController(requireView()).currentDestination!!.id == R.id.wishlistFragment) {
                    findNavController(requireView()).navigate(FragmentWishlistDirections.actionWishlistFragmentToConfirmBooksFragment())
                }
                bookViewModel.searchResults.removeObservers(viewLifecycleOwner)
                break
            }
        }
        bookViewModel.searchIsbn(isbn!!, true)
        // In multi-scan mode the scanner reopens on the next onResume, for example on returning
        // from the confirm screen.
        if(MainActivity.multiScan){
            scanOnResume = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returns null for results that are not from the scanner. contents is null when the scan
        // was cancelled, and then nothing happens.
        val scanResult = IntentIntegrator.parseActivityResult(
                requestCode,
                resultCode,
                data
        )
        if (scanResult != null && scanResult.contents != null) {
            // Trims whitespace and control characters, everything up to and including the space
            // character, from both ends.
            isbn = scanResult.contents.trim { it <= ' ' }
            // The checksum is checked only at lengths 13 and 10. Values of any other length go to
            // the search unchecked.
            if (isbn!!.length == 13 && !ActivityHelper.isValidIsbn13(isbn!!)) {
                Toast.makeText(
                    context,
                    resources.getString(R.string.toast_isbn_not_valid),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            if (isbn!!.length == 10 && !ActivityHelper.isValidIsbn10(isbn!!)) {
                Toast.makeText(
                    context,
                    resources.getString(R.string.toast_isbn_not_valid),
                    Toast.LENGTH_LONG
                ).show()
                return
            }
            if (ActivityHelper.canMakeRequest(analytics)) {
                startIsbnSearch()
                return
            }
            Toast.makeText(
                context,
                resources.getString(R.string.toast_daily_limit_reached),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement PremiumListener.
        callbacks = context as PremiumListener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                // A new layout manager picks up the column count for the new orientation.
                val portraitLayoutManager = StaggeredGridLayoutManager(
                    ActivityHelper.getColumnCount(requireContext()),
                    StaggeredGridLayoutManager.VERTICAL
                )
                portraitLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
                requireBinding().booksList.layoutManager = portraitLayoutManager
            }

            Configuration.ORIENTATION_LANDSCAPE -> {
                val landscapeLayoutManager = StaggeredGridLayoutManager(
                    ActivityHelper.getColumnCount(requireContext()),
                    StaggeredGridLayoutManager.VERTICAL
                )
                landscapeLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
                requireBinding().booksList.layoutManager = landscapeLayoutManager
            }
            else -> {}
        }
    }

    /**
     * GAP_HANDLING_NONE stops the staggered grid from moving items between columns to fill gaps.
     * setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
     */
    private fun setupRecyclerView() {
        if (isAdded) {
            val layoutManager = StaggeredGridLayoutManager(
                ActivityHelper.getColumnCount(requireContext()),
                StaggeredGridLayoutManager.VERTICAL
            )
            layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
            requireBinding().booksList.layoutManager = layoutManager
            requireBinding().booksList.adapter = booksAdapter
            requireBinding().booksList.setHasFixedSize(true)
        }
    }

    /**
     * Resets the search text and creates a fresh viewCreated flag for each new view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        searchQuery = ""
        // Stays true until the first load, so that load shows no change snackbar
        val viewCreated = AtomicReference(true)
        setupRecyclerView()
        // Tied to the view's lifecycle, so the observer is removed when the view is destroyed and
        // re-added for the next view.
        bookViewModel.wishlistBooks.observe(
                viewLifecycleOwner
        ) { books: List<Book>? ->
            onBooksLoaded(
                viewCreated,
                books
            )
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            bundle: Bundle?
    ): View {
        binding = BooksBinding.inflate(inflater, parent, false)
       return requireBinding().root
    }

    /**
     * The menu is cleared first so that re-creation does not add duplicate items. Done is hidden,
     * and share is hidden while the adapter shows no books.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        this.menu = menu
        menu.clear()
        menuInflater.inflate(R.menu.menu_simple_filter, menu)
        hideMenuItem(R.id.btn_done)
        val searchItem = menu.findItem(R.id.search_badge)
        if(booksAdapter.currentList.size==0){
            hideMenuItem(R.id.btn_share)
        }
        val searchView = searchItem.actionView as SearchView
        searchView.imeOptions = EditorInfo.IME_ACTION_DONE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextChange(query: String): Boolean {
                searchQuery = query
                // Non-empty text filters in lowercase; clearing the text restores the full sorted
                // list instead of filtering.
                if (query.length > 0) {
                    booksAdapter.filter.filter(query.lowercase(Locale.ROOT))
                } else {
                    booksAdapter.updateBooks(books)
                }
                return true
            }

            override fun onQueryTextSubmit(newText: String): Boolean {
                // Returning false leaves submission to SearchView's default handling.
                return false
            }
        })
        val editText = searchView.findViewById<EditText>(R.id.search_src_text)
        // The search field's editor action is routed to onSearchAction.
        editText.setOnEditorActionListener { editText: TextView, actionId: Int, keyEvent: KeyEvent? -> onSearchAction(
                searchView,
                editText,
                actionId,
                keyEvent
            ) }

        super.onCreateOptionsMenu(menu, menuInflater)
    }

    /**
     * The adapter outlives the view, so it is detached from the RecyclerView here. Image requests
     * tagged "WBooksAdapter" are cancelled, and the application's shared ad view is removed from
     * this container and loses its listener before the binding is dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        requireBinding().booksList.adapter = null
        Picasso.with(requireContext()).cancelTag("WBooksAdapter")
        requireBinding().booksList.adapter = null
        val adView = (requireActivity().application as MyApp).adView
        if (adView != null) {
            requireBinding().adContainer.linLayoutAdContainer.removeAllViews()
            adView.adListener = null
        }
        binding = null
    }

    @SuppressLint("InflateParams")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                val builder = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) {
                    Builder(requireActivity(), R.style.DialogDarkerTheme)
                } else {
                    Builder(requireActivity(), R.style.DialogRegular)
                }
                // The spinner starts at the current sortOrder. Save persists the choice through
                // onFilterSaved, and OK applies it through onSortConfirmed.
                val dialogLayout = layoutInflater.inflate(R.layout.dialog_layout_filter_sortby, null)
                builder.setView(dialogLayout)
                val spinnerSortBy = dialogLayout.findViewById<Spinner>(R.id.sp_sort_by)
                val saveButton = dialogLayout.findViewById<Button>(R.id.btn_save_filter)
                val savedIcon = dialogLayout.findViewById<ImageView>(R.id.iv_saved)
                val sortAdapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_spinner_item,
                        resources.getStringArray(R.array.filter_sort_by_books)
                )
                sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerSortBy.adapter = sortAdapter
                spinnerSortBy.setSelection(sortOrder)
                saveButton.setOnClickListener {v:View -> onFilterSaved(spinnerSortBy, savedIcon, v) }
                builder.setTitle(R.string.filter)
                        .setPositiveButton(R.string.ok) { dialog: DialogInterface, which: Int -> onSortConfirmed(
                            spinnerSortBy,
                            dialog,
                            which
                        ) }
                        .create().show()
                return true
            }
            R.id.action_library_info -> {
                val builder = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) {
                    Builder(requireActivity(), R.style.DialogDarkerTheme)
                } else {
                    Builder(requireActivity(), R.style.DialogRegular)
                }
                val dialogLayout = layoutInflater.inflate(R.layout.dialog_layout_library_info, null)
                builder.setView(dialogLayout)
                val textViewAmountBooks: TextView = dialogLayout.findViewById(R.id.tv_amount_books)
                val bookCount = books?.size ?: 0
                // Only a count of exactly 1 uses the singular: 0 gives " 0 " plus the plural
                // string, and 1 gives " 1 " plus the singular.
                if (bookCount != 1) {
                    textViewAmountBooks.text =
                            " " + bookCount + " " + getString(R.string._books)
                } else {
                    textViewAmountBooks.text =
                            " " + bookCount + " " + getString(R.string.book)
                }
                builder.setTitle(R.string.library_info)
                        .setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, which: Int -> ignoreDialogClick(dialogInterface, which) }
                        .create().show()
                return true
            }
            R.id.btn_share -> {
                    // Share mode starts with an empty selection. The floating menu is hidden and
                    // the share button shown until Done reverses the menu and button changes.
                    booksAdapter.setShareMode(true)
                    booksAdapter.selectedBooks().clear()
                    booksAdapter.notifyDataSetChanged()
                    hideMenuItem(R.id.btn_share)
                    showMenuItem(R.id.btn_done)
                    requireBinding().menu.visibility = View.GONE
                    requireBinding().shareButton.show()
                    return true
            }
            R.id.btn_done -> {
                booksAdapter.setShareMode(false)
                booksAdapter.notifyDataSetChanged()
                showMenuItem(R.id.btn_share)
                hideMenuItem(R.id.btn_done)
                requireBinding().menu.visibility = View.VISIBLE
                requireBinding().shareButton.hide()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Does nothing; the dialog closes through the button's default dismissal.
     */
    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {}

    override fun onPause() {
        super.onPause()
        // The placeholder animation runs only while the ad area is visible.
        if(requireBinding().adContainer.adLayout.visibility  == View.VISIBLE){
            requireBinding().adContainer.adPlaceholder.stopLoading()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.logDebug(this, "OnResume")
        // Starts again what onPause stopped.
        if(requireBinding().adContainer.adLayout.visibility  == View.VISIBLE){
            requireBinding().adContainer.adPlaceholder.startLoading()
        }
        // Reopens the scanner requested by multi-scan mode or after a rejected typed ISBN.
        if(scanOnResume) {
            startBarcodeScan()
            scanOnResume = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ActivityHelper.hideKeyboard(requireActivity())
        Logger.logDebug(this,"OnViewCreated")
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true)
        setupFabs()
        requireBinding().shareButton.setOnClickListener(fabClickListener)
        // The ad area stays hidden until onBooksLoaded decides whether ads apply.
        requireBinding().adContainer.adLayout.visibility = View.GONE
        requireBinding().refreshLayout.setOnRefreshListener { onRefreshRequested() }
    }

    fun showMenuItem(id: Int){
        // Does nothing before the menu exists or when it has no item with this id.
        if(menu != null && menu!!.findItem(id) != null){
            menu!!.findItem(id).isVisible = true
        }
    }

    fun hideMenuItem(id: Int){
        if(menu != null && menu!!.findItem(id) != null){
            menu!!.findItem(id).isVisible = false
        }
    }

    override fun onBookLongClick(book: Book) {
        val manager = childFragmentManager
        val bundle = Bundle()
        // The book is passed under the key "book" and needs Serializable support.
        bundle.putSerializable("book", book)
        val dialog = BookDialogFragment.newInstance(bundle)
        dialog.show(manager, dialog.tag)
    }

    override fun onBookMenuItemSelected(item: String, book: Book) {
        // Only "Edit", "Received" and "Delete" are handled; any other string is ignored.
        when(item){
            "Edit" -> {
                val action = FragmentWishlistDirections.actionWishlistFragmentToEditBookFragment(book)
                findNavController(requireView()).navigate(action)
            }
            "Received" -> {
                // Sets wishListStatus to 0 and stores the change through the view model.
                book.wishListStatus = 0
                bookViewModel.update(book)
            }
            "Delete" -> {
                val builder = if(MyApp.requireSettings().isSystemInDarkMode(requireContext()) && MyApp.requireSettings().isDarkerMode) {
                    Builder(context, R.style.DialogDarkerTheme)
                } else {
                    Builder(context, R.style.DialogRegular)
                }
                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.do_you_really_want_to_delete_this_book)
                        .setPositiveButton(android.R.string.yes) { dialog: DialogInterface, which: Int -> onDeleteConfirmed(
                            book,
                            dialog,
                            which
                        ) }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            }
        }
    }

    override fun onBookClick(book: Book) {
        val action = FragmentWishlistDirections.actionWishlistFragmentToBookInfoFragment(book,true, true)
        findNavController(requireView()).navigate(action)
    }

    override fun onNotEmpty() {
        requireBinding().messageView.visibility = View.GONE
        requireBinding().noBooksImage.visibility = View.GONE
    }

    /**
     * Tells an empty wishlist apart from a search with no matches: with no books at all it shows
     * the empty-wishlist image with 50 px padding and message. Otherwise it shows the not-found
     * image and message.
     */
    override fun onEmpty() {
        if (booksAdapter.allBooks().isEmpty()) {
            requireBinding().noBooksImage.setImageResource(R.drawable.ic_book_wishlist)
            val message: String = getString(R.string.no_books_in_wishlist)
            requireBinding().messageView.visibility = View.VISIBLE
            requireBinding().messageView.text = message
            requireBinding().noBooksImage.setPadding(50, 50, 50, 50)
            requireBinding().noBooksImage.visibility = View.VISIBLE
        } else {
            requireBinding().noBooksImage.setImageResource(R.drawable.search_not_found)
            val message: String = getString(R.string.no_books_found)
            requireBinding().messageView.visibility = View.VISIBLE
            requireBinding().messageView.text = message
            requireBinding().noBooksImage.visibility = View.VISIBLE
        }
    }
}
