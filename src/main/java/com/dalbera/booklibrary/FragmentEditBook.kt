/*
 * Edits one Book that arrives as a navigation argument: onCreate stores it in entry, onViewCreated
 * copies its fields into the form and wires the listeners, and the done button copies the form
 * back and passes the entry to BookViewModel.update. Many handlers mutate the same entry in place.
 * Rating changes are stored at once, a confirmed delete removes the book at once, and the shelf,
 * cover, page count and read progress reach storage only with the next update. The read state
 * keeps a page count when it is zero or more; otherwise -1 means unread, -2 reading and -3 read.
 * Authors, genres and shelves come from BookViewModel LiveData and fill the dropdown adapters as
 * they load. Cover pictures come back through onActivityResult, and permission answers through
 * onRequestPermissionsResult.
 */
package com.dalbera.booklibrary

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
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
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AbsSeekBar
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import args.FragmentEditBookArgs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.ShelfWithBooks
import com.squareup.picasso.Picasso
import app.binding.EditBookBinding
import com.squareup.picasso.Callback
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import app.booklibrary.dao.Author
import app.booklibrary.dao.BookViewModel
import app.booklibrary.dao.LabelItem
import app.booksearch.ActivityHelper
import util.ImageUtils

class FragmentEditBook : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so binding below may only be read while
     * the view exists.
     */
    private var _binding: EditBookBinding? = null
    /**
     * Assigned in onCreate only when arguments exist; every handler reads and mutates this same
     * instance, and reading it before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var entry: Book
    private lateinit var bookViewModel: BookViewModel
    /**
     * Author input rows in on-screen order; the first is always the layout's author1Layout, and
     * saveBook reads the names from this list.
     */
    private val authorViews = arrayListOf<TextInputLayout>()
    /**
     * Known author names used for autocomplete; null until the authorNames LiveData first
     * delivers, which tells addAuthorField whether to attach an adapter.
     */
    private var authorsForAC: ArrayList<String>? = null
    /**
     * Backing list of dropdownAdapterGenre, refilled in place whenever the genre list changes.
     */
    private val genres = arrayListOf<String>()
    private var dropdownAdapterGenre: ArrayAdapter<String>? = null
    private var dropdownAdapterShelf: ArrayAdapter<LabelItem>? = null

    private val binding get() = _binding!!

    /**
     * Built once per view in setupImageSheet; onActivityResult dismisses it, so it must exist
     * before a picture result arrives.
     */
    private var bottomSheet: BottomSheetDialog? = null

    /**
     * Gives every existing author row one shared adapter over the loaded names; rows added later
     * get their own adapter in addAuthorField.
     */
    private fun applyAuthors(authors: List<String>) {
        authorsForAC = authors as ArrayList<String>
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line, authorsForAC!!
        )
        for (v in authorViews) {
            (v.editText as? AutoCompleteTextView)!!.setAdapter(adapter)
        }
    }

    private fun addAuthorField(view: View) {
        // Caps the form at six author rows; further taps on the add icon do nothing.
        if (authorViews.size < 6) {
            val authorField = LayoutInflater.from(requireContext())
                .inflate(R.layout.new_author, binding.bookInfo.authorsLayout, false) as TextInputLayout
            // The end icon of the new row removes exactly that row from both the list and the
            // layout.
            authorField.findViewById<TextInputLayout>(R.id.etAuthorBox).setEndIconOnClickListener {
                removeAuthorField(authorField, it)
            }
            authorViews.add(authorField)
            binding.bookInfo.authorsLayout.addView(authorField)
            // Rows added before the author names have loaded get no suggestions; applyAuthors
            // attaches them once the names arrive.
            if (authorsForAC != null) {
                val adapter = ArrayAdapter(
                    requireContext(),
                    android.R.layout.simple_dropdown_item_1line, authorsForAC!!
                )
                (authorField.editText as? AutoCompleteTextView)!!.setAdapter(adapter)
            }
        }
    }

    /**
     * The loop stops right after removal, so the list's iterator is never advanced after the
     * change and no ConcurrentModificationException is raised.
     */
    private fun removeAuthorField(authorField: TextInputLayout, view: View) {
        for (authorView in authorViews) {
            if (authorView == authorField) {
                authorViews.remove(authorView)
                binding.bookInfo.authorsLayout.removeView(authorView)
                break
            }
        }
    }

    /**
     * Builds the bottom sheet that offers camera or gallery as the cover source; it is only shown
     * later, when the cover is tapped.
     */
    private fun setupImageSheet() {
        bottomSheet = BottomSheetDialog(requireContext())
        val sheetView: View = layoutInflater.inflate(R.layout.fragment_bottomsheet_book_image, binding.root, false)
        bottomSheet!!.setContentView(sheetView)
        val bottomSheetBehavior = BottomSheetBehavior.from(sheetView.parent as View)
        // The sheet's height is known only once it is shown, so the peek height is set from the
        // show listener.
        bottomSheet!!.setOnShowListener { di: DialogInterface -> setSheetPeekHeight(bottomSheetBehavior, sheetView, di) }
        val btnFromCamera: LinearLayout? = bottomSheet!!.findViewById(R.id.btn_from_camera)
        val btnFromGallery: LinearLayout? = bottomSheet!!.findViewById(R.id.btn_from_gallery)
        // On devices without any camera the camera row gets no listener, so tapping it does
        // nothing.
        if (requireActivity().applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            btnFromCamera!!.setOnClickListener { view -> openCamera(this@FragmentEditBook, view) }
        }
        btnFromGallery!!.setOnClickListener { view -> openGallery(this@FragmentEditBook, view) }
    }

    private fun setSheetPeekHeight(
        sheetBehavior: BottomSheetBehavior<*>,
        sheetView: View,
        di: DialogInterface
    ) {
        // The peek height equals the full content height, so the sheet opens with all of its
        // options visible without dragging.
        sheetBehavior.peekHeight = sheetView.height
    }

    private fun openCamera(fragmentEditBook: FragmentEditBook, view: View) {
        ActivityHelper.openCamera(fragmentEditBook)
    }

    private fun openGallery(fragmentEditBook: FragmentEditBook, view: View) {
        ActivityHelper.openGallery(fragmentEditBook)
    }

    /**
     * Handles both image sources, and the sheet is dismissed first whatever the outcome. Request 9
     * needs RESULT_OK and a data URI. Request 1337 reads ActivityHelper.imageUri instead of data. Any
     * other result that is not a cancel is only reported to Crashlytics.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        bottomSheet!!.dismiss()
        // Logs the three permission states as integers (0 granted, -1 denied) before the result is
        // handled.
        FirebaseCrashlytics.getInstance().log(
            "permission check: " + ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) + " " + ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) + " " + ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
        if (requestCode == 9 && resultCode == Activity.RESULT_OK && data != null && data.data != null) { // Get the url from data
            val selectedImageUri = data.data
            try {
                val myBitmap = ImageUtils.loadScaledBitmap(
                    requireContext(),
                    selectedImageUri!!,
                    50
                )
                if (myBitmap == null) {
                    Toast.makeText(
                        requireContext(),
                        R.string.edit_picture_error,
                        Toast.LENGTH_LONG
                    ).show()
                    FirebaseCrashlytics.getInstance()
                        .recordException(Exception("bitmap null"))
                } else {
                    val bos = ByteArrayOutputStream()
                    // PNG is lossless, so the quality argument of 1 is ignored and the full scaled
                    // bitmap is kept.
                    myBitmap.compress(
                        Bitmap.CompressFormat.PNG,
                        1,
                        bos
                    )
                    // Replaces any previous custom cover; the bytes are stored only when the entry
                    // is next updated.
                    entry.galleryImage = bos.toByteArray()
                    showCover()
                }
            } catch (e: IOException) {
                Toast.makeText(
                    requireContext(),
                    R.string.edit_picture_error,
                    Toast.LENGTH_LONG
                ).show()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        } else if (requestCode == 1337 && ActivityHelper.imageUri != null) {
            val bt = readCoverImage()
            if (bt != null) {
                entry.galleryImage = bt
                showCover()
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            if (data == null) {
                FirebaseCrashlytics.getInstance().recordException(Exception("Error onActivityResult $requestCode"))
            } else if (requestCode == 1337 && ActivityHelper.imageUri == null) {
                FirebaseCrashlytics.getInstance()
                    .recordException(Exception("IMAGE URI NULL!"))
            }
            FirebaseCrashlytics.getInstance()
                .recordException(Exception("Error parsing taken picture"))
        }
    }

    /**
     * Decodes the stored bytes and shows them framed with the book border; bytes that do not
     * decode give a null bitmap, which leaves the image view empty.
     */
    private fun showCover() {
        val image = BitmapFactory.decodeByteArray(
            entry.galleryImage, 0,
            entry.galleryImage.size
        )
        binding.bookInfo.coverImage.setImageBitmap(image)
        binding.bookInfo.coverImage.setBackgroundResource(R.drawable.book_border)
    }

    /**
     * Decodes the camera picture at ActivityHelper.imageUri and returns it as PNG bytes. It returns null
     * when there is no URI or no bitmap. The first decode is replaced by
     * ImageUtils.loadBitmap and is kept only if that call throws IOException.
     */
    private fun readCoverImage(): ByteArray? {
        var bitmap: Bitmap? = null

        try {
            bitmap = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                MediaStore.Images.Media.getBitmap(
                    requireActivity().contentResolver,
                    ActivityHelper.imageUri
                )
            } else {
                val source = ImageDecoder.createSource(
                    requireActivity().contentResolver,
                    ActivityHelper.imageUri!!
                )
                ImageDecoder.decodeBitmap(source)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The URI is checked again here because the ImageUtils call and the file cleanup below
        // both force-unwrap it.
        if (ActivityHelper.imageUri == null) {
            return null
        }
        try {
            bitmap = ImageUtils.loadBitmap(
                requireContext(),
                ActivityHelper.imageUri!!
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if (bitmap == null) {
            return null
        }
        //delete the captured pictures from camera
        val file = File(ActivityHelper.imageUri!!.path!!)
        file.delete()
        if (file.exists()) {
            try {
                file.canonicalFile.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (file.exists()) {
                requireContext().deleteFile(file.name)
            }
        }
        // Forces the cover to 80 by 130 pixels whatever the source aspect ratio, with filtering on
        // for smoother scaling.
        val scaledBitmap: Bitmap? = Bitmap.createScaledBitmap(bitmap, 80, 130, true)

        val stream = ByteArrayOutputStream()
        scaledBitmap!!.compress(Bitmap.CompressFormat.PNG, 1, stream)
        return stream.toByteArray()
    }

    /**
     * The view model is scoped to the activity, so this fragment shares its genres, shelves and
     * authors with other screens of the same activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bookViewModel = ViewModelProvider(requireActivity()).get(
            BookViewModel::class.java
        )
        setHasOptionsMenu(true)
        arguments?.let {
            val safeArgs = FragmentEditBookArgs.fromBundle(it)
            entry = safeArgs.book
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the items already in the menu before inflating, so only this screen's actions are
        // offered.
        menu.clear()
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_edit_book, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Deleting needs confirmation; the dialog style follows the darker-mode setting only when
        // the system is also in dark mode.
        if (id == R.id.btn_delete_book) {
            val builder =
                if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) {
                    android.app.AlertDialog.Builder(
                        requireActivity(),
                        R.style.DialogDarkerTheme
                    )
                } else {
                    android.app.AlertDialog.Builder(
                        requireActivity(),
                        R.style.DialogRegular
                    )
                }
            builder.setTitle(R.string.confirm)
                .setMessage(R.string.do_you_really_want_to_delete_this_book)
                .setPositiveButton(android.R.string.yes) { dialog, whichButton ->
                    if (isAdded) {
                        ViewModelProvider(requireActivity()).get(BookViewModel::class.java)
                            .deleteBook(entry)
                        // Pops back to the books list while keeping that list on the stack, so the
                        // deleted book's screens are left behind.
                        Navigation.findNavController(requireView())
                            .popBackStack(R.id.booksFragment, false)
                    }
                } // A null listener allows the button to dismiss the dialog and take no further action.
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is not attached to the container here; the fragment manager adds the
        // returned root itself.
        _binding = EditBookBinding.inflate(
            inflater,
            container,
            false
        )
        return binding.root
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the theme before any field is filled.
        ActivityHelper.applyTheme(requireActivity())

        binding.bookInfo.titleInput.setText(entry.title)
        // Turning off horizontal scrolling lets a long title wrap across up to three lines instead
        // of scrolling sideways.
        binding.bookInfo.titleInput.setHorizontallyScrolling(false)
        binding.bookInfo.titleInput.maxLines = 3
        setupAuthors()
        binding.bookInfo.changeYearInput.setText(entry.publishedYear)
        // A page count of zero or less is shown as an empty field rather than as a number.
        if (entry.pageCount > 0) {
            binding.bookInfo.changePageCountInput.setText("" + entry.pageCount)
        } else {
            binding.bookInfo.changePageCountInput.setText("")
        }
        // The preferred language falls back to the device locale's display name; it is shown as a
        // hint for an empty language and used by saveBook when the field is left empty.
        val deviceLanguage = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("et_preference_language", Locale.getDefault().displayLanguage)!!
        if (entry.language == "") {
            binding.bookInfo.changeLanguageInput.hint = deviceLanguage
        } else {
            try {   // try to display language names instead of ISO codes
                val languageCode = entry.language
                val localeForISO = Locale(languageCode)
                // Turns a stored code into its display name with the first letter uppercased, e.g.
                // "fr" under a French locale gives "français", shown as "Français"; an empty
                // display name makes substring throw and the catch shows the stored value instead.
                val languageName =
                    localeForISO.getDisplayLanguage(Locale.getDefault())
                        .substring(0, 1)
                        .uppercase(
                            Locale.ROOT
                        ) + localeForISO.getDisplayLanguage(Locale.getDefault())
                        .substring(1)
                binding.bookInfo.changeLanguageInput.setText(languageName)
            } catch (e: Exception) { // something went wrong >> display code or previous name
                binding.bookInfo.changeLanguageInput.setText(entry.language)
            }
        }
        try {
            binding.bookInfo.ratingBar.rating = entry.rating
        } catch (e: NumberFormatException) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Makes the bar editable; the layout may declare it as an indicator.
        binding.bookInfo.ratingBar.setIsIndicator(false)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            //Make the offset of the ratingbar correct on Android 7.0
            try {
                // Reads a hidden AbsSeekBar field by reflection; if the platform does not have it,
                // the exceptions are caught and the bar is left as is.
                val f =
                    AbsSeekBar::class.java.getDeclaredField("mTouchProgressOffset")
                f.isAccessible = true
                f[binding.bookInfo.ratingBar] = 0.6f
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }
        // Only user changes are handled, so setting the rating from code inside the listener does
        // not loop.
        binding.bookInfo.ratingBar.setOnRatingBarChangeListener { ratingBar: RatingBar, _: Float, fromUser: Boolean ->
            if (fromUser) {
                // Rounds a partial rating up to a whole star, e.g. 2.5 becomes 3, and stores it at
                // once, without waiting for the done button.
                binding.bookInfo.ratingBar.rating = Math.ceil(ratingBar.rating.toDouble()).toFloat()
                entry.rating = ratingBar.rating
                bookViewModel.update(
                    entry
                )
            }
        }
        // Starts from the placeholder with no border; the branches below replace it when a cover
        // exists.
        binding.bookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
        binding.bookInfo.coverImage.setBackgroundResource(0)
        // A stored custom picture wins over the downloaded image. An galleryImage of zero or one byte
        // counts as none.
        if (entry.galleryImage.size > 1) {      //saved is a custom picture
            showCover()
        } else if (entry.image.isNotEmpty()) {   //there's a downloaded image
            // Loads the remote cover cropped to 172 by 275 pixels, keeping the placeholder while
            // loading.
            Picasso.with(requireContext()).load(entry.image).resize(
                172,
                275
            ).centerCrop().placeholder(R.drawable.bookcover_placeholder).into(
                binding.bookInfo.coverImage,
                object : Callback {
                    // Callbacks may arrive after the fragment has been detached, so both check
                    // isAdded before touching the binding.
                    override fun onError() {
                        if (isAdded) {
                            binding.bookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
                            binding.bookInfo.coverImage.setBackgroundResource(0)
                        }
                    }

                    override fun onSuccess() {
                        if (isAdded) {
                            binding.bookInfo.coverImage.setBackgroundResource(R.drawable.book_border)
                        }
                    }
                })
        }
        binding.bookInfo.isbnInput.setText(entry.isbn)
        // The ISBN end icon appends an X, the check character some ISBNs end with.
        binding.bookInfo.isbnLayout.setEndIconOnClickListener { view: View ->
            appendIsbnX(
                this@FragmentEditBook,
                view
            )
        }
        // Observers are tied to the view lifecycle, so they stop with the view and never touch a
        // cleared binding.
        bookViewModel.genres.observe(getViewLifecycleOwner()) { genres: List<String> ->
            onGenresLoaded(
                this@FragmentEditBook,
                genres
            )
        }
        // Shelves and read progress apply only to owned books; for any other wish-list status
        // their views are hidden.
        if (entry.wishListStatus == 0) {
            bookViewModel.shelvesWithBooks.observe(viewLifecycleOwner) { shelves: List<ShelfWithBooks> ->
                onShelvesLoaded(
                    this@FragmentEditBook,
                    shelves
                )
            }
        } else {
            binding.bookInfo.shelfLayout.visibility = View.GONE
        }
        binding.bookInfo.descriptionInput.setText(ActivityHelper.formatDescription(entry.description))
        binding.bookInfo.notesInput.setText(entry.notes)
        if (entry.wishListStatus == 0) {
            binding.bookInfo.readStateView.setOnClickListener { view1: View ->
                onReadStateClicked(
                    this@FragmentEditBook,
                    view1
                )
            }
            // A page count of zero or more is turned into a percentage of the total, e.g. 150 of
            // 300 pages gives 50%; the negative codes show a word with fixed progress.
            if (entry.readState >= 0) {
                val readPercent =
                    ((entry.readState / entry.pageCount.toFloat()) * 100).toInt()
                binding.bookInfo.readPercentageText.text = "$readPercent%"
                binding.bookInfo.readStateProgress.progress = readPercent
            } else if (entry.readState == -1) {
                binding.bookInfo.readPercentageText.text = resources.getString(R.string.unread)
                binding.bookInfo.readStateProgress.progress = 0
            } else if (entry.readState == -2) {
                binding.bookInfo.readPercentageText.text = resources.getString(R.string.reading)
                binding.bookInfo.readStateProgress.progress = 50
            } else if (entry.readState == -3) {
                binding.bookInfo.readPercentageText.text = resources.getString(R.string.read)
                binding.bookInfo.readStateProgress.progress = 100
            }
        } else {
            binding.bookInfo.readStateView.visibility = View.GONE
            binding.bookInfo.readStateProgress.visibility = View.GONE
            binding.bookInfo.readPercentageText.visibility = View.GONE
        }
        // The sheet is built here and shown each time the cover is tapped.
        setupImageSheet() //image fetch section
        binding.bookInfo.coverImage.setOnClickListener { view1: View ->
            showImageSheet(
                this@FragmentEditBook,
                view1
            )
        }
        // Keeps entry.pageCount in step with the field while typing, so the read-state dialog sees
        // the new total before the book is saved; an empty field counts as zero.
        binding.bookInfo.changePageCountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                entry.pageCount =
                    if (charSequence.toString().isNotEmpty()) {
                        charSequence.toString().toInt()
                    } else {
                        0
                    }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })

        // Passes the preferred language so an empty language field still saves a value.
        binding.doneButton.setOnClickListener { view1: View ->
            saveBook(
                this@FragmentEditBook,
                deviceLanguage,
                view1
            )
        }
    }

    private fun showImageSheet(fragmentEditBook: FragmentEditBook, view: View) {
        bottomSheet!!.show()
    }

    private fun saveBook(
        fragmentEditBook: FragmentEditBook,
        deviceLanguage: String,
        view: View
    ) {
        // save only authors if something has been entered
        val authors = arrayListOf<Author>()
        // Walks the fields from first to last, so the list holds authors in their on-screen
        // order. Blank fields are dropped.
        var i = 0
        while (i < authorViews.size) {
            val inputFieldAuthors = authorViews[i].editText
            val author = inputFieldAuthors!!.text.toString()
            if (!author.isBlank()) {//check in case EditText is not empty
                authors.add(Author(author))
            }
            ++i
        }
        // An empty page count field is stored as -1, unlike the 0 the text watcher writes while
        // typing; a number that does not parse also leaves -1 and is reported.
        var pages = -1
        try {
            if (binding.bookInfo.changePageCountInput.text.toString().trim { it <= ' ' } != "") {
                pages = binding.bookInfo.changePageCountInput.text.toString().toInt()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Falls back to the preferred language when the field is empty; the language is stored as
        // the text shown, not as a code.
        val lang =
            if (binding.bookInfo.changeLanguageInput.text.toString().isNotEmpty()) {
                binding.bookInfo.changeLanguageInput.text.toString().trim().toString()
            } else {
                deviceLanguage
            }
        // The lambda trim drops leading and trailing characters up to the space character, control
        // characters included.
        entry.title = binding.bookInfo.titleInput.text.toString().trim { it <= ' ' }
        entry.authors = authors
        entry.isbn = binding.bookInfo.isbnInput.text.toString()
        entry.genre = binding.bookInfo.genreInput.text.toString()
        entry.publishedYear = binding.bookInfo.changeYearInput.text.toString().trim { it <= ' ' }
        entry.pageCount = pages
        entry.description = binding.bookInfo.descriptionInput.text.toString()
        entry.notes = binding.bookInfo.notesInput.text.toString()
        entry.language = lang
        // One update writes all the edited fields together with any cover, shelf, rating or
        // read-state changes made earlier on the entry.
        bookViewModel.update(
            entry
        )
        // Leaves the screen right after handing off the update.
        Navigation.findNavController(requireView()).navigateUp()
    }

    private fun appendIsbnX(
        fragmentEditBook: FragmentEditBook,
        view: View?
    ) {
        binding.bookInfo.isbnInput.setText(binding.bookInfo.isbnInput.text.toString() + "X")
        // Moves the cursor to the end so further typing follows the appended X.
        binding.bookInfo.isbnInput.setSelection(binding.bookInfo.isbnInput.text!!.length)
    }

    private fun onGenresLoaded(fragmentEditBook: FragmentEditBook, genres: List<String>) {
        // Copies the list before removing the empty genre, so the LiveData's list is not changed.
        val sortedGenres = ArrayList(genres)
        sortedGenres.remove("")
        // Refills the same backing list in place, so the field always points at the current
        // genres.
        this@FragmentEditBook.genres.clear()
        this@FragmentEditBook.genres.addAll(sortedGenres)
        dropdownAdapterGenre = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item, this@FragmentEditBook.genres
        )
        // runOnUiThread runs the action at once when already on the UI thread, where LiveData
        // delivers its values.
        requireActivity().runOnUiThread { setGenreText() }
    }

    private fun setGenreText() {
        val dropdownText = (binding.bookInfo.genreLayout.editText as? AutoCompleteTextView)
        dropdownText?.setAdapter(dropdownAdapterGenre)
        // An empty stored genre leaves the field as it is, so its hint stays visible.
        if (entry.genre != "") {
            binding.bookInfo.genreLayout.editText!!.setText(entry.genre)
        }
    }

    private fun onShelvesLoaded(
        fragmentEditBook: FragmentEditBook,
        shelves: List<ShelfWithBooks>
    ) { // Name the default shelf if its name is empty
        // The shelf with id -1 is the default shelf; an empty name is replaced with the localized
        // main shelf name. This changes the delivered objects themselves, not copies.
        for (shelfWithBooks: ShelfWithBooks in shelves) {
            if (shelfWithBooks.shelf.id == -1) {
                if (shelfWithBooks.shelf.name.isEmpty()) {
                    shelfWithBooks.shelf.name = resources.getString(
                        R.string.main_shelf
                    )
                }
            }
        }

        //shelves
        dropdownAdapterShelf = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item, shelves.map { it.shelf })
        requireActivity().runOnUiThread { selectShelf(shelves) }
        binding.bookInfo.shelfInput.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
            onShelfSelected(
                parent,
                view,
                position,
                id
            )
        }
    }

    private fun selectShelf(shelves: List<ShelfWithBooks>) {
        binding.bookInfo.shelfInput.setAdapter(dropdownAdapterShelf)
        // Expects the entry's shelfId to match one of the delivered shelves; setText with false
        // shows the name without opening or filtering the dropdown.
        val currentShelf = shelves.firstOrNull { shelf -> shelf.shelf.id == entry.shelfId }!!
        binding.bookInfo.shelfInput.setText(currentShelf.shelf.name.toString(), false)
    }

    private fun onShelfSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // The position indexes the adapter built from the same shelves list. The choice reaches
        // storage only when the entry is next updated.
        val selectedShelf = dropdownAdapterShelf!!.getItem(position)
        entry.shelfId = selectedShelf!!.id
    }

    private fun onReadStateClicked(fragmentEditBook: FragmentEditBook, view: View) {
        showReadStateDialog()
    }

    /**
     * Opens the read-progress dialog: a slider over pages when the total is known, or over three
     * categories (1 unread, 2 reading, 3 read) when it is not.
     */
    private fun showReadStateDialog() {
        val builder: AlertDialog.Builder =
            if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) {
                AlertDialog.Builder(
                    requireActivity(),
                    R.style.DialogDarkerTheme
                )
            } else {
                AlertDialog.Builder(
                    requireActivity(),
                    R.style.DialogRegular
                )
            }

        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_layout_read_state, null)
        builder.setView(dialogView)

        val slider = dialogView.findViewById<Slider>(R.id.seekBar)
        val numPages = dialogView.findViewById<TextView>(R.id.tv_num_pages)
        val decr = dialogView.findViewById<MaterialButton>(R.id.btn_decr_pages)
        val incr = dialogView.findViewById<MaterialButton>(R.id.btn_incr_pages)
        // The minus and plus buttons step the slider by one within its range.
        decr.setOnClickListener { view1: View -> decrementPages(this@FragmentEditBook, slider, view1) }
        incr.setOnClickListener { view1: View -> incrementPages(this@FragmentEditBook, slider, view1) }

        // Set slider parameters
        slider.stepSize = 1f

        // The slider rejects a value outside its range, so the range is set first and readState is
        // clamped to the page count, e.g. 250 with 200 pages becomes 200; negative codes are left
        // untouched by min.
        if (entry.pageCount > 0) {
            slider.valueFrom = 0f
            slider.valueTo = entry.pageCount.toFloat()
            entry.readState = min(entry.pageCount, entry.readState)

            if (entry.readState >= 0) {
                slider.value = entry.readState.toFloat()
            } else {
                if (entry.readState == -3) {
                    slider.value = entry.pageCount.toFloat()
                } else if (entry.readState == -2) {
                    // Reading maps to the middle of the book, e.g. 150 of 300 pages.
                    slider.value = entry.pageCount.toFloat() / 2
                } else if (entry.readState == -1) {
                    slider.value = 0f
                }
            }
        } else {
            if (entry.readState <= 0) {
                // No page count: the read state is a category
                // -3 finished (100%), -2 reading (50%), -1 un-read (0%)
                slider.valueFrom = 1f
                slider.valueTo = 3f

                if (entry.readState == -3) {
                    slider.value = 3f
                } else if (entry.readState == -2) {
                    slider.value = 2f
                } else {
                    // -1, or a progress of 0 pages left without a page count: unread.
                    slider.value = 1f
                }
            }
        }

        // The label shows current and total pages when the total is known, and dashes otherwise.
        if (entry.pageCount > 0) {
            numPages.text =
                (slider.value.toInt()).toString() + "/" + entry.pageCount + "\n" + getString(R.string.pages_caps)
        } else {
            numPages.text =
                "--- / --- " + "\n" + getString(R.string.pages_caps)
        }

        // Tapping the page label opens a numeric entry, used for the current page when the total
        // is known and for the total when it is not.
        numPages.setOnClickListener {
            showPageCountDialog(
                this@FragmentEditBook,
                inflater, slider, numPages, it
            )
        }
        // The empty listener means a cancel keeps whatever the slider has already written into
        // entry.readState.
        builder.setOnCancelListener { di: DialogInterface? -> ignoreCancel(di) }
        val dialog = builder.create()
        dialog.show()

        // After the dialog is shown, the range or the category value is set again from the entry.
        if (entry.pageCount > 0) {  // we know the page count
            slider.valueFrom = 0f
            slider.stepSize = 1f
            slider.valueTo = entry.pageCount.toFloat()
        } else {
            // No page count: the read state is a category
            // -3 finished (100%), -2 reading (50%), -1 un-read (0%)
            if (entry.readState == -3) {
                slider.value = 3f
            } else if (entry.readState == -2) {
                slider.value = 2f
            } else if (entry.readState == -1) {
                slider.value = 1f
            }
        }

        // Show custom values on the slider indicator
        slider.setLabelFormatter { value: Float ->
            formatSliderLabel(
                this@FragmentEditBook,
                value
            )
        }

        // Handle slider changes
        slider.addOnChangeListener { slider1: Slider, value: Float, fromUser: Boolean ->
            onSliderChanged(
                this@FragmentEditBook,
                numPages,
                slider1,
                value,
                fromUser
            )
        }
        slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}

            override fun onStopTrackingTouch(slider: Slider) {
                updateReadState(numPages, slider)
            }
        })
        // Writes the slider's starting position into entry.readState and refreshes the progress
        // views before any user input.
        updateReadState(numPages, slider) //initial setup
    }

    private fun decrementPages(
        fragmentEditBook: FragmentEditBook,
        slider: Slider,
        view: View
    ) {
        // With a known total, one page less lowers readState by one; without it, the slider moves
        // towards unread while the negative code rises towards -1, e.g. -3 read becomes -2
        // reading.
        if (entry.pageCount > 0 && slider.value > slider.valueFrom) {
            entry.readState = entry.readState - 1
            slider.value = slider.value - 1
        } else if (entry.pageCount <= 0 && slider.value > slider.valueFrom) {
            entry.readState = entry.readState + 1
            slider.value = slider.value - 1
        }
    }

    private fun incrementPages(
        fragmentEditBook: FragmentEditBook,
        slider: Slider,
        view: View
    ) {
        // Raising the slider by one is mirrored in readState: one page more with a total, or one
        // step towards -3 read under the negative codes.
        if (entry.pageCount >= 0 && slider.value < slider.valueTo) {
            entry.readState = entry.readState + 1
            slider.value = slider.value + 1
        } else if (entry.pageCount < 0 && slider.value < slider.valueTo) {
            entry.readState = entry.readState - 1
            slider.value = slider.value + 1
        }
    }

    private fun showPageCountDialog(
        fragmentEditBook: FragmentEditBook,
        inflater: LayoutInflater,
        slider: Slider,
        numPages: TextView,
        view: View
    ) {
        val builder: AlertDialog.Builder
        val dialogView: View
        builder =
            if (MyApp.requireSettings().isSystemInDarkMode(requireActivity()) && MyApp.requireSettings().isDarkerMode) {
                AlertDialog.Builder(
                    requireActivity(),
                    R.style.DialogDarkerTheme
                )
            } else {
                AlertDialog.Builder(
                    requireActivity(),
                    R.style.DialogRegular
                )
            }
        dialogView = inflater.inflate(R.layout.dialog_layout_edit_text, null)
        builder.setView(dialogView)
        val editText = dialogView.findViewById<EditText>(R.id.dialog_input)
        editText.setSelection(editText.text.length)
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        // Six digits at most, so the entered number stays below Int.MAX_VALUE and toInt cannot
        // overflow.
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6)) // 6 digits max
        val msgTemplateId =
            if (entry.pageCount > 0) {
                R.string.set_current_num_pages
            } else {
                R.string.set_total_num_pages
            }

        val dialog: AlertDialog =
            builder.setTitle(getString(msgTemplateId))
                .setPositiveButton(R.string.ok) { di: DialogInterface, i: Int ->
                    onPageCountEntered(
                        editText,
                        this@FragmentEditBook,
                        slider,
                        numPages,
                        di,
                        i
                    )
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
        // Asks for the soft keyboard as soon as the dialog window is shown.
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The keyboard request is posted so it runs after focus has reached the field.
        editText.onFocusChangeListener =
            View.OnFocusChangeListener { view1: View?, hasFocus: Boolean ->
                onPageFocusChanged(
                    editText,
                    this@FragmentEditBook,
                    view1,
                    hasFocus
                )
            }
        editText.requestFocus()
    }

    private fun onPageCountEntered(
        editText: EditText,
        fragmentEditBook: FragmentEditBook,
        slider: Slider,
        numPages: TextView,
        di: DialogInterface,
        i: Int
    ) {
        // An empty or non-positive entry closes the dialog without any change.
        if (editText.text.toString().isEmpty()) {
            return
        }
        val pages = editText.text.toString().toInt()
        if (pages <= 0) {
            return
        }
        // With a known total, the entry is the current page clamped to the slider's top, e.g. 450
        // of 300 pages gives 300.
        if (entry.pageCount > 0) {
            entry.readState = min(max(0, pages), slider.valueTo.toInt())
            slider.value = entry.readState.toFloat()
        } else {
            // Without a total, the entry becomes the total; writing it into the page count field
            // also triggers the text watcher, which sets the same value again.
            entry.pageCount = pages
            binding.bookInfo.changePageCountInput.setText(editText.text.toString())
            // The range is widened before the value is set so the new position fits inside it.
            slider.valueFrom = 0f
            slider.valueTo = entry.pageCount.toFloat()
            // The category carries over, e.g. with 301 pages reading becomes page 150 by integer
            // division, read becomes 301, and unread or any other value becomes 0.
            entry.readState =
                when (entry.readState) {
                    -2 -> {
                        entry.pageCount / 2
                    }

                    -3 -> {
                        entry.pageCount
                    }

                    else -> {
                        0
                    }
                }
            slider.value = entry.readState.toFloat()
        }
        // Setting the slider value above fires onSliderChanged, which writes entry.readState from
        // the slider; this line then refreshes the label.
        numPages.text = slider.value.toInt()
            .toString() + "/" + entry.pageCount + "\n" + getString(R.string.pages_caps)
    }

    private fun onPageFocusChanged(
        editText: EditText,
        fragmentEditBook: FragmentEditBook,
        view1: View?,
        hasFocus: Boolean
    ) {
        editText.post {
            showKeyboard(
                fragmentEditBook,
                editText
            )
        }
    }

    private fun showKeyboard(
        fragmentEditBook: FragmentEditBook,
        editText: EditText
    ) {
        val imm = requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun ignoreCancel(di: DialogInterface?) {
    }

    /**
     * With a known total the bubble shows the page; otherwise 1, 2 and 3 show the category words,
     * and any other value falls back to its number.
     */
    private fun formatSliderLabel(fragmentEditBook: FragmentEditBook, value: Float): String {
        return if (entry.pageCount > 0) {
            value.toInt().toString()
        } else {
            if (value == 1f) {
                resources.getString(R.string.unread)
            } else if (value == 2f) {
                resources.getString(R.string.reading)
            } else {
                if (value == 3f) {
                    resources.getString(R.string.read)
                } else {
                    value.toInt().toString()
                }
            }
        }
    }

    private fun onSliderChanged(
        fragmentEditBook: FragmentEditBook,
        numPages: TextView,
        slider: Slider,
        value: Float,
        fromUser: Boolean
    ) {
        // User drags are skipped here because the touch listener applies them when the finger
        // lifts.
        if (!fromUser) {
            updateReadState(numPages, slider)
        }
    }

    private fun updateReadState(tvNumberPages: TextView, seekBar: Slider) {
        // The slider is the source of truth: its value overwrites entry.readState before the mode
        // decides what it means.
        entry.readState = seekBar.value.toInt()
        if (entry.pageCount > 0) {
            tvNumberPages.text =
                seekBar.value.toInt().toString() + "/" + entry.pageCount + "\n" + getString(R.string.pages_caps)
            // Integer percentage of the total, e.g. 75 of 300 pages gives 25.
            val readPercent =
                ((entry.readState / entry.pageCount.toFloat()) * 100).toInt()
            binding.bookInfo.readPercentageText.text = "$readPercent%"
            binding.bookInfo.readStateProgress.progress = readPercent
        } else {
            // Without a page count, the slider positions 1, 2 and 3 are stored as the codes -1, -2
            // and -3, e.g. position 2 becomes -2 reading.
            entry.readState = entry
                .readState * -1
            if (entry.readState == -1) {
                binding.bookInfo.readPercentageText.text = resources.getString(R.string.unread)
                binding.bookInfo.readStateProgress.progress = 0
            } else if (entry.readState == -2) {
                binding.bookInfo.readPercentageText.text = resources.getString(R.string.reading)
                binding.bookInfo.readStateProgress.progress = 50
            } else if (entry.readState == -3) {
                binding.bookInfo.readPercentageText.text = resources.getString(R.string.read)
                binding.bookInfo.readStateProgress.progress = 100
            }
        }
    }

    /**
     * Fills one row per stored author, reusing the layout's first row and inflating the rest; with
     * no authors the first row stays empty.
     */
    private fun setupAuthors() { //add first row
        authorViews.add(binding.bookInfo.author1Layout)
        for (i in 0 until entry.authors.size) {
            if (i != 0) {
                val newAuthorField =
                    LayoutInflater.from(requireContext()).inflate(R.layout.new_author, null) as TextInputLayout
                authorViews.add(newAuthorField)
                newAuthorField.findViewById<TextInputLayout>(R.id.etAuthorBox).setEndIconOnClickListener {
                    onAuthorRemoveClicked(this@FragmentEditBook, newAuthorField, it)
                }
                binding.bookInfo.authorsLayout.addView(newAuthorField)
            }
            // Row i holds author i, so the order on screen matches the stored order.
            val authorEditText = authorViews[i].editText
            (authorEditText as AutoCompleteTextView?)!!.setText(entry.authors[i].name)
        }
        // Suggestions arrive later through LiveData and are attached to every row present at that
        // time.
        bookViewModel.authorNames.observe(viewLifecycleOwner) { authors ->
            applyAuthors(
                authors
            )
        }
        // The first row cannot be removed; its end icon adds a new row instead.
        binding.bookInfo.author1Layout.setEndIconOnClickListener { view: View ->
            addAuthorField(
                view
            )
        }
    }

    private fun onAuthorRemoveClicked(
        fragmentEditBook: FragmentEditBook,
        newAuthorField: TextInputLayout,
        view: View
    ) {
        // Same removal as removeAuthorField; the break ends the loop right after the list changes.
        for (authorView in authorViews) {
            if (authorView == newAuthorField) {
                authorViews.remove(authorView)
                binding.bookInfo.authorsLayout.removeView(authorView)
                break
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept while the fragment itself
        // lives on.
        _binding = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            10 -> {
                // Request 10 asks for the storage permissions; both must be granted before
                // ActivityHelper.requestStorage continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {       // permission was granted, yay!
                    ActivityHelper.requestStorage(this)
                } else {      // permission denied, boo!
                    // Expects at least two permissions in the request; if neither asks for a
                    // rationale after a denial, the user has chosen not to be asked again, so the
                    // app settings are opened.
                    if (shouldShowRequestPermissionRationale(permissions[0])
                        || shouldShowRequestPermissionRationale(permissions[1])
                    ) {       //the "better" ask again was not selected yet so here we don't know yet if the permissions have been permanently denied
                        Toast.makeText(
                            requireContext(),
                            R.string.toast_permission_deny_selected,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {      // the "better" NEVER ask again was selected
                        Toast.makeText(
                            requireContext(),
                            R.string.toast_permissions_never_ask_again_selected,
                            Toast.LENGTH_LONG
                        ).show()
                        ActivityHelper.openSettings(
                            requireActivity()
                        )
                    }
                }
            }
            0 -> {
                // Request 0 needs the camera and both storage permissions before
                // ActivityHelper.requestCamera continues.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {       // permission was granted, yay!
                    ActivityHelper.requestCamera(this)
                } else {      // permission denied, boo!
                    var canAskAgain =
                        (shouldShowRequestPermissionRationale(permissions[0])
                                || shouldShowRequestPermissionRationale(permissions[1]))
                    // A third permission is checked for a rationale only when the request actually
                    // contained three.
                    if (permissions.size == 3) {
                        canAskAgain = canAskAgain || shouldShowRequestPermissionRationale(
                            permissions[2]
                        )
                    }
                    // Any permission that can still show a rationale means asking again is
                    // possible, so only a short notice is shown instead of opening the settings.
                    if (canAskAgain) {       //the "better" ask again was not selected yet so here we don't know yet if the permissions have been permanently denied
                        Toast.makeText(
                            requireContext(),
                            R.string.toast_permission_deny_selected,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {      // the "better" NEVER ask again was selected
                        Toast.makeText(
                            requireContext(),
                            R.string.toast_permissions_never_ask_again_selected,
                            Toast.LENGTH_LONG
                        ).show()
                        ActivityHelper.openSettings(
                            requireActivity()
                        )
                    }
                }
            }
            else -> {}
        }
    }
}
