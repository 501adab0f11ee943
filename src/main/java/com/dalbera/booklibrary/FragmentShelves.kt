/*
 * Shows the user's shelves as a single-column list and handles every shelf action, whether it
 * comes from the list or from an options sheet. The BookViewModel is shared with the activity and
 * supplies shelves with their books. Each emission is mapped to ShelfItem values, each with a book
 * count, and submitted to ShelfAdapter. Rename, delete and create dialogs write back through the
 * same view model. onAttach must cast the host to PremiumListener before any purchase click, and
 * onCreate must fetch the view model before onViewCreated observes it. For non-premium users the
 * view also requests ad consent and hosts an ad view owned by the application, which onDestroyView
 * detaches.
 */
package com.dalbera.booklibrary

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import app.adapters.ShelfAdapter
import app.binding.ShelvesBinding
import app.booklibrary.dao.BookViewModel
import app.booklibrary.dao.LabelItem
import app.booksearch.ActivityHelper
import app.booksearch.Logger
import app.booksearch.ShelfItemAnimator
import app.dialog.ShelfOptionsSheet
import app.navargs.ShelvesFragmentDirections

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.filter.Filter.FilterItem
import com.dalbera.booklibrary.filter.SortOrder
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.ShelfItem
import com.dalbera.booklibrary.room.ShelfWithBooks

import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import java.util.concurrent.atomic.AtomicReference

import listeners.PremiumListener
import listeners.ShelfActionListener

@Suppress("DEPRECATION")
class FragmentShelves : Fragment(), ShelfActionListener, ShelfOptionsSheet.ShelfItemClickListener {
    private var shelves: ArrayList<ShelfItem> = ArrayList()
    /**
     * Assigned in onCreate; any use before that throws UninitializedPropertyAccessException.
     */
    private lateinit var bookViewModel: BookViewModel
    private var menu: Menu? = null
    /**
     * Non-null only between onCreateView and onDestroyView, and the many !! uses in the lifecycle
     * callbacks rely on that window.
     */
    private var binding: ShelvesBinding? = null
    /**
     * Taken from the host activity in onAttach and used with !! by every purchase path.
     */
    private var listener: PremiumListener? = null
    /**
     * Built in loadConsentForm and read back by the form's own loaded callback so it can be shown.
     */
    private var consentForm: ConsentForm? = null
    /**
     * Created in onViewCreated before the observer that submits lists to it is registered.
     */
    private var adapter: ShelfAdapter? = null

    /**
     * onCreate registers this callback as enabled. Because its handler does nothing, the
     * dispatcher consumes back presses while the fragment's lifecycle is at least started instead
     * of passing them on to earlier callbacks or the activity.
     */
    private class BackPressedCallback : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
        }
    }

    /**
     * Dispatches on the option string; any string other than the three handled here is ignored.
     * Organize navigates to book selection, while Rename and Delete call the view model only from
     * a dialog's positive button.
     */
    override fun onOptionSelected(item: String, shelf: LabelItem) {
        when (item) {
            "Organize" -> {
                // Unlike onShelfClick, this filter sets the sort to title and explicitly empties
                // the read, lend, rating, genre and language sets, so only the shelf criterion
                // applies.
                val filter = FilterItem().apply {
                    shelves = HashSet<Int>().apply {
                        add(shelf.id)
                    }
                    sortBy = SortOrder.TITLE
                    readState = emptySet()
                    lendState = emptySet()
                    rating = emptySet()
                    genres = emptySet()
                    languages = emptySet()
                }
                val action = ShelvesFragmentDirections.actionToSelectBooks().setFilter(filter)
                Navigation.findNavController(requireView()).navigate(action)
            }
            "Rename" -> {
                // The darker dialog theme is used only when the system is in dark mode and the
                // darker-mode setting is also on; if either is false, DialogRegular is used. The
                // same rule picks the theme for every dialog in this class.
                val builder: AlertDialog.Builder =
                    if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode)
                        AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                    else
                        AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
                builder.setTitle(R.string.rename_shelf)
                val inflater = requireActivity().layoutInflater
                // Inflated with a null parent because the dialog supplies its own container; the
                // field is then prefilled with the current shelf name.
                val dialogLayout = inflater.inflate(R.layout.dialog_layout_edit_text, null)
                val editText = dialogLayout.findViewById<EditText>(R.id.dialog_input)
                editText.setText(shelf.name)
                builder.setView(dialogLayout)
                // The isAdded check skips the rename if the fragment has been detached by the time
                // the button is pressed, and a blank or whitespace-only name leaves the shelf
                // unchanged.
                builder.setPositiveButton(getString(R.string.rename)) { _: DialogInterface, _: Int ->
                    if (isAdded) {
                        val newName = editText.text.toString()
                        if (!newName.isBlank()) {
                            // Keeping shelf.id makes the rename apply to the same shelf.
                            val label = LabelItem(shelf.id, newName)
                            bookViewModel.renameShelf(label)
                        }
                    }
                }
                // Alert negative Schaltfläche
                builder.setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, _: Int ->
                    dialog.cancel()
                }
                builder.setOnCancelListener { _ ->
                }
                val alertdialog = builder.create()
                // The window exists once create() has run; its input mode asks for the soft
                // keyboard to be visible when the dialog opens.
                alertdialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                alertdialog.show()
                // The listener is set after show() and before requestFocus(), so requestFocus
                // triggers it. Posting defers showSoftInput until the field is attached to the
                // shown dialog window.
                editText.onFocusChangeListener = View.OnFocusChangeListener { _: View?, _: Boolean ->
                    editText.post {
                        val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                    }
                }
                editText.requestFocus()
            }
            "Delete" -> {
                val builder: AlertDialog.Builder =
                    if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode)
                        AlertDialog.Builder(context, R.style.DialogDarkerTheme)
                    else
                        AlertDialog.Builder(context, R.style.DialogRegular)
                // There is no input here; deleteShelf runs only from the positive button, and the
                // negative button just dismisses.
                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.do_you_really_want_to_delete_this_shelf)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(android.R.string.yes) { _: DialogInterface, _: Int ->
                            bookViewModel.deleteShelf(shelf)
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
            }
        }
    }

    /**
     * Premium users get a name dialog that creates a shelf from the name alone, while everyone
     * else gets a premium offer whose OK starts the purchase through the host.
     */
    override fun onAddButtonClick() {
        if (MyApp.requireSettings().isPremium) {
            val builder: AlertDialog.Builder =
                if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode)
                    AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                else
                    AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
            builder.setTitle(R.string.create_shelf)
            val inflater = requireActivity().layoutInflater
            val dialogLayout = inflater.inflate(R.layout.dialog_layout_edit_text, null)
            val editText = dialogLayout.findViewById<EditText>(R.id.dialog_input)
            builder.setView(dialogLayout)
            builder.setPositiveButton(getString(R.string._new)) { _: DialogInterface, _: Int ->
                if (isAdded) {
                    val text = editText.text.toString()
                    // A blank name creates nothing, so dismissing or pressing New on an empty
                    // field has the same effect.
                    if (!text.isBlank()) {
                        bookViewModel.addAsync(LabelItem(text))
                    }
                }
            }
            // Alert negative Schaltfläche
            builder.setNegativeButton(getString(R.string.cancel)) { dialog: DialogInterface, _: Int ->
                dialog.cancel()
            }
            builder.setOnCancelListener { _ ->
            }
            val alertdialog = builder.create()
            alertdialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            alertdialog.show()
            editText.onFocusChangeListener = View.OnFocusChangeListener { _: View?, _: Boolean ->
                editText.post {
                    val inputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            editText.requestFocus()
        } else {
            // This branch builds the AndroidX AlertDialog, using the same theme rule as the other
            // dialogs.
            val builder: androidx.appcompat.app.AlertDialog.Builder =
                if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode)
                    androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
                else
                    androidx.appcompat.app.AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
            val inflater = requireActivity().layoutInflater
            val dialogView = inflater.inflate(R.layout.dialog_premium, null)
            builder.setView(dialogView)
            builder.setOnCancelListener { _ ->
            }
            builder.setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                listener!!.purchase("premium")
            }
            builder.setNegativeButton(R.string.cancel) { _: DialogInterface, _: Int ->
                //Nothing happens
            }
            val alertDialogPremium = builder.create()
            alertDialogPremium.show()
        }
    }

    /**
     * Opens the books screen with a filter that sets only the clicked shelf's id, leaving every
     * other FilterItem field at its default.
     */
    override fun onShelfClick(shelfItem: ShelfItem) {
        val filter = FilterItem().apply {
            shelves = HashSet<Int>().apply {
                add(shelfItem.shelf.id)
            }
        }
        val action = ShelvesFragmentDirections.actionToBooks().setFilter(filter)
        Navigation.findNavController(requireView()).navigate(action)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Logger.logDebug(this, "OnActivityCreated")
        val initial = AtomicReference(true)
        bookViewModel.shelvesWithBooks.observe(viewLifecycleOwner) { _: List<ShelfWithBooks> ->
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement PremiumListener; any other host fails here with
        // ClassCastException.
        listener = context as PremiumListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.logDebug(this, "onCreate")
        super.onCreate(savedInstanceState)
        // AppThemeDarkerMode is applied only when the darker setting and system dark mode are both
        // on; every other combination gets AppTheme. The theme is set on the activity, not the
        // fragment.
        if (MyApp.requireSettings().isDarkerMode) {
            if (MyApp.requireSettings().isSystemInDarkMode(requireContext())) {
                requireActivity().setTheme(R.style.AppThemeDarkerMode)
            } else {
                requireActivity().setTheme(R.style.AppTheme)
            }
        } else {
            requireActivity().setTheme(R.style.AppTheme)
        }
        val today = Calendar.getInstance()
        // The key joins year, zero-based month and day with separators, so the first day of the
        // year gives the year followed by "-0-1". It is only compared for inequality with the
        // stored key.
        val todayDate = "" + today[Calendar.YEAR] + "-" + today[Calendar.MONTH] + "-" + today[Calendar.DAY_OF_MONTH]
        // The first creation on a new day replaces the stored key and resets the daily allowance
        // to 200. Later creations on the same day keep whatever count remains.
        if (todayDate != MyApp.requireSettings().lastDate) {
            MyApp.requireSettings().lastDate = todayDate
            MyApp.requireSettings().requestsLeftToday = 200
        }
        // Scoping to the activity shares one view model instance with other fragments of the same
        // activity.
        bookViewModel = ViewModelProvider(requireActivity()).get(BookViewModel::class.java)
        Logger.logDebug(this, "OnCreate")
        FirebaseAnalytics.getInstance(requireContext())
        val onBackPressedCallback = BackPressedCallback()
        // Passing this fragment as owner removes the callback automatically when the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        // Clearing first stops the menu_shelves items from being added on top of items already in
        // the menu.
        menu.clear()
        inflater.inflate(R.menu.menu_shelves, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    @SuppressLint("ShowToast")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ShelvesBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    /**
     * The ad view belongs to the application and outlives this view. It is taken out of the
     * container and its listener dropped before binding is cleared, which is why binding must
     * still be set at this point.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (requireActivity().application as MyApp).adView?.let {
            binding!!.adContainer.linLayoutAdContainer.removeAllViews()
            it.adListener = null
        }
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The ad root is visible only after setupAd ran for a non-premium user, so premium users
        // skip the controller entirely.
        if (binding!!.adContainer.adRoot.visibility == View.VISIBLE) binding!!.adContainer.adController.stopLoading()
    }

    override fun onResume() {
        super.onResume()
        Logger.logDebug(this, "OnResume")
        // Starts again what onPause stopped.
        if (binding!!.adContainer.adRoot.visibility == View.VISIBLE) binding!!.adContainer.adController.startLoading()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.logDebug(this, "OnViewCreated")
        ActivityHelper.applyTheme(requireActivity())
        // Without this call onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true)
        if (!MyApp.requireSettings().isPremium) {
            // The consent request runs only while MyApp.adsDisabled is false and then sets it, so
            // it happens once. setupAd still runs on every view creation for non-premium users.
            if (!MyApp.adsDisabled) {
                requestConsentInfo()
                MyApp.adsDisabled = true
            }
            setupAd()
        } else {
            binding!!.adContainer.adRoot.visibility = View.GONE
        }
        binding!!.shelvesList.setHasFixedSize(true)
        adapter = ShelfAdapter(this, requireContext())
        binding!!.shelvesList.itemAnimator = ShelfItemAnimator()
        binding!!.shelvesList.setAdapter(adapter)
        // One span with gap handling off makes the staggered grid lay shelves out as a plain
        // vertical list.
        val staggeredGridLayoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
        staggeredGridLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        binding!!.shelvesList.setLayoutManager(staggeredGridLayoutManager)
        bookViewModel.shelvesWithBooks
                .observe(viewLifecycleOwner) { shelves: List<ShelfWithBooks> ->
                    var found = false
                    // Each ShelfItem counts only books whose wishListStatus is 0; for example, a
                    // shelf holding three books with one of them at status 1 shows 2. The main
                    // shelf, id -1, gets the localized main shelf name written into the emitted
                    // object whenever its stored name is empty.
                    val newShelves = shelves.map { item: ShelfWithBooks ->
                        if (item.shelf.id == -1) {
                            found = true
                            if (item.shelf.name.isEmpty()) {
                                item.shelf.name = resources.getString(R.string.main_shelf)
                            }
                        }
                        ShelfItem(item.shelf, item.books.filter { book: Book -> book.wishListStatus == 0 }.size)
                    }
                    // If no emission contains the main shelf, one is created with id -1. This
                    // repeats on every emission that still lacks it.
                    if (!found) {
                        val label = LabelItem(-1, "")
                        label.name = resources.getString(R.string.main_shelf)
                        bookViewModel.addAsync(label)
                    }
                    // The field and the adapter each receive their own ArrayList copy, so neither
                    // list is the other.
                    this.shelves = ArrayList(newShelves)
                    adapter!!.submitList(ArrayList(newShelves))
                }
    }

    /**
     * Opens ShelfOptionsSheet in the child fragment manager with the shelf parcelable under the
     * key "shelf". This fragment implements the sheet's ShelfItemClickListener through
     * onOptionSelected.
     */
    override fun onShelfLongClick(shelfItem: ShelfItem) {
        val fm = childFragmentManager
        val bundle = Bundle()
        bundle.putParcelable("shelf", shelfItem.shelf)
        val sheet = ShelfOptionsSheet.newInstance(bundle)
        sheet.show(fm, sheet.tag)
    }

    /**
     * Asks the consent SDK for an update. The form is loaded only if the fragment is still added,
     * the user's location is in the EEA or unknown, and the status is UNKNOWN. Update failures are
     * only logged.
     */
    private fun requestConsentInfo() {
        if (!MyApp.requireSettings().isPremium) {
            val consentInformation = ConsentInformation.getInstance(requireContext())
            val publisherIds = arrayOf("pub-0000000000000000")
            consentInformation.consentStatus
            consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                    // User's consent status successfully updated.
                    if (isAdded && ConsentInformation.getInstance(requireContext()).isRequestLocationInEeaOrUnknown) {
                        if (consentStatus == ConsentStatus.UNKNOWN) {
                            loadConsentForm()
                        }
                    }
                }

                override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                    Logger.logError(this, errorDescription)
                }
            })
        }
    }

    /**
     * Builds a form that offers personalized, non-personalized and ad-free options. load() does
     * not show anything itself; the form is shown only from onConsentFormLoaded, and only if the
     * fragment is still added.
     */
    private fun loadConsentForm() {
        var privacyUrl: URL? = null
        try {
            privacyUrl = URL("https://privacy.example/legal")
        } catch (e: MalformedURLException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        if (isAdded) {
            consentForm = ConsentForm.Builder(requireContext(), privacyUrl)
                    .withListener(object : ConsentFormListener() {
                        override fun onConsentFormLoaded() {
                            // Consent form loaded successfully.
                            if (isAdded) {
                                if (consentForm != null)
                                    consentForm!!.show()
                            }
                        }

                        override fun onConsentFormOpened() {
                            // Consent form was displayed.
                        }

                        // Choosing ad-free starts the premium purchase; if that throws, the error
                        // is recorded and the form is reloaded so the choice is offered again.
                        // Otherwise non-personalized stores consent 0 and personalized stores 1,
                        // each with a toast, and any other status leaves the setting unchanged.
                        override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                            if (isAdded) {
                                if (userPrefersAdFree) {
                                    try {
                                        listener!!.purchase("premium")
                                    } catch (e: Exception) {
                                        loadConsentForm()
                                        FirebaseCrashlytics.getInstance().recordException(e)
                                    }
                                } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                    MyApp.requireSettings().consent = 0
                                    Toast.makeText(requireContext(), getString(R.string.toast_non_personalized_success), Toast.LENGTH_LONG).show()
                                } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                                    MyApp.requireSettings().consent = 1
                                    Toast.makeText(requireContext(), getString(R.string.toast_personalized_success), Toast.LENGTH_LONG).show()
                                }
                            }
                        }

                        override fun onConsentFormError(errorDescription: String) {
                            FirebaseCrashlytics.getInstance().recordException(java.lang.Exception(errorDescription))
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .withAdFreeOption()
                    .build()
            if (consentForm != null)
                consentForm!!.load()
        }
    }

    /**
     * Shows the ad area, starts the controller's loading and has the application attach its ad
     * view into the container. Tapping the overlay starts the premium purchase through the host
     * listener.
     */
    private fun setupAd() {
        Logger.logDebug(this, "load google ad")
        binding!!.adContainer.adRoot.visibility = View.VISIBLE
        binding!!.adContainer.adController.startLoading()
        (requireActivity().application as MyApp).attachAdTo(binding!!.adContainer.linLayoutAdContainer)
        binding!!.adContainer.adOverlay.setOnClickListener { _: View -> listener!!.purchase("premium") }
    }
}
