/*
 * Shows a book passed in through the navigation arguments as an editable confirmation form and
 * saves it through the activity-scoped BookViewModel. onViewCreated fills the fields from the
 * mutable entry and sets up LiveData observers for genres, shelves and author names. It also wires
 * the cover image sheet, the read-state dialog and the return-date picker. These helpers write
 * straight into the same entry object, and the confirm button copies the remaining field values
 * into it before the upsert. readState holds either a current page (zero or more) or a state code:
 * -1 unread, -2 reading, -3 read.
 */
package com.dalbera.booklibrary

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Picasso
import app.navargs.FragmentConfirmBookArgs
import app.binding.ConfirmBookBinding
import app.booklibrary.dao.Author
import app.booklibrary.dao.BookViewModel
import app.booklibrary.dao.LabelItem
import app.booksearch.ActivityHelper
import app.booksearch.DatePickerHelper
import app.booksearch.HeightAnimator
import com.squareup.picasso.Callback
import util.ImageUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import androidx.transition.TransitionInflater
import androidx.preference.PreferenceManager
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class FragmentConfirmBook : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window, so callbacks that can outlive the view check isAdded first.
     */
    private var _binding: ConfirmBookBinding? = null
    /**
     * Rebuilt on each shelves emission; the item click listener reads the selected shelf back from
     * it by position.
     */
    private var dropdownAdapterShelf: ArrayAdapter<LabelItem>? = null
    private var dropdownAdapterGenre: ArrayAdapter<String>? = null
    private lateinit var bookViewModel: BookViewModel
    /**
     * Latest author names from the view model, or null until the first emission. Author fields
     * added later read their suggestions from here.
     */
    private var authorsForAC: ArrayList<String>? = null
    /**
     * Taken from the navigation arguments in onCreate and edited in place by the form, dialogs and
     * image results until the confirm button saves it. It must be set before onViewCreated reads
     * it.
     */
    private lateinit var entry: Book
    /**
     * Created in setupImageSheet. It is shown by a tap on the cover and dismissed at the start of
     * onActivityResult.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Author input fields in on-screen order. The first is always the fixed addAuthorLayout, and
     * the add and remove handlers keep this list and authorsContainer matching.
     */
    private val authorViews: ArrayList<TextInputLayout> = ArrayList()
    /**
     * Return deadline as epoch milliseconds in a string, set only by the date picker; empty means
     * no date was chosen.
     */
    private var borrowDeadline: String = ""
    /**
     * Captured when the fragment is constructed; its fields build timeCreated when saving.
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * The same list instance backs the genre adapter, so it is cleared and refilled rather than
     * replaced.
     */
    private val genres: ArrayList<String> = arrayListOf()

    private val binding
        get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment shares the view model instance with other
        // fragments of the same activity.
        bookViewModel = ViewModelProvider(requireActivity()).get(BookViewModel::class.java)

        arguments?.let {
            val book = FragmentConfirmBookArgs.fromBundle(it).book
            entry = book
        }

        // Animates the shared element into this screen with the platform move transition.
        sharedElementEnterTransition =
            TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = ConfirmBookBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels pending cover loads with this fragment's tag, so none keeps targeting the image
        // view that is being released.
        Picasso.with(requireContext()).cancelTag("FragmentConfirmBook")
        this._binding = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 0 asks for camera plus both storage permissions, and code 10 asks for storage only.
        // Each case has three outcomes: all granted continues the action, a plain denial shows a
        // short toast, and a denial with "don't ask again" (no rationale offered) sends the user
        // to the app settings.
        when (requestCode) {
            0 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityHelper.onCameraPermissionsGranted(this)
                } else if (shouldShowRequestPermissionRationale(permissions[0])
                    || shouldShowRequestPermissionRationale(permissions[1])
                    || shouldShowRequestPermissionRationale(permissions[2])
                ) {
                    Toast.makeText(
                        requireContext(),
                        R.string.toast_permission_deny_selected,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        requireContext(),
                        R.string.toast_permissions_never_ask_again_selected,
                        Toast.LENGTH_LONG
                    ).show()
                    ActivityHelper.openAppSettings(requireActivity())
                }
            }
            10 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityHelper.onStoragePermissionsGranted(this)
                } else if (shouldShowRequestPermissionRationale(permissions[0])
                    || shouldShowRequestPermissionRationale(permissions[1])
                ) {
                    Toast.makeText(
                        requireContext(),
                        R.string.toast_permission_deny_selected,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        requireContext(),
                        R.string.toast_permissions_never_ask_again_selected,
                        Toast.LENGTH_LONG
                    ).show()
                    ActivityHelper.openAppSettings(requireActivity())
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Asks up front for the permissions the image actions need; the answer arrives in
        // onRequestPermissionsResult.
        ActivityHelper.checkPermissions(requireActivity())

        // Rounds any fractional rating up to whole stars, for example 3.5 becomes 4. Setting the
        // rating fires this listener again, but ceil of a whole number leaves it unchanged, so
        // there is no loop.
        binding.bookInfo.ratingBar.setOnRatingBarChangeListener { ratingBar, _, _ ->
            binding.bookInfo.ratingBar.setRating(ceil(ratingBar.rating))
        }

        binding.bookInfo.titleInput.setText(entry.title)
        binding.bookInfo.titleInput.setHorizontallyScrolling(false)
        binding.bookInfo.titleInput.setMaxLines(3)

        // Non-negative readState is a page number shown as a percentage of pageCount. For example,
        // page 120 of 300 gives 40%.
        if (entry.readState >= 0) { // progress

            binding.bookInfo.readStateText.text =
                (100 * (entry.readState.toFloat() / entry.pageCount.toFloat())).toInt()
                    .toString() + "%"
            binding.bookInfo.readProgress.progress =
                (100 * (entry.readState.toFloat() / entry.pageCount.toFloat())).toInt()

        } else { // read, reading & unread

            if (entry.readState == -1) {

                binding.bookInfo.readStateText.setText(resources.getString(R.string.unread))
                binding.bookInfo.readProgress.progress = 0

            } else if (entry.readState == -2) {

                binding.bookInfo.readStateText.setText(resources.getString(R.string.reading))
                binding.bookInfo.readProgress.progress = 50

            } else if (entry.readState == -3) {

                binding.bookInfo.readStateText.setText(resources.getString(R.string.read))
                binding.bookInfo.readProgress.progress = 100

            }

        }

        // Only books with wishListStatus 0 get the read-state dialog; for all others the progress
        // widgets are hidden.
        if (entry.wishListStatus == 0) {
            binding.bookInfo.wishListButton.setOnClickListener {
                showReadStateDialog()
            }
        } else {
            binding.bookInfo.wishListButton.visibility = View.GONE
            binding.bookInfo.readProgress.visibility = View.GONE
            binding.bookInfo.readStateText.visibility = View.GONE
        }

        // keep the entry's page count in sync with the input
        binding.bookInfo.pageCountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Every keystroke updates entry.pageCount, so the read-state dialog sees the current
            // value; an empty field stores -1 (unknown).
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val isEmpty = s.toString() == ""
                if (!isEmpty) {
                    entry.pageCount = s.toString().toInt()
                } else {
                    entry.pageCount = -1
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        binding.sourceText.text = entry.source

        // Looks for an existing book with the same ISBN or title on a background thread. isAdded
        // is checked before and after the lookup because requireActivity would throw once the
        // fragment is detached.
        thread(start = true) {
            if (isAdded)
                if (bookViewModel.findDuplicates(entry.isbn, entry.title)
                        .isNotEmpty() && isAdded
                ) requireActivity().runOnUiThread {
                    binding.duplicateText.visibility = View.VISIBLE
                }
        }

        setupAuthorFields()

        binding.bookInfo.descriptionInput.setText(entry.description)
        binding.bookInfo.notesInput.setText(entry.notes)
        binding.bookInfo.publishedYearInput.setText(entry.publishedYear)
        // Page counts of zero or less are shown as an empty field rather than a number.
        if (entry.pageCount > 0) binding.bookInfo.pageCountInput.setText(entry.pageCount.toString())
        else binding.bookInfo.pageCountInput.setText("")

        // Falls back to the device's display language when no language preference has been saved.
        val defaultLanguage = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("et_preference_language", Locale.getDefault().displayLanguage)!!

        val hasNoLanguage = entry.language == ""
        // With no stored language the default only appears as a hint; it is written into the entry
        // at save time if the field is still empty.
        if (hasNoLanguage) binding.bookInfo.languageInput.hint = defaultLanguage
        else
            try {
                // Turns a language code into its name in the device locale, for example "de"
                // becomes "German" in an English locale. The first letter is uppercased because
                // some locales give lowercase names.
                val displayLanguage = Locale(entry.language).getDisplayLanguage(Locale.getDefault())
                binding.bookInfo.languageInput.setText(
                    displayLanguage.substring(0, 1).uppercase(Locale.getDefault()) +
                            displayLanguage.substring(1)
                )
            } catch (e: Exception) {
                // Shows the stored value as it is when it cannot be turned into a display name.
                binding.bookInfo.languageInput.setText(entry.language)
            }

        // Starts every load from the placeholder with no border. A successful image adds the
        // border back.
        binding.bookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
        binding.bookInfo.coverImage.setBackgroundResource(0) // no background

        try {
            // A stored galleryImage of more than one byte takes precedence over the image URL.
            if (entry.galleryImage.size > 1) showBookImage()
            else if (entry.image.isNotEmpty()) {
                try {
                    // Loads the cover URL cropped to 172x275. The tag lets onDestroyView cancel
                    // the request, and the callbacks check isAdded because they may run after the
                    // view is gone.
                    Picasso.with(requireContext())
                        .load(entry.image)
                        .resize(172, 275)
                        .centerCrop()
                        .tag("FragmentConfirmBook")
                        .placeholder(R.drawable.bookcover_placeholder)
                        .into(binding.bookInfo.coverImage, object : Callback {
                            override fun onSuccess() {
                                if (isAdded) {
                                    binding.bookInfo.coverImage.setBackgroundResource(R.drawable.book_border)
                                }
                            }

                            override fun onError() {
                                if (isAdded) {
                                    // A failed download resets to the placeholder and removes the
                                    // border that a success would add.
                                    binding.bookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
                                    binding.bookInfo.coverImage.setBackgroundResource(0)
                                }
                            }
                        })
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    binding.bookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
                    binding.bookInfo.coverImage.setBackgroundResource(0)
                }
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        // Must run before the cover click listener below can work, since that listener
        // dereferences bottomSheetDialog.
        setupImageSheet()

        binding.bookInfo.coverImage.setOnClickListener {
            bottomSheetDialog!!.show()
        }

        binding.bookInfo.isbnInput.setText(entry.isbn)

        binding.bookInfo.isbnLayout.setEndIconOnClickListener {
            // Appends an "X" (the check character ISBN-10 allows) and moves the cursor to the end
            // so typing continues after it.
            binding.bookInfo.isbnInput.setText(binding.bookInfo.isbnInput.text.toString() + "X")
            binding.bookInfo.isbnInput.setSelection(binding.bookInfo.isbnInput.text!!.length)
        }

        // set-up the drop-down genre field
        bookViewModel.genres.observe(viewLifecycleOwner) { genresTemp ->
            val temp: java.util.ArrayList<String> = ArrayList(genresTemp)
            // Removes the empty genre name so it is not offered in the dropdown; ArrayList.remove
            // drops only its first occurrence.
            temp.remove("")
            this.genres.clear()
            this.genres.addAll(temp)

            dropdownAdapterGenre = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                this.genres
            )
            requireActivity().runOnUiThread {
                (binding.bookInfo.genreLayout.editText as? AutoCompleteTextView)?.setAdapter(
                    dropdownAdapterGenre!!
                )

                // pre-fill the genre if the entry has one
                if (entry.genre != "") {
                    // Fills the stored genre after the adapter is set, so it shows as the current
                    // text.
                    binding.bookInfo.genreLayout.editText!!.setText(entry.genre)
                }
            }
        }

        // set-up the drop-down shelf option menu
        bookViewModel.shelves.observe(viewLifecycleOwner) { shelves ->
            shelves.forEach {
                // The shelf with id -1 and an empty name
                // gets the localized main shelf label.
                if (it.shelf.id == -1 && it.shelf.name!!.isEmpty())
                    // Renames that shelf object in place, so the adapter and the text lookup below
                    // both show the localized name.
                    it.shelf.name = resources.getString(R.string.main_shelf)
            }
            dropdownAdapterShelf = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_spinner_dropdown_item,
                shelves.map { item -> item.shelf }
            )
            requireActivity().runOnUiThread {
                binding.bookInfo.shelfDropdown.setAdapter(dropdownAdapterShelf)
                // Shows the entry's current shelf, or nothing if its id matches no shelf. Passing
                // false sets the text without filtering the dropdown list.
                binding.bookInfo.shelfDropdown.setText(
                    shelves.find { it.shelf.id == entry.shelfId }?.shelf?.name ?: "",
                    false
                )
            }

            // Only a selection made from the list changes shelfId; the text itself is never read
            // back.
            binding.bookInfo.shelfDropdown.setOnItemClickListener { _, _, position, _ ->
                val selectedShelf = dropdownAdapterShelf!!.getItem(position)!!
                entry.shelfId = selectedShelf.id
            }
        }

        // SAVE BOOK
        binding.confirmButton.setOnClickListener {
            // Removes the listener on the first tap, so repeated taps cannot save the book or
            // navigate twice.
            it.setOnClickListener(null)

            val authorsEntity: MutableList<Author> = ArrayList()
            // Fields are walked in on-screen order. Blank fields are skipped.
            for (authorView in authorViews) {
                // A field with only whitespace adds no author, so the saved list can be shorter
                // than the number of fields.
                if (!authorView.editText!!.text.toString().isBlank()) {
                    authorsEntity.add(Author(authorView.editText!!.text.toString()))
                }
            }


            // Stays -1 (unknown) when the field is empty or cannot be parsed; a parse failure is
            // only logged.
            var pageCount = -1

            try {
                if (binding.bookInfo.pageCountInput.text.toString().trim { c -> c <= ' ' } != "")
                    pageCount = binding.bookInfo.pageCountInput.text.toString().toInt()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }

            // Saves the language field as typed, or the default display language when it is empty.
            var language = binding.bookInfo.languageInput.text.toString()

            if (language == "") language = defaultLanguage

            entry.title = binding.bookInfo.titleInput.text.toString().trim { c -> c <= ' ' }
            entry.authors = authorsEntity
            entry.isbn = binding.bookInfo.isbnInput.text.toString()
            entry.genre = binding.bookInfo.genreInput.text.toString()
            entry.publishedYear = binding.bookInfo.publishedYearInput.text.toString().trim { c -> c <= ' ' }
            entry.pageCount = pageCount
            entry.description = binding.bookInfo.descriptionInput.text.toString()
            entry.notes = binding.bookInfo.notesInput.text.toString()
            entry.rating = binding.bookInfo.ratingBar.rating
            entry.language = language
            // Concatenates the fields as plain numbers, with no separators or zero padding.
            entry.timeCreated = "" + calendar[Calendar.YEAR] + calendar[Calendar.MONTH] +
                    calendar[Calendar.DATE] + calendar[Calendar.MINUTE] + calendar[Calendar.SECOND]

            // Borrow details are written only when the box is checked. An empty lender name saves
            // the field's hint text instead, and the deadline is empty if no date was picked.
            if (binding.borrowedInfo.borrowedCheck.isChecked) {
                entry.borrowedFrom =
                    if (binding.borrowedInfo.borrowedFromInput.text.toString().isNotEmpty())
                        binding.borrowedInfo.borrowedFromInput.text.toString()
                    else binding.borrowedInfo.borrowedFromInput.hint.toString()
                entry.borrowDeadline = borrowDeadline
            }

            // The entry already carries any cover bytes, shelf and read state set earlier, so this
            // single upsert saves everything.
            bookViewModel.upsert(entry)

            // In multi-scan mode a toast confirms each book, since saving immediately leaves this
            // screen.
            if (MainActivity.multiScan)
                Toast.makeText(
                    requireContext(),
                    getString(R.string.snackbar_added_book),
                    Toast.LENGTH_SHORT
                ).show()

            // Navigates up twice, leaving this screen and the one before it.
            Navigation.findNavController(view)
                .navigateUp()
            Navigation.findNavController(view).navigateUp()
        }

        // BORROWED CHECKBOX
        HeightAnimator.collapse(binding.borrowedInfo.borrowDeadlineLayout)
        binding.borrowedInfo.borrowedCheck.setOnCheckedChangeListener { _, b ->
            if (b) HeightAnimator.expand(binding.borrowedInfo.borrowDeadlineLayout)
            else HeightAnimator.collapse(binding.borrowedInfo.borrowDeadlineLayout)
        }

        // RETURN DATE PICKER
        binding.borrowedInfo.borrowDateField.setOnClickListener {
            showReturnDatePicker()
        }
        binding.borrowedInfo.borrowDateInput.setOnClickListener {
            showReturnDatePicker()
        }

    }

    private fun setupAuthorFields() {
        // The fixed first field takes the first author. Every further author inflates a new
        // removable field, so field i shows author i; with no authors the first field stays empty.
        authorViews.add(binding.bookInfo.addAuthorLayout)
        var i = 0
        for (s in entry.authors) {
            if (i != 0) {
                val inflater = LayoutInflater.from(requireContext())
                val newLayout =
                    inflater.inflate(R.layout.new_author, null, false) as TextInputLayout
                authorViews.add(newLayout)
                // The end icon removes this field from both authorViews and the container. The
                // search compares by identity and stops after the first match.
                newLayout.findViewById<TextInputLayout>(R.id.etAuthorBox)
                    .setEndIconOnClickListener {
                        for (til in authorViews) {
                            if (til == newLayout) {
                                authorViews.remove(til)
                                binding.bookInfo.authorsContainer.removeView(til)
                                break
                            }
                        }
                    }
                binding.bookInfo.authorsContainer.addView(newLayout)
            }
            (authorViews[i++].editText as AutoCompleteTextView).setText(s.name)
        }

        // Attaches a new suggestions adapter to every author field present when names arrive.
        // Fields added later use the cached authorsForAC instead.
        bookViewModel.authorNames.observe(viewLifecycleOwner) { authors ->
            authorsForAC = authors as ArrayList<String>
            val adapter = ArrayAdapter(
                requireContext(),
                android.R.layout.simple_dropdown_item_1line,
                authorsForAC!!
            )
            for (authorView in authorViews) {
                (authorView.editText as? AutoCompleteTextView)!!.setAdapter(adapter)
            }
        }

        // The fixed field's end icon adds a field, allowing at most six author fields in all.
        binding.bookInfo.addAuthorLayout.setEndIconOnClickListener {
            if (authorViews.size < 6) {

                val inflater = LayoutInflater.from(requireContext())
                // Inflated against the container so its layout params match, but not attached yet;
                // addView attaches it after the remove handler is set.
                val frame: TextInputLayout = inflater.inflate(
                    R.layout.new_author,
                    binding.bookInfo.authorsContainer,
                    false
                ) as TextInputLayout
                frame.findViewById<TextInputLayout>(R.id.etAuthorBox)
                    .setEndIconOnClickListener {
                        for (til in authorViews) {
                            if (til == frame) {
                                authorViews.remove(til)
                                binding.bookInfo.authorsContainer.removeView(til)
                                break
                            }
                        }
                    }
                authorViews.add(frame)
                binding.bookInfo.authorsContainer.addView(frame)

                // If no author names have arrived yet, the new field has no suggestions until the
                // observer's next emission.
                authorsForAC?.let { authorsTemp ->
                    val adapter = ArrayAdapter(
                        requireContext(),
                        android.R.layout.simple_dropdown_item_1line,
                        authorsTemp
                    )
                    (frame.editText as? AutoCompleteTextView)!!.setAdapter(adapter)
                }
            }
        }

    }

    private fun setupImageSheet() {
        // Builds the cover source sheet once per view; onActivityResult dismisses it after a
        // camera or gallery result.
        bottomSheetDialog = BottomSheetDialog(requireContext())
        @SuppressLint("InflateParams")
        val addPictureSheet =
            this.layoutInflater.inflate(
                R.layout.fragment_bottomsheet_book_image,
                binding.root,
                false
            )
        bottomSheetDialog!!.setContentView(addPictureSheet)
        // BottomSheetDialog wraps the content in its own sheet container, and the behavior must
        // come from that parent.
        val sheet = (addPictureSheet.parent as View)
        val bottomSheetBehavior: BottomSheetBehavior<View> =
            BottomSheetBehavior.from(sheet)
        bottomSheetDialog!!.setOnShowListener {
            // Sets the peek height to the measured content height when shown, so the whole sheet
            // opens without dragging.
            bottomSheetBehavior.peekHeight = addPictureSheet.height
        }

        val cameraButton: LinearLayout? =
            bottomSheetDialog!!.findViewById<LinearLayout>(R.id.btn_from_camera)
        val galleryButton: LinearLayout? =
            bottomSheetDialog!!.findViewById<LinearLayout>(R.id.btn_from_gallery)

        // The camera option only gets a click handler when the device reports a camera.
        if (requireActivity().applicationContext.packageManager.hasSystemFeature(
                PackageManager.FEATURE_CAMERA_ANY
            )
        ) {
            cameraButton!!.setOnClickListener { ActivityHelper.takePhoto(this) }
        }
        galleryButton!!.setOnClickListener {
            ActivityHelper.pickImage(this)
        }
    }

    private fun showBookImage() {
        // Decodes the stored cover bytes, either loaded with the entry or written by
        // onActivityResult, and adds the border a real cover gets.
        val byteArray = entry.galleryImage
        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        binding.bookInfo.coverImage.setImageBitmap(bitmap)
        binding.bookInfo.coverImage.setBackgroundResource(R.drawable.book_border)
    }

    @SuppressLint("SetTextI18n")
    private fun showReadStateDialog() {
        // The darker dialog theme is used only when the system is in dark mode and the darker
        // setting is on.
        val builder: AlertDialog.Builder =
            if (MyApp.requireSettings().isSystemInDarkMode(requireActivity())
                && MyApp.requireSettings().isDarkerMode
            )
                AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
            else
                AlertDialog.Builder(requireActivity(), R.style.DialogRegular)

        val inflater: LayoutInflater = requireActivity().layoutInflater
        val layout = inflater.inflate(R.layout.dialog_layout_read_state, null)
        builder.setView(layout)

        val seekBar = layout.findViewById<Slider>(R.id.seekBar)
        val tvNumPages = layout.findViewById<TextView>(R.id.tv_num_pages)

        val decrementButton = layout.findViewById<MaterialButton>(R.id.btn_decr_pages)
        val incrementButton = layout.findViewById<MaterialButton>(R.id.btn_incr_pages)
        // With a page count, one step back lowers the page. Without one, readState is negative, so
        // adding 1 moves it toward -1 (unread) as the slider moves from 3 toward 1. Setting
        // seekBar.value then fires the change listener, which recomputes readState from the
        // slider.
        decrementButton.setOnClickListener {
            if (entry.pageCount > 0 && seekBar.value > seekBar.valueFrom) {
                entry.readState =
                    entry.readState - 1
                seekBar.value = seekBar.value - 1f
            } else if (entry.pageCount <= 0 && seekBar.value > seekBar.valueFrom) {
                entry.readState = entry.readState + 1
                seekBar.value = seekBar.value - 1f
            }
        }
        // Mirrors the decrement: a page count adds a page, otherwise readState steps toward -3
        // (read) as the slider rises toward 3.
        incrementButton.setOnClickListener {
            if (entry.pageCount >= 0 && seekBar.value < seekBar.valueTo) {
                entry.readState = entry.readState + 1
                seekBar.value = seekBar.value + 1f
            } else if (entry.pageCount < 0 && seekBar.value < seekBar.valueTo) {
                entry.readState =
                    entry.readState - 1
                seekBar.value = seekBar.value + 1f
            }
        }

        // range is the page count if known, otherwise the three read states
        seekBar.stepSize = 1f
        // With a page count, the slider covers pages 0 to pageCount and any state code is turned
        // into a page. For example, pageCount 300 with -2 (reading) starts at 150, and a stored
        // page above 300 is clamped to 300.
        if (entry.pageCount > 0) {
            seekBar.valueFrom = 0f
            seekBar.valueTo = entry.pageCount.toFloat()
            entry.readState = min(entry.pageCount, entry.readState)

            if (entry.readState >= 0) seekBar.value = entry.readState.toFloat()
            else when (entry.readState) {
                -3 -> seekBar.value = entry.pageCount.toFloat()
                -2 -> seekBar.value = (entry.pageCount / 2).toFloat()
                -1 -> seekBar.value = 0f
            }
        } else if (entry.readState <= 0) {
            seekBar.valueFrom = 1f
            seekBar.valueTo = 3f
            when (entry.readState) {
                -3 -> seekBar.value = 3f
                -2 -> seekBar.value = 2f
                -1 -> seekBar.value = 1f
            }
        }

        // Shows "current/total" over the pages label, for example "150/300", or dashes while the
        // total is unknown.
        if (entry.pageCount > 0)
            tvNumPages.text = "${seekBar.value.toInt()}/${entry.pageCount}\n"+
                    "${getString(R.string.pages_caps)}"
        else tvNumPages.text = "--- / --- \n${getString(R.string.pages_caps)}"

        // Tapping the page text opens a number prompt. It sets the total page count if none is
        // known, otherwise the current page.
        tvNumPages.setOnClickListener {

            val builderPages = if (MyApp.requireSettings()
                    .isSystemInDarkMode(requireActivity())
                && MyApp.requireSettings().isDarkerMode
            ) {
                AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
            } else {
                AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
            }

            @SuppressLint("InflateParams")
            val editTextLayout = inflater.inflate(R.layout.dialog_layout_edit_text, null)


            builderPages.setView(editTextLayout)
            val pageCountInput: EditText = editTextLayout.findViewById(R.id.dialog_input)
            pageCountInput.setSelection(pageCountInput.text.length)
            pageCountInput.inputType = InputType.TYPE_CLASS_NUMBER
            // Six digits at most keep toInt within Int range.
            pageCountInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))

            val dialogPages = builderPages
                .setTitle(getString(if (entry.pageCount <= 0) R.string.set_total_num_pages else R.string.set_current_num_pages))
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (pageCountInput.text.toString().isEmpty()) return@setPositiveButton
                    val numPages = pageCountInput.text.toString().toInt()
                    // Empty, zero or negative input closes the dialog with no change.
                    if (numPages <= 0) return@setPositiveButton
                    if (entry.pageCount <= 0) {
                        entry.pageCount = numPages
                        // Mirrors the new total into the form's page count field; its text watcher
                        // writes entry.pageCount again.
                        binding.bookInfo.pageCountInput.setText(pageCountInput.text.toString())

                        seekBar.valueFrom = 0f
                        seekBar.valueTo = entry.pageCount.toFloat()
                        // Turns the state code into a page for the new range: read gives the last
                        // page, reading gives half, anything else gives 0.
                        entry.readState = when (entry.readState) {
                            -3 -> entry.pageCount
                            -2 -> entry.pageCount / 2
                            else -> 0
                        }

                        seekBar.value = entry.readState.toFloat()
                    } else {
                        // entry already had a page count
                        entry.readState = min(
                            max(
                                0,
                                numPages
                            ), seekBar.valueTo.toInt()
                        )
                        seekBar.value = entry.readState.toFloat()
                    }
                    var sb = StringBuilder()
                    sb = sb.append("" + (seekBar.value).toInt())
                        .append('/').append(entry.pageCount).append("\n").append(
                            getString(
                                R.string.pages_caps
                            )
                        )
                    tvNumPages.text = sb.toString()
                }
                .setNegativeButton(R.string.cancel, null).create()

            // show the keyboard together with the dialog
            dialogPages.window!!
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialogPages.show()

            pageCountInput.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
                pageCountInput.post {
                    val imm =
                        requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(pageCountInput, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            pageCountInput.requestFocus()
        }

        builder.setOnCancelListener {}

        val dialog = builder.create()
        dialog.show()

        // Applies the range again after the dialog is shown. Without a page count, the slider
        // value is set again from the state code.
        if (entry.pageCount > 0) {
            seekBar.valueFrom = 0f
            seekBar.stepSize = 1f
            seekBar.valueTo = entry.pageCount.toFloat()
        } else {
            when (entry.readState) {
                -3 -> seekBar.value = 3f
                -2 -> seekBar.value = 2f
                -1 -> seekBar.value = 1f
            }
        }

        // Labels show page numbers when a page count exists, otherwise the words unread, reading
        // or read for 1, 2 and 3.
        seekBar.setLabelFormatter { value: Float ->
            when {
                entry.pageCount > 0 -> {
                    (value).toInt().toString()
                }
                value == 1f -> {
                    resources.getString(R.string.unread)
                }
                value == 2f -> {
                    resources.getString(R.string.reading)
                }
                value == 3f -> {
                    resources.getString(R.string.read)
                }
                else -> {
                    (value).toInt().toString()
                }
            }
        }

        // Only changes made from code, such as the +/- buttons, update at once. A drag updates
        // when the touch ends (below), so readState is not rewritten on every move.
        seekBar.addOnChangeListener { slider, _, fromUser ->
            if (!fromUser) {
                updateReadStateDisplay(tvNumPages, slider)
            }
        }

        seekBar.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            override fun onStopTrackingTouch(slider: Slider) {
                updateReadStateDisplay(tvNumPages, slider)
            }
        })

        // display it once to make sure we are up-to-date with current values
        updateReadStateDisplay(tvNumPages, seekBar)

    }

    /**
     * Writes the slider position back into entry.readState and refreshes both the dialog text and
     * the form's progress widgets.
     */
    private fun updateReadStateDisplay(tvNumPages: TextView, seekBar: Slider) {
        entry.readState =
            (seekBar.value).toInt() // slider holds either the page number or 1, 2, 3
        // if we have page count: we display the progress
        if (entry.pageCount > 0) {
            var sb = StringBuilder()
            sb = sb.append("${(seekBar.value).toInt()}")
                .append('/').append(entry.pageCount).append("\n").append(
                    getString(
                        R.string.pages_caps
                    )
                )
            tvNumPages.text = sb.toString()
            // With a page count the progress is a percentage, for example 75 of 300 pages gives
            // 25%.
            val progress = (entry.readState.toFloat() / entry.pageCount * 100).toInt()
            binding.bookInfo.readStateText.text = "$progress%"
            binding.bookInfo.readProgress.progress = progress
        }
        // if no page count: we display "unread" , "reading" or "read"
        else {
            // Negates the slider value to get the state code, for example slider 2 becomes -2
            // (reading), shown as 50%.
            entry.readState *= -1
            if (entry.readState == -1) {
                binding.bookInfo.readStateText.text = resources.getString(R.string.unread)
                binding.bookInfo.readProgress.progress = 0
            } else if (entry.readState == -2) {
                binding.bookInfo.readStateText.text = resources.getString(R.string.reading)
                binding.bookInfo.readProgress.progress = 50
            } else if (entry.readState == -3) {
                // read
                binding.bookInfo.readStateText.text = resources.getString(R.string.read)
                binding.bookInfo.readProgress.progress = 100
            }
        }
    }

    private fun showReturnDatePicker() {
        val calendar = Calendar.getInstance()
        // Date limits are built by DatePickerHelper.constraintsFor from the current time.
        val dateConstraints = DatePickerHelper.constraintsFor(System.currentTimeMillis())

        val datePickerBuilder: MaterialDatePicker.Builder<Long> =
            MaterialDatePicker.Builder.datePicker()
                .setCalendarConstraints(dateConstraints.build())
        // Reopens the picker on the deadline chosen before, if one is set and positive.
        if (borrowDeadline.isNotEmpty()) {
            if (borrowDeadline.toLong() > 0L) {
                datePickerBuilder.setSelection(borrowDeadline.toLong())
            }
        }
        val datePicker = datePickerBuilder.build()

        datePicker.addOnPositiveButtonClickListener {
            if (!isAdded) return@addOnPositiveButtonClickListener

            // The picker returns UTC midnight of the chosen day. Setting the hour to 9 in the
            // local calendar keeps the stored instant on that day, and it is saved as a
            // millisecond string.
            calendar.timeInMillis = it
            calendar.set(Calendar.HOUR_OF_DAY, 9)
            borrowDeadline = calendar.timeInMillis.toString()
            val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())

            binding.borrowedInfo.borrowDateInput.setText(sdf.format(calendar.time))
        }
        datePicker.show(childFragmentManager, "return_date_picker")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result, picked or cancelled, closes the cover sheet first.
        bottomSheetDialog!!.dismiss()

        // Records the three permission states as a Crashlytics breadcrumb, so later image errors
        // come with that context.
        FirebaseCrashlytics.getInstance().log("permission check: " + ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        ) + " " + ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) + " " + ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ))

        // Code 9 results that carry a URI are handled as a picked image. It is loaded scaled
        // through ImageUtils and stored as PNG bytes in galleryImage.
        if (requestCode == 9 &&
            resultCode == Activity.RESULT_OK &&
            data != null &&
            data.data != null
        ) {
            try {
                val pickedImage = data.data!!
                val bitmap = ImageUtils.loadScaledBitmap(requireContext(), pickedImage, 50)
                if (bitmap == null) {
                    Toast.makeText(
                        requireContext(),
                        R.string.edit_picture_error,
                        Toast.LENGTH_LONG
                    ).show()
                    FirebaseCrashlytics.getInstance().recordException(Exception("bitmap null"))
                } else {
                    val stream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality argument 1 is ignored and the output is not
                    // degraded.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 1, stream)
                    val byteArray = stream.toByteArray()

                    entry.galleryImage = byteArray

                    showBookImage()
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else if (requestCode == 1337 &&
            resultCode == Activity.RESULT_OK
        ) {
            readCapturedImage()?.let { byteArray ->
                entry.galleryImage = byteArray
                showBookImage()
            }
        } else {
            // Other results are logged when the intent is missing or when the result was OK. A
            // cancellation that returns an intent is not logged.
            if (data == null) FirebaseCrashlytics.getInstance().recordException(Exception("Error parsing taken picture"))
            else if (resultCode == Activity.RESULT_OK)
                FirebaseCrashlytics.getInstance().recordException(Exception("Error parsing taken picture"))
        }
    }

    /**
     * Returns the captured photo as small PNG bytes and deletes the capture file, or returns null
     * when there is no URI or no image.
     */
    private fun readCapturedImage(): ByteArray? {
        var image: Bitmap? = null
        try {
            // Decodes from the content resolver, using MediaStore before API 28 and ImageDecoder
            // from then on. Failures are only printed, since the next step can still load the
            // image.
            image = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                MediaStore.Images.Media.getBitmap(
                    requireActivity().contentResolver,
                    ActivityHelper.imageUri
                )
            } else {
                val source: ImageDecoder.Source =
                    ImageDecoder.createSource(
                        requireActivity().contentResolver,
                        ActivityHelper.imageUri!!
                    )
                ImageDecoder.decodeBitmap(source)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // When a URI exists, ImageUtils.loadBitmap replaces the bitmap decoded above. A missing
        // URI returns null right away.
        ActivityHelper.imageUri?.let { uri ->
            try {
                image = ImageUtils.loadBitmap(requireContext(), uri)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } ?: return null

        if (image == null) return null
        // delete the new picture
        val file = File(ActivityHelper.imageUri!!.path!!)
        file.delete()
        if (file.exists()) {
            try {
                file.getCanonicalFile().delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (file.exists()) {
                requireContext().deleteFile(file.name)
            }
        }

        // Scales to 80x130 whatever the source aspect ratio, so the stored thumbnail stays small.
        image = Bitmap.createScaledBitmap(image!!, 80, 130, true)
        val stream = ByteArrayOutputStream()
        image!!.compress(Bitmap.CompressFormat.PNG, 1, stream)

        return stream.toByteArray()
    }

}
