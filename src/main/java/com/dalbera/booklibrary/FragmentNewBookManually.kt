package com.dalbera.booklibrary

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import args.FragmentNewBookManuallyArgs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.room.Book
import app.binding.FragmentNewBookManuallyBinding
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import app.booklibrary.dao.Author
import app.booklibrary.dao.BookViewModel
import app.booklibrary.dao.LabelItem
import app.booksearch.ActivityHelper
import app.booksearch.HeightAnimator
import util.ImageUtils
import app.booksearch.DatePickerHelper

/**
 * Allows the user to set data for this book manually.
 */
class FragmentNewBookManually: Fragment() {
    private lateinit var authorsForAC: ArrayList<String>

    private lateinit var dropdownAdapterGenre: ArrayAdapter<String>
    private lateinit var dropdownAdapterShelf: ArrayAdapter<LabelItem>

    private var binding: FragmentNewBookManuallyBinding? = null
    private val authorViews = ArrayList<TextInputLayout>()
    private var bottomSheetDialog: BottomSheetDialog? = null
    private val genres = ArrayList<String>()
    private var entry = Book()
    private lateinit var bookViewModel: BookViewModel
    /** The date until when the lent book needs to be returned */
    private var borrowDeadline: String = ""

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Use the view model of the activity, so that it is shared
        bookViewModel = ViewModelProvider(requireActivity()).get(BookViewModel::class.java)

        // Check if this fragment was navigated to from another fragment
        val arguments = arguments
        if (arguments != null) {
            val safeArgs = FragmentNewBookManuallyArgs.fromBundle(arguments)
            // Books created from the wishlist get status 1. Every other origin gets 0.
            entry.wishListStatus = if (safeArgs.origin == "FragmentWishlist") {
                1
            } else {
                0
            }

            // Check if we navigated from a specific shelf
            if (safeArgs.filter != null && safeArgs.filter!!.shelves.isNotEmpty()) {
                // Only the first shelf of the filter is used as the default.
                entry.shelfId = safeArgs.filter!!.shelves.first()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentNewBookManuallyBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding is released with the view.
        binding = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Request 0 asks for camera plus both storage permissions, and 10 for the two storage
        // permissions. When none of them may show a rationale, the user is sent to the app
        // settings.
        if (requestCode == 0) { // Camera
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // If request is granted, go to camera
                ActivityHelper.requestCamera(this)
            } else {
                // Permission Denied
                if (shouldShowRequestPermissionRationale(permissions[0]) || shouldShowRequestPermissionRationale(permissions[1]) || shouldShowRequestPermissionRationale(permissions[2])) { // Permission is denied (and never ask again is NOT checked)
                    Toast.makeText(requireContext(), R.string.toast_permission_deny_selected, Toast.LENGTH_SHORT).show()
                } else { // Permission is denied (and never ask again is checked)
                    Toast.makeText(requireContext(), R.string.toast_permissions_never_ask_again_selected, Toast.LENGTH_LONG).show()
                    ActivityHelper.openSettings(requireActivity())
                }
            }
        } else if (requestCode == 10) { // Storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                ActivityHelper.requestStorage(this)
            } else {
                // Permission Denied
                if (shouldShowRequestPermissionRationale(permissions[0]) || shouldShowRequestPermissionRationale(permissions[1])) { // Permission is denied (and never ask again is NOT checked)
                    Toast.makeText(requireContext(), R.string.toast_permission_deny_selected, Toast.LENGTH_SHORT).show()
                } else { // Permission is denied (and never ask again is checked)
                    Toast.makeText(requireContext(), R.string.toast_permissions_never_ask_again_selected, Toast.LENGTH_LONG).show()
                    ActivityHelper.openSettings(requireActivity())
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupImageSheet()

        binding!!.bookDetails.etTitle.requestFocus()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding!!.bookDetails.etTitle, 0)

        // Rounds a half star up to a whole one, so 2.5 becomes 3. Setting the rating fires this
        // listener again, but a whole number rounds to itself, so it stops there.
        binding!!.bookDetails.ratingBar.setOnRatingBarChangeListener { bar, _, _ -> binding!!.bookDetails.ratingBar.rating = ceil(bar.rating.toDouble()).toFloat() }

        bookViewModel.genres.observe(viewLifecycleOwner) { genresList ->
            // create the genre selector dropdown from all genres
            val cleanedGenres = ArrayList(genresList)
            // ArrayList.remove drops only the first empty string.
            cleanedGenres.remove("") // Ignore an empty genre

            genres.clear()
            genres.addAll(cleanedGenres)

            dropdownAdapterGenre = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, genres)
            requireActivity().runOnUiThread {
                (binding!!.bookDetails.genreBox.editText as? AutoCompleteTextView)?.apply {
                    setAdapter(dropdownAdapterGenre)
                }
                // A genre already on the entry is put back into the field each time the genre list
                // updates.
                if (entry.genre != "") { // Fill the input field for genre with the genre that was set before
                    binding!!.bookDetails.genreBox.editText!!.setText(entry.genre)
                }
            }
        }

        // Create the shelf selector dropdown from all shelves
        bookViewModel.shelves.observe(viewLifecycleOwner, { shelves ->
            // Rename the main shelf
            shelves.forEach {
                // The main shelf is stored with id -1 and an empty name. It gets the localized
                // name for display, and this mutates the observed shelf objects.
                if (it.shelf.id == -1 && it.shelf.name.isEmpty()) {
                    it.shelf.name = resources.getString(R.string.main_shelf)
                }
            }
            dropdownAdapterShelf = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, shelves.map { it.shelf })
            requireActivity().runOnUiThread {
                binding!!.bookDetails.actvShelf.setAdapter(dropdownAdapterShelf)
                // Select the shelf of the book by default
                val selectedShelf = shelves.find { it.shelf.id == entry.shelfId }?.shelf
                binding!!.bookDetails.actvShelf.setText(selectedShelf?.name ?: "", false)
            }
            // When a shelf is selected, set the shelfId accordingly
            binding!!.bookDetails.actvShelf.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                entry.shelfId = dropdownAdapterShelf.getItem(position)!!.id
            }
        })
        binding!!.bookDetails.ivCover.setImageResource(R.drawable.bookcover_placeholder)
        binding!!.bookDetails.ivCover.setOnClickListener { bottomSheetDialog!!.show() }

        // ISBN-10 check digits can be 'X', which a numeric keyboard cannot type. The cursor is
        // then moved to the end.
        binding!!.bookDetails.isbnBox.setEndIconOnClickListener { // Append an 'X' to the ISBN
            binding!!.bookDetails.etIsbn.setText(binding!!.bookDetails.etIsbn.text.toString() + "X")
            binding!!.bookDetails.etIsbn.setSelection(binding!!.bookDetails.etIsbn.text!!.length)
        }

        // display read state of the book
        if (entry.readState >= 0) { // Has page count
            // Example: readState 75 with pageCount 300 gives 25%.
            val percentRead = (entry.readState.toFloat() / entry.pageCount * 100).toInt()
            binding!!.bookDetails.tvReadState.text = "$percentRead%"
            binding!!.bookDetails.progressReadState.progress = percentRead
        } else if (entry.readState == -1) { // Unread
            binding!!.bookDetails.tvReadState.text = resources.getString(R.string.unread)
            binding!!.bookDetails.progressReadState.progress = 0
        } else if (entry.readState == -2) { // Currently reading
            binding!!.bookDetails.tvReadState.text = resources.getString(R.string.reading)
            binding!!.bookDetails.progressReadState.progress = 50
        } else if (entry.readState == -3) { // Read
            binding!!.bookDetails.tvReadState.text = resources.getString(R.string.read)
            binding!!.bookDetails.progressReadState.progress = 100
        }

        // Hide readstate on wishBooks (You cannot read a book on your wishlist (obviously))
        if (entry.wishListStatus == 0) { // un-wished book
            binding!!.bookDetails.readStateLayout.setOnClickListener { showReadStateDialog() }
        } else {
            binding!!.bookDetails.readStateLayout.visibility = View.GONE
            binding!!.bookDetails.progressReadState.visibility = View.GONE
            binding!!.bookDetails.tvReadState.visibility = View.GONE
        }

        binding!!.bookDetails.etPageCount.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // When the page count changes, the page count of the book should be set (otherwise -1)
                if (s.toString() != "") {
                    // An empty field maps to -1, meaning "no page count".
                    entry.pageCount = s.toString().toInt()
                } else {
                    entry.pageCount = -1
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // Show authors fields
        authorViews.add(binding!!.bookDetails.authorBox)
        // authors[0] reuses the layout's existing field. Each further author gets an inflated
        // field with its own remove icon.
        for ((i, _) in entry.authors.withIndex()) {
            if (i != 0) { // No need to add a field for authors[0], as it already exists
                val newAuthorBox = LayoutInflater.from(requireContext()).inflate(R.layout.new_author, null, false) as TextInputLayout
                authorViews.add(newAuthorBox)
                val authorBox = newAuthorBox.findViewById<TextInputLayout>(R.id.etAuthorBox)
                authorBox.setEndIconOnClickListener { removeAuthorField(newAuthorBox) }
                binding!!.bookDetails.authorsLayout.addView(newAuthorBox)
            }
            (authorViews[i].editText as AutoCompleteTextView).setText(entry.authors[i].name)
        }
        // Load autocomplete suggestions
        bookViewModel.authorNames.observe(viewLifecycleOwner) { authorsList ->
            authorsForAC = authorsList as ArrayList<String>

            // One adapter is shared by all current fields. Fields added later get their own
            // adapter in addAuthorField.
            val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, authorsForAC)
            for (authorField in authorViews) {
                (authorField.editText as? AutoCompleteTextView)!!.setAdapter(adapter)
            }
        }
        binding!!.bookDetails.authorBox.setEndIconOnClickListener { addAuthorField(it) }

        // Hide the return date until the borrowed switch is checked
        HeightAnimator.collapse(binding!!.lendSection.returnDateLayout)
        binding!!.lendSection.switchBorrowed.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                HeightAnimator.expand(binding!!.lendSection.returnDateLayout)
            } else {
                HeightAnimator.collapse(binding!!.lendSection.returnDateLayout)
            }
        }
        // Set the hint to the default language (differs per device)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val language = sharedPref.getString("et_preference_language", Locale.getDefault().displayLanguage)!!
        // Trimming with '<= ' '' strips spaces and control characters, so a blank preference falls
        // back to the generic hint.
        if (language.trim { it <= ' ' } != "") {
            binding!!.bookDetails.etLanguage.hint = language
        } else { // No language is set, so the default hint 'Language' is used
            binding!!.bookDetails.etLanguage.setHint(R.string.language)
        }

        // create date picker dialog
        binding!!.lendSection.returnDateButton.setOnClickListener { showDatePicker() }
        binding!!.lendSection.etReturnDate.setOnClickListener { showDatePicker() }
        // Save book and navigate to mainview
        binding!!.btnSave.setOnClickListener { saveBook() }
    }

    private fun addAuthorField(v: View?) {
        // Caps the form at six author fields, including the first one.
        if (authorViews.size < 6) {
            val newAuthorBox = LayoutInflater.from(requireContext()).inflate(R.layout.new_author, binding!!.bookDetails.authorsLayout, false) as TextInputLayout
            val authorBox = newAuthorBox.findViewById<TextInputLayout>(R.id.etAuthorBox)
            authorBox.setEndIconOnClickListener { removeAuthorField(newAuthorBox) }
            authorViews.add(newAuthorBox)
            binding!!.bookDetails.authorsLayout.addView(newAuthorBox)
            // Before the author list has loaded there is no adapter to attach. The authors
            // observer attaches one to every field when the list arrives.
            if (this::authorsForAC.isInitialized) {
                // AutoCompleteTextView with suggestions
                val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, authorsForAC)
                (newAuthorBox.editText as? AutoCompleteTextView)!!.setAdapter(adapter)
            }
        }
    }

    private fun removeAuthorField(authorBox: TextInputLayout) {
        // Iterate through the children to find the corresponding TextInputLayout
        for (authorField in authorViews) {
            // Matches the exact view instance. Breaking right after the removal avoids iterating a
            // list that was just modified.
            if (authorField == authorBox) {
                authorViews.remove(authorField)
                binding!!.bookDetails.authorsLayout.removeView(authorField)
                break
            }
        }
    }

    private fun setupImageSheet() {
        // BottomSheet for image choice
        bottomSheetDialog = BottomSheetDialog(requireContext())
        val sheetView = layoutInflater.inflate(R.layout.fragment_bottomsheet_book_image, binding!!.root, false)
        bottomSheetDialog!!.setContentView(sheetView)

        val sheetBehavior = BottomSheetBehavior.from(sheetView.parent as View)

        bottomSheetDialog!!.setOnShowListener {
            // Set the peek height to the height of the sheetView
            sheetBehavior.peekHeight = sheetView.height
        }

        val btnFromCamera = bottomSheetDialog!!.findViewById<LinearLayout>(R.id.btn_from_camera)
        val btnFromGallery = bottomSheetDialog!!.findViewById<LinearLayout>(R.id.btn_from_gallery)
        // Without a camera, the camera entry gets no click listener.
        if (requireActivity().applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            btnFromCamera!!.setOnClickListener { ActivityHelper.openCamera(this) }
        }
        btnFromGallery!!.setOnClickListener { ActivityHelper.openGallery(this) }
    }

    private fun saveBook() {
        entry.genre = binding!!.bookDetails.etGenre.text.toString()

        val authors = ArrayList<Author>()
        // Fields are read from the first to the last; blank fields are dropped.
        for (i in authorViews.indices) { // add all filled out authors
            val authorName = authorViews[i].editText!!.text.toString()
            if (!authorName.isBlank()) {
                authors.add(Author(authorName))
            }
        }
        entry.title = binding!!.bookDetails.etTitle.text.toString()
        entry.authors = authors
        // Newly created books are never marked as lent.
        entry.lentStatus = 0

        entry.description = binding!!.bookDetails.etDescription.text.toString()
        entry.notes = binding!!.bookDetails.etNotes.text.toString()
        entry.publishedYear = binding!!.bookDetails.etPublishedYear.text.toString().trim()
        // The page count stays -1 if the field holds no valid number
        entry.pageCount = -1
        try {
            entry.pageCount = binding!!.bookDetails.etPageCount.text.toString().toInt()
        } catch (e: Exception) {
            // Probably an empty pageCount
        }
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The fallback is the device's display language name, not a code. An empty language field
        // stores this preference value.
        val defaultLanguage = sharedPref.getString("et_preference_language", Locale.getDefault().displayLanguage)!!
        entry.language = if (binding!!.bookDetails.etLanguage.text.toString().isEmpty()) {
            defaultLanguage  // If the user didn't input anything, use the default language
        } else {
            binding!!.bookDetails.etLanguage.text.toString().trim()
        }
        // The cover is kept in galleryImage, and image is always cleared here.
        entry.image = ""
        entry.isbn = binding!!.bookDetails.etIsbn.text.toString()

        entry.rating = binding!!.bookDetails.ratingBar.rating
        val c = Calendar.getInstance()
        // Year, month, day, minute and second are joined with no padding or separators.
        // Calendar.MONTH is zero-based, and the hour is not included.
        entry.timeCreated = ("" + c[Calendar.YEAR] + c[Calendar.MONTH] + c[Calendar.DATE] + c[Calendar.MINUTE] + c[Calendar.SECOND])

        if (binding!!.lendSection.switchBorrowed.isChecked) {
            if (binding!!.lendSection.etBorrowedFrom.text.toString().isNotEmpty()) {
                entry.borrowedFrom = binding!!.lendSection.etBorrowedFrom.text.toString().trim() // Set the name of the person you borrowed it from
            } else {
                // An empty lender field falls back to the hint text.
                entry.borrowedFrom = binding!!.lendSection.etBorrowedFrom.hint.toString() // uses hint text if empty
            }
            // The deadline is only applied when the borrowed switch is on. It stays an empty
            // string if no date was picked.
            entry.borrowDeadline = borrowDeadline
        }

        // The title needs at least one non-whitespace character. Otherwise nothing is saved and
        // the form stays open.
        if (entry.title.replace("\\s+".toRegex(), "").isNotEmpty()) { // book should at least have a title
            bookViewModel.save(entry)
            val view = requireView()
            val navController = Navigation.findNavController(view)
            navController.navigateUp()
        } else {
            Toast.makeText(requireContext(), R.string.no_title, Toast.LENGTH_SHORT).show()
        }
    }

    /** Obtain the picture taken with the camera */
    private fun getCapturedImage(): ByteArray? {
        val localBitmap: Bitmap?
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Get bitmap from path set in ActivityHelper
            localBitmap = try {
                MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, ActivityHelper.imageUri)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else {
            localBitmap = try {
                val source = ImageDecoder.createSource(requireActivity().contentResolver, ActivityHelper.imageUri!!)
                ImageDecoder.decodeBitmap(source)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // The URI is checked only after decoding. Both decode branches already catch their own
        // failures and yield null.
        if (ActivityHelper.imageUri == null) {
            return null
        }
        // The decoded bitmap is the fallback if ImageUtils throws.
        var rotatedBitmap = localBitmap
        try {
            rotatedBitmap = ImageUtils.loadBitmap(requireContext(), ActivityHelper.imageUri)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (rotatedBitmap == null) {
            return null
        }

        // Delete temp file (and try again using the canonical path if that did not work)
        val fileLoc = File(ActivityHelper.imageUri!!.path!!)
        fileLoc.delete()
        if (fileLoc.exists()) {
            try {
                fileLoc.canonicalFile.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (fileLoc.exists()) {
                requireContext().deleteFile(fileLoc.name)
            }
        }

        // Downscale the bitmap
        val bookImageBitMap = Bitmap.createScaledBitmap(rotatedBitmap, 80, 130, true)
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument is ignored.
        bookImageBitMap!!.compress(Bitmap.CompressFormat.PNG, 1, stream)
        return stream.toByteArray()
    }

    private fun showBookImage() {
        val cover = entry.galleryImage
        val bitmap = BitmapFactory.decodeByteArray(cover, 0, cover.size)
        binding!!.bookDetails.ivCover.apply {
            setImageBitmap(bitmap)
            setBackgroundResource(R.drawable.book_border)
        }
    }

    /**
     * Two encodings share readState. With a page count it is the page reached (0 to pageCount).
     * Without one, the slider runs 1..3 and is stored negated: slider 2 becomes readState -2
     * ("reading"). Keep that sign flip in step with the buttons and label formatter.
     */
    private fun updateReadState(tvNumPages: TextView, slider: Slider) {
        entry.readState = slider.value.toInt()
        if (entry.pageCount <= 0) { // (-1:unread) (-2:reading) (-3:read)
            entry.readState *= -1
            if (entry.readState == -1) {
                binding!!.bookDetails.tvReadState.text = resources.getString(R.string.unread)
                binding!!.bookDetails.progressReadState.progress = 0
            } else if (entry.readState == -2) {
                binding!!.bookDetails.tvReadState.text = resources.getString(R.string.reading)
                binding!!.bookDetails.progressReadState.progress = 50
            } else if (entry.readState == -3) {
                binding!!.bookDetails.tvReadState.text = resources.getString(R.string.read)
                binding!!.bookDetails.progressReadState.progress = 100
            }
        } else { // Books has page count
            tvNumPages.text = "${slider.value.toInt()}/${entry.pageCount}\n${getString(R.string.pages_caps)}"
            val percentReadBook = (entry.readState.toFloat() / entry.pageCount * 100).toInt()
            binding!!.bookDetails.tvReadState.text = "$percentReadBook%"
            binding!!.bookDetails.progressReadState.progress = percentReadBook
        }
    }

    /** Show an AlertDialog To inform how far you are with the book */
    private fun showReadStateDialog() {
        val builder = if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) { // Check if the device theme and the app theme are dark
            AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
        } else {
            AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
        }
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_layout_read_state, null)
        builder.setView(dialogView)
        val slider: Slider = dialogView.findViewById(R.id.seekBar)
        val tvNumPages = dialogView.findViewById<TextView>(R.id.tv_num_pages)
        val minButton = dialogView.findViewById<MaterialButton>(R.id.btn_decr_pages)
        val plusButton = dialogView.findViewById<MaterialButton>(R.id.btn_incr_pages)
        minButton.setOnClickListener {
            if (entry.pageCount <= 0 || slider.value <= slider.valueFrom) { // If book has no page count or the slider is at its minimum
                // Without a page count, readState is the negated slider value, so stepping the
                // slider down moves readState up. For example, slider 3 to 2 takes readState from
                // -3 to -2.
                if (entry.pageCount <= 0 && slider.value > slider.valueFrom) { // Book has no page count: step back the read state
                    entry.readState++
                    slider.value--
                }
            } else { // If book has page-count
                entry.readState--
                slider.value--
            }
        }
        plusButton.setOnClickListener {
            if (entry.pageCount < 0 || slider.value >= slider.valueTo) { // If book has no page count or the current reading page >= total pages
                if (entry.pageCount < 0 && slider.value < slider.valueTo) { // Book has no page count: step forward the read state
                    entry.readState--
                    slider.value++
                }
            } else {
                entry.readState++
                slider.value++
            }
        }
        slider.stepSize = 1F
        if (entry.pageCount > 0) { // Book has page count
            slider.valueFrom = 0F
            slider.valueTo = entry.pageCount.toFloat()
            // Caps a page position at the page count. The negative status codes are always
            // smaller, so they pass through unchanged.
            entry.readState = min(entry.pageCount, entry.readState) // Estimate of where the user was in the book
            if (entry.readState >= 0) {
                slider.value = entry.readState.toFloat()
            } else {
                // Maps a status onto the page range. With 300 pages, "reading" puts the slider at
                // 150.
                when (entry.readState) {
                    -1 -> slider.value = 0F
                    -2 -> slider.value = (entry.pageCount / 2).toFloat()
                    -3 -> slider.value = entry.pageCount.toFloat()
                }
            }
        } else { // no page count set
            if (entry.readState <= 0) {
                slider.valueFrom = 1F
                slider.valueTo = 3F
                when (entry.readState) {
                    -1 -> slider.value = 1F // unread
                    -2 -> slider.value = 2F // currently reading
                    -3 -> slider.value = 3F // done
                }
            }
        }
        if (entry.pageCount > 0) { // If page count is set
            tvNumPages.text = "${slider.value.toInt()}/${entry.pageCount}\n${getString(R.string.pages_caps)}"
        } else { // If page count is not set
            tvNumPages.text = "--- / --- \n${getString(R.string.pages_caps)}"
        }
        tvNumPages.setOnClickListener {
            val pageCountBuilder = if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) { // Check if the device theme and the app theme are dark
                AlertDialog.Builder(requireActivity(), R.style.DialogDarkerTheme)
            } else {
                AlertDialog.Builder(requireActivity(), R.style.DialogRegular)
            }
            val pageCountView = inflater.inflate(R.layout.dialog_layout_edit_text, null)
            pageCountBuilder.setView(pageCountView)
            val editText: EditText = pageCountView.findViewById(R.id.dialog_input)
            editText.setSelection(editText.text.length)
            editText.inputType = InputType.TYPE_CLASS_NUMBER
            // Six digits keep the value at or below 999999, so the toInt below cannot overflow.
            editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6)) // at most 6 digits
            val title = if (entry.pageCount <= 0) { // no page count set
                getString(R.string.set_total_num_pages)
            } else {
                getString(R.string.set_current_num_pages)
            }
            val dialog = pageCountBuilder.setTitle(title).setPositiveButton(R.string.ok) { _:DialogInterface, _:Int ->
                // If user entered empty page
                if (editText.text.toString().isEmpty()) {
                    return@setPositiveButton
                }
                // Don't continue if a page count of zero was entered
                val input = editText.text.toString().toInt()
                // Zero and negative page counts are rejected, so a division by pageCount elsewhere
                // never sees a value set here.
                if (input <= 0) {
                    return@setPositiveButton
                }
                if (entry.pageCount <= 0) { // If no page count is set yet
                    entry.pageCount = input
                    binding!!.bookDetails.etPageCount.setText(editText.text.toString())
                    slider.valueFrom = 0F
                    slider.valueTo = entry.pageCount.toFloat()
                    // Turns the status into a page estimate once a page count is known. With 250
                    // pages, "read" (-3) becomes 250, "reading" (-2) becomes 125, and anything
                    // else becomes 0.
                    entry.readState = when (entry.readState) {
                        -3 -> entry.pageCount
                        -2 -> entry.pageCount/2
                        else -> 0
                    }
                    slider.value = entry.readState.toFloat()
                } else { // If a page count IS set yet
                    // Clamps the entered page into the slider range. With 300 pages, an input of
                    // 400 is stored as 300.
                    entry.readState = min(max(0, input), slider.valueTo.toInt())
                    slider.value = entry.readState.toFloat()
                }
                tvNumPages.text = "${slider.value.toInt()}/${entry.pageCount}\n${getString(R.string.pages_caps)}"
            }.setNegativeButton(R.string.cancel, null).create()
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
            // Posting lets focus settle before the keyboard is asked to show.
            editText.onFocusChangeListener = View.OnFocusChangeListener { _: View?, _: Boolean -> editText.post { showKeyboard(editText) } }
            editText.requestFocus()
        }
        builder.setOnCancelListener { }
        val alert = builder.create()
        alert.show()
        // Repeats the page-range setup after the dialog is shown. Without a page count, it
        // re-selects the slider position from readState.
        if (entry.pageCount > 0) { // If a page count is set
            slider.valueFrom = 0F
            slider.stepSize = 1F
            slider.valueTo = entry.pageCount.toFloat()
        } else { // If a page count is not set
            when (entry.readState) {
                -1 -> slider.value = 1F // unread
                -2 -> slider.value = 2F // currently reading
                -3 -> slider.value = 3F // done
            }
        }
        slider.setLabelFormatter { value: Float ->
            if (entry.pageCount > 0) value.toInt().toString()
            else if (value == 1F) resources.getString(R.string.unread)
            else if (value == 2F) resources.getString(R.string.reading)
            else if (value == 3F) resources.getString(R.string.read)
            else value.toInt().toString()
        }
        // Only programmatic and button-driven changes are handled here. Drags are handled once
        // when the touch ends in onStopTrackingTouch, so readState is not rewritten on every drag
        // step.
        slider.addOnChangeListener { _, _, fromUser -> if (!fromUser) updateReadState(tvNumPages, slider) }
        slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            @SuppressLint("RestrictedApi")
            override fun onStopTrackingTouch(slider: Slider) {
                updateReadState(tvNumPages, slider)
            }
        })
        // Syncs readState, the dialog text and the progress views with the slider's initial
        // position before any interaction.
        updateReadState(tvNumPages, slider) // update page count
    }

    /** Handle the picture chosen from the gallery or taken with the camera */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dismiss sheet after image addition
        bottomSheetDialog!!.dismiss()

        // Check if permissions were allowed
        FirebaseCrashlytics.getInstance().log("permission check: ${ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)} ${ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)} ${ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)}")

        // Request code 9 is the gallery pick and 1337 the camera capture. Both need a non-null
        // result to update the cover.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null && data.data != null) { // If image was chosen from gallery
            // Obtain the chosen bitmap
            val path = data.data
            var croppedBitmap: Bitmap?
            try {
                croppedBitmap = ImageUtils.loadScaledBitmap(requireContext(), path, 50)
            } catch (e: IOException) {
                Toast.makeText(requireContext(), R.string.edit_picture_error, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(e)
                return
            }
            if (croppedBitmap == null) {
                Toast.makeText(requireContext(), R.string.edit_picture_error, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(Exception("bitmap null"))
                return
            }
            // Convert the bitmap to a byte array
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so the quality argument of 1 has no effect.
            croppedBitmap.compress(Bitmap.CompressFormat.PNG, 1, stream)
            entry.galleryImage = stream.toByteArray()

            showBookImage()
        } else if (requestCode == 1337 && resultCode == Activity.RESULT_OK && ActivityHelper.imageUri != null) { // Camera image was taken
            val byteArray = getCapturedImage()
            if (byteArray != null) {
                entry.galleryImage = byteArray
                showBookImage()
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            if (data == null) {
                FirebaseCrashlytics.getInstance().recordException(Exception("Error onActivityResult $requestCode"))
            } else if (requestCode == 1337 && ActivityHelper.imageUri == null) {
                FirebaseCrashlytics.getInstance().recordException(Exception("IMAGE URI NULL!"))
            }
            FirebaseCrashlytics.getInstance().recordException(Exception("Error parsing taken picture"))
        }
    }

    /** Set the return date for your book */
    private fun showDatePicker() {
        val calendar = Calendar.getInstance()

        val constraints = DatePickerHelper.constraintsFor(System.currentTimeMillis()).build()
        val builder = MaterialDatePicker.Builder.datePicker()
            .setCalendarConstraints(constraints)
        // If a return date was set before, use that date as the initially selected date
        if (borrowDeadline.isNotEmpty() && borrowDeadline.toLong() > 0) {
            builder.setSelection(borrowDeadline.toLong())
        }
        val picker = builder.build()
        picker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener { selection: Long? ->
            if (isAdded) {
                // The picker's selection is a day in milliseconds. Only the hour is then forced to
                // 9; minutes and seconds keep their values from the selection.
                calendar.timeInMillis = selection!!
                // Set the time of the selected day to 09:00
                calendar[Calendar.HOUR_OF_DAY] = 9
                // Stored as milliseconds so the picker can restore it as the initial selection.
                borrowDeadline = calendar.timeInMillis.toString() // Stored in milliseconds
                val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())  // localize
                binding!!.lendSection.etReturnDate.setText(dateFormat.format(calendar.time))
            }
        })
        picker.show(childFragmentManager, "return_date_picker")
    }

    private fun showKeyboard(text: EditText) {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT)
    }
}
