/*
 * Lets the user put books on one target shelf, the first shelf of the filter passed in the
 * navigation arguments. The activity-scoped BookViewModel streams every book into BooksAdapter3;
 * each time the list arrives, the adapter's selection is rebuilt from the books already on that
 * shelf. When the adapter reports a selection or deselection, the book's shelfId is changed and
 * saved back through the view model. For users who are not premium, the fragment also asks for ad
 * consent (at most once per process) and runs a banner ad whose loading follows onPause and
 * onResume. The view binding is only valid between onCreateView and onDestroyView.
 */
package com.dalbera.booklibrary

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.BaseAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.filter.Filter.FilterItem
import com.dalbera.booklibrary.room.Book
import app.adapters.BooksAdapter3
import app.binding.SelectBooksBinding
import app.booklibrary.dao.BookViewModel
import app.booksearch.ActivityHelper
import app.booksearch.Logger
import app.booksearch.ShelfItemAnimator
import app.navargs.FragmentBooksArgs
import listeners.BookSelectionListener
import listeners.PremiumListener
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference

class FragmentSelectBooks : Fragment(), BookSelectionListener {

    /**
     * The instance comes from ViewModelProvider(requireActivity()), so it is the same one other
     * fragments of this activity get.
     */
    private lateinit var bookViewModel: BookViewModel
    /**
     * Stays null until onViewCreated, and both updateBooks and the adapter callbacks dereference
     * it with !!.
     */
    private var adapter: BooksAdapter3? = null

    /**
     * Set in onAttach by casting the host context, so a host that does not implement
     * PremiumListener makes that cast throw ClassCastException.
     */
    private var listener: PremiumListener? = null

    /**
     * Set in onCreateView and cleared in onDestroyView; getBinding throws outside that window.
     */
    private var _binding: SelectBooksBinding? = null
    /**
     * Kept as a field so the load callback can call show on the same form that load was called on.
     */
    private var consentForm: ConsentForm? = null

    /**
     * Replaced by the navigation argument when one is given; shelves.first() is the target shelf
     * everywhere below, so shelves must not be empty.
     */
    private var filter: FilterItem = FilterItem()

    /**
     * Does nothing for premium users. Otherwise it refreshes the consent status and shows the form
     * only when the location is in the EEA or unknown and the status is still UNKNOWN.
     */
    private fun requestConsentUpdate() {
        if (!MyApp.requireSettings().isPremium) {
            val consentInformation = ConsentInformation.getInstance(requireContext())
            val publisherIds = arrayOf("pub-0000000000000000")
            var consentStatus: ConsentStatus = consentInformation.consentStatus
            consentInformation.requestConsentInfoUpdate(
                publisherIds,
                object : ConsentInfoUpdateListener {
                    // The reply can arrive after the fragment has been detached; the isAdded check
                    // stops requireContext from throwing in that case.
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        // User's consent status successfully updated.
                        if (isAdded) {
                            val consentInformation = ConsentInformation.getInstance(requireContext())
                            if (consentInformation.isRequestLocationInEeaOrUnknown && consentStatus == ConsentStatus.UNKNOWN) {
                                showConsentForm()
                            }
                        }
                    }

                    // A failed update is only logged, and no form is shown.
                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        // User's consent status failed to update.
                        Logger.logError(this, errorDescription)
                    }
                })
        }
    }

    /**
     * The form is built with personalized, non-personalized and ad-free choices. load works
     * asynchronously, and the form appears only in onConsentFormLoaded.
     */
    private fun showConsentForm() {
        var privacyUrl: URL?
        try {
            privacyUrl = URL("https://privacy.example/wiki/Legal")
        } catch (e: MalformedURLException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            // If the URL cannot be parsed, the builder gets null and the form is still built.
            privacyUrl = null
        }
        if (isAdded) {
            consentForm = ConsentForm.Builder(requireContext(), privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (isAdded && consentForm != null) {
                            consentForm!!.show()
                        }
                    }

                    override fun onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    // Choosing ad-free starts the premium purchase. If that throws, including a
                    // NullPointerException from an unset listener, the form is shown again and the
                    // exception is recorded. Otherwise NON_PERSONALIZED stores consent 0 and
                    // PERSONALIZED stores 1, each with a toast. Any other status leaves the
                    // setting unchanged and shows nothing.
                    override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                        if (!isAdded) {
                            return
                        }
                        if (userPrefersAdFree) {
                            try {
                                listener!!.purchase("premium")
                            } catch (e: Exception) {
                                showConsentForm()
                                FirebaseCrashlytics.getInstance().recordException(e)
                            }
                            return
                        } else {
                            if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                MyApp.requireSettings().consent = 0
                                Toast.makeText(requireContext(), getString(R.string.toast_non_personalized_success), Toast.LENGTH_LONG).show()
                            } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                                MyApp.requireSettings().consent = 1
                                Toast.makeText(requireContext(), getString(R.string.toast_personalized_success), Toast.LENGTH_LONG).show()
                            }
                        }
                    }

                    override fun onConsentFormError(errorDescription: String) {
                        FirebaseCrashlytics.getInstance()
                            .recordException(Exception(errorDescription))
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build()
            if (consentForm != null) {
                consentForm!!.load()
            }
        }
    }

    /**
     * The banner view belongs to the application and outlives this view. Emptying the container
     * detaches the banner, so attachAdTo can place it in the next view's container; clearing
     * adListener drops the listener that was set on it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val adView: BaseAdView? = (requireActivity().application as MyApp).adView
        if (adView != null) {
            getBinding().adContainer.linLayoutAdContainer.removeAllViews()
            adView.adListener = null
        }
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // The layout is only visible on the non-premium path, since premium users get GONE in
        // onViewCreated.
        if (getBinding().adContainer.adLayout.visibility == View.VISIBLE) {
            getBinding().adContainer.adController.stopLoading()
        }
    }

    /**
     * The clicked view is not used; every click requests the "premium" purchase.
     */
    private fun onBuyPremiumClick(view: View?) {
        listener!!.purchase("premium")
    }

    override fun onResume() {
        super.onResume()
        Logger.log(this, "OnResume")
        // Starts again what onPause stopped.
        if (getBinding().adContainer.adLayout.visibility == View.VISIBLE) {
            getBinding().adContainer.adController.startLoading()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as PremiumListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.log(this, "onCreate")
        super.onCreate(savedInstanceState)

        // The darker theme applies only when both the darker-mode setting and the system dark mode
        // are on. Every other combination ends with AppTheme.
        if (MyApp.requireSettings().isDarkerMode) {
            var styleId = R.style.AppThemeDarkerMode
            if (MyApp.requireSettings().isSystemInDarkMode(requireContext())) {
                requireActivity().setTheme(styleId)
            } else {
                styleId = R.style.AppTheme
                requireActivity().setTheme(styleId)
            }
        } else {
            requireActivity().setTheme(R.style.AppTheme)
        }
        var date = Calendar.getInstance()
        // This joins the year, the zero-based month and the day with separators. Any change of
        // this string resets the daily request budget to 200.
        val today = "" + date[Calendar.YEAR] + "-" + date[Calendar.MONTH] + "-" + date[Calendar.DAY_OF_MONTH]
        // This is a plain string comparison, so only the first onCreate on a new day resets the
        // budget; later ones on the same day keep the remaining count.
        if (today != MyApp.requireSettings().lastDate) {
            MyApp.requireSettings().lastDate = today
            MyApp.requireSettings().requestsLeftToday = 200
        }
        bookViewModel = ViewModelProvider(requireActivity()).get<BookViewModel>(
            BookViewModel::class.java
        )
        Logger.log(this, "OnCreate")

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(requireContext())

        // add a call back when back button is pressed
        val onBackPressedCallback: OnBackPressedCallback = BackPressCallback()
        // Registering with the fragment as lifecycle owner ties the callback to this fragment's
        // lifecycle. While it is enabled, BackPressCallback's empty handler consumes every back
        // press.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    @SuppressLint("ShowToast")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = SelectBooksBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.log(this, "OnActivityCreated")

        val isNoDB = AtomicReference(true)

        // This second observer on allBooks is also bound to the view lifecycle, but its handler
        // does nothing with the list.
        bookViewModel.allBooks.observe(
            viewLifecycleOwner
        ) { books -> onBooksLoaded(books) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Logger.log(this, "OnViewCreated")

        ActivityHelper.applyTheme(requireActivity())

        setHasOptionsMenu(true)

        val args = arguments
        if (args != null) {
            val fragmentBooksArgs = FragmentBooksArgs.fromBundle(args)
            // Clearing arguments after taking the filter means a later onViewCreated on the same
            // instance skips this block and keeps the filter already held in the field.
            if (fragmentBooksArgs.filter != null) {
                filter = fragmentBooksArgs.filter
                arguments = null
            }
        }

        if (!MyApp.requireSettings().isPremium) {
            // The flag becomes true after the first consent request, so later views skip the
            // request, but the banner is still set up every time.
            if (!MyApp.adsDisabled) {
                requestConsentUpdate()
                MyApp.adsDisabled = true
            }
            setupAdBanner()
        } else {
            getBinding().adContainer.adLayout.visibility = View.GONE
        }

        getBinding().booksList.setHasFixedSize(true)
        // The adapter receives the target shelf id; first() throws NoSuchElementException if the
        // filter has no shelves.
        adapter = BooksAdapter3(requireContext(),  this, filter.shelves.first())

        getBinding().booksList.itemAnimator = ShelfItemAnimator()
        getBinding().booksList.adapter = adapter

        // One vertical span makes a single-column list, and GAP_HANDLING_NONE stops the manager
        // from moving items to fill gaps.
        val staggeredGridLayoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        staggeredGridLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        getBinding().booksList.layoutManager = staggeredGridLayoutManager

        // Bound to viewLifecycleOwner, so the observer is removed in onDestroyView and added again
        // with the next view instead of stacking up.
        bookViewModel.allBooks.observe(
            viewLifecycleOwner
        ) { books -> updateBooks(books) }
    }

    private fun getBinding(): SelectBooksBinding{
        return _binding!!
    }

    private fun onBooksLoaded(books: List<Book>){
        // Intentionally empty.
    }

    // AdMob
    private fun setupAdBanner() {
        Logger.log(this, "load google ad")

        // The layout is made visible and loading starts before the application's banner is
        // attached to the inner container.
        getBinding().adContainer.adLayout.visibility = View.VISIBLE
        getBinding().adContainer.adController.startLoading()

        val myApp = requireActivity().application as MyApp
        val adContainerView = getBinding().adContainer.linLayoutAdContainer
        myApp.attachAdTo(adContainerView)
        getBinding().adContainer.buyPremiumButton.setOnClickListener{this.onBuyPremiumClick(it)}
    }

    /**
     * The list is copied before submitList. The selection is then cleared and refilled from the
     * same copy. For example, with target shelf 3 and books on shelves 3, 5 and 3, two books end
     * up selected.
     */
    private fun updateBooks(books: List<Book>) {
        val bookList= books.toMutableList()
        adapter!!.submitList(bookList)
        // The adapter's selection is rebuilt on every list update from the books that are on the
        // target shelf.
        val selectedBooks = adapter!!.selectedBooks
        selectedBooks.clear()
        val selectedBooksInThisShelf: MutableList<Book> = mutableListOf()
        for (book in bookList) {
            if (book.shelfId == filter.shelves.first()) {
                selectedBooksInThisShelf.add(book)
            }
        }
        selectedBooks.addAll(selectedBooksInThisShelf)
    }

    override fun onBookSelected(book: Book) {
        // Only the stored shelfId changes here; the selection is rebuilt in updateBooks the next
        // time allBooks emits.
        book.shelfId = filter.shelves.first()
        bookViewModel.update(book)
    }

    override fun onBookDeselected(book: Book) {
        // -1 means the book belongs to no shelf
        book.shelfId = -1
        bookViewModel.update(book)
    }
}
