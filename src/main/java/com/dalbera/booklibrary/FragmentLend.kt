/*
 * Shows one book's lending and borrowing details and lets the user lend it out, move or clear its
 * return deadline, and record who it was borrowed from. The book arrives as a navigation argument
 * in onCreate, and onViewCreated draws the card and picks showLentState or showAvailableState from
 * lentStatus. Each state wires its own buttons, which update the book through the activity-scoped
 * BookViewModel and then switch to the other state. Lending schedules an exact-time AlarmManager
 * broadcast to AlertReceiver keyed by a number derived from lentAtTime, and returning or moving
 * the deadline cancels that same broadcast and its notification. Borrow details live only in the
 * view until onDestroyView writes them into the book and saves it if they differ from the snapshot
 * taken in onViewCreated.
 */
package com.dalbera.booklibrary

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation
import app.binding.FragmentLendBinding
import app.booklibrary.dao.BookViewModel
import app.booksearch.ActivityHelper
import app.booksearch.DatePickerHelper
import app.booksearch.HeightAnimator
import app.booksearch.Logger
import app.navargs.FragmentLendArgs
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.room.Book
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class FragmentLend : Fragment() {
    private var _binding: FragmentLendBinding? = null
    /**
     * Epoch millis as a decimal string, taken at the moment of lending and copied into
     * entry.lentAtTime; the alarm key is derived from it.
     */
    private var lentAtTime = ""
    /**
     * Lend deadline picked in the lend form, as an epoch-millis string; empty means none picked,
     * and the lend button refuses to lend while it is empty. It is preloaded from entry in
     * onCreate for a lent book and cleared again on return.
     */
    private var lentDeadlineMillis: String = ""
    /**
     * Borrow return deadline from showBorrowDatePicker, as an epoch-millis string; it reaches
     * entry.borrowDeadline only in onDestroyView, and only while the borrow checkbox is checked.
     */
    private var returnDeadlineMillis: String = ""
    /**
     * Set only from the navigation arguments in onCreate, so the fragment must be opened with
     * them; reading it while unset throws.
     */
    private lateinit var entry: Book
    /**
     * Holds the lend deadline: showLentDatePicker writes it, showLentState reads it for display,
     * and the return button replaces it with a fresh calendar set to now.
     */
    private var deadlineCalendar = Calendar.getInstance()
    private var androidId: String? = null
    /**
     * These two are a snapshot taken in onViewCreated, before the user can edit anything, and are
     * compared in onDestroyView.
     */
    private var originalBorrowedFrom: String = ""
    private var originalBorrowDeadline: String = ""
    private lateinit var bookViewModel: BookViewModel
    /**
     * True when either borrow field differs from the snapshot, e.g. the same lender name with a
     * newly picked deadline still counts as a change.
     */
    private fun hasBorrowChanged(): Boolean {
        return originalBorrowedFrom != entry.borrowedFrom ||
               originalBorrowDeadline != entry.borrowDeadline
    }

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding: FragmentLendBinding
        get() = _binding!!

    /**
     * Restores normal colours and a full-opacity cover, shows the lend form and wires the lend
     * button; used on first display of a book that is not lent and after the return button.
     */
    private fun showAvailableState() {
        binding.cardBookInfo.title.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTitle))
        binding.cardBookInfo.authors.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAuthor))
        if (entry.authors.size != 0) {
            binding.cardBookInfo.authors.text = entry.authorsString
        } else {
            binding.cardBookInfo.authors.setText(R.string.no_author)
            // The no-author text is drawn grey after the normal author colour set above.
            binding.cardBookInfo.authors.setTextColor(Color.parseColor("#d3d3d3"))
        }
        // A galleryImage of at most one byte counts as no stored image, the same test
        // onViewCreated uses; otherwise the else branch undoes the grey filter and half alpha left
        // by showLentState.
        if (entry.image.isBlank() && entry.galleryImage.size <= 1) {
            binding.cardBookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
        } else {
            binding.cardBookInfo.coverImage.imageAlpha = 255
            binding.cardBookInfo.coverImage.colorFilter = null
        }
        binding.layoutLend.lendContent.visibility = View.VISIBLE
        binding.layoutLend.lentContent.visibility = View.GONE
        binding.layoutLend.lendButton.setOnClickListener {
            // Only a blank name is rejected; the name is trimmed before it is stored.
            if (binding.layoutLend.lentToInput.text.toString().isBlank()) {
                Toast.makeText(requireContext(), R.string.please_enter_a_name, Toast.LENGTH_SHORT)
                        .show()
            } else {
                ActivityHelper.hideKeyboard(requireActivity())
                // Name and deadline are written into entry before the deadline check, but nothing
                // is saved until bookViewModel.update below.
                entry.lentDeadline = lentDeadlineMillis
                entry.lentToName = binding.layoutLend.lentToInput.text.toString().trim()
                if (entry.lentDeadline != "") {
                    // The current time becomes lentAtTime and is set before the alarm, because the
                    // alarm key is derived from it.
                    lentAtTime = Calendar.getInstance().timeInMillis.toString()
                    entry.lentAtTime = lentAtTime
                    entry.lentStatus = 1
                    val alarmTime = entry.lentDeadline.toLong()
                    val intent = Intent(requireContext(), AlertReceiver::class.java)
                    val bundle = Bundle()
                    // The whole book goes into a Bundle under "book", attached as extra "DATA";
                    // the return button and showReturnDatePicker build the intent the same way.
                    bundle.putSerializable("book", entry)
                    intent.putExtra("DATA", bundle)
                    // Example: lentAtTime "1700000000000" gives substring(1, 10) = "700000000", so
                    // key 700000000. The return button and showReturnDatePicker repeat this
                    // derivation so they reach the same PendingIntent and notification.
                    val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // The lent time without its first and last three digits is used
                    // as getBroadcast request code and as notification id.
                    alarmManager[AlarmManager.RTC_WAKEUP, alarmTime] = PendingIntent.getBroadcast(
                        requireContext(), entry.lentAtTime.substring(
                            1, entry.lentAtTime.length - 3
                        ).toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    // Saved first, then the screen switches to the lent view, which reads the
                    // fields just set.
                    bookViewModel.update(entry)
                    showLentState()
                } else {
                    Toast.makeText(
                        requireContext(),
                        R.string.please_select_a_deadline,
                        Toast.LENGTH_SHORT
                    )
                            .show()
                }
            }
        }
        // The deadline button and the deadline text both open the same picker.
        binding.layoutLend.lentDeadlineButton.setOnClickListener { showLentDatePicker() }
        binding.layoutLend.lentDeadlineText.setOnClickListener { showLentDatePicker() }
    }

    /**
     * Greys out the card, fills the lent view from entry and wires the return button; it needs
     * entry.lentAtTime and entry.lentDeadline to parse as Long.
     */
    private fun showLentState() {
        binding.cardBookInfo.title.setTextColor(Color.parseColor("#d3d3d3"))
        binding.cardBookInfo.authors.setTextColor(Color.parseColor("#d3d3d3"))
        if (entry.authors.size != 0) {
            binding.cardBookInfo.authors.text = entry.authorsString
        } else {
            binding.cardBookInfo.authors.setText(R.string.no_author)
        }
        if (entry.image.isBlank() && entry.galleryImage.size <= 1) {
            binding.cardBookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder_grey)
        } else {
            val matrix = ColorMatrix()
            matrix.setSaturation(0f) //0 means grayscale
            val cf = ColorMatrixColorFilter(matrix)
            binding.cardBookInfo.coverImage.colorFilter = cf
            // Half alpha together with zero saturation makes a stored or downloaded cover look
            // greyed out.
            binding.cardBookInfo.coverImage.imageAlpha = 128
        }
        binding.layoutLend.lendContent.visibility = View.GONE
        binding.layoutLend.lentContent.visibility = View.VISIBLE
        val myFormat = "dd MMM yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.getDefault())
        // Set lentAtText date
        val calLentAt = Calendar.getInstance()
        // If the first parse fails, calLentAt keeps the current time; the method goes on after the
        // catch and still formats both calendars.
        try {
            calLentAt.timeInMillis = entry.lentAtTime.toLong()
            deadlineCalendar.timeInMillis = entry.lentDeadline.toLong()
        } catch (e: Exception) {
            // The lent times are not usable, so the book is marked as not lent again.
            FirebaseCrashlytics.getInstance().recordException(
                Exception(
                    e.toString() + " entry.getLentAtTime() returns " + entry.lentAtTime
                )
            )
            // Marking the book as not lent and leaving the screen means it opens in the available
            // state the next time.
            entry.lentStatus = 0
            bookViewModel.update(entry)
            Navigation.findNavController(requireView()).navigateUp()
        }
        binding.layoutLend.lentAtText.text = sdf.format(calLentAt.time)
        // Set returnDateText date
        if (!entry.lentDeadline.isBlank()) {
            binding.layoutLend.returnDateText.text = sdf.format(deadlineCalendar.time)
        } else {
            binding.layoutLend.returnDateText.text = ""
        }
        // Tapping the return date opens showReturnDatePicker, which saves the new deadline and
        // reschedules the alarm.
        binding.layoutLend.returnDateText.setOnClickListener { showReturnDatePicker() }
        if (entry.emailReminderActive == 1) {
            binding.layoutLend.reminderIcon.visibility = View.VISIBLE
        } else {
            binding.layoutLend.reminderIcon.visibility = View.GONE
        }
        binding.layoutLend.lentToText.text = entry.lentToName
        // Resets the lend form, cancels the alarm and notification, tells the reminder server in
        // the background, saves, and switches back to the available view.
        binding.layoutLend.returnButton.setOnClickListener {
            lentDeadlineMillis = ""
            // lentToName, lentAtTime and lentDeadline are left on entry, so the cancel key below
            // and the message to the server still use them.
            entry.lentStatus = 0
            entry.emailReminderActive = 0
            deadlineCalendar = Calendar.getInstance()
            binding.layoutLend.lentToInput.setText("")
            binding.layoutLend.lentDeadlineText.text = getString(R.string.not_specified)
            // Disable the schedule notifications
            val intent = Intent(requireContext(), AlertReceiver::class.java)
            val bundle = Bundle()
            bundle.putSerializable("book", entry)
            intent.putExtra("DATA", bundle)
            // The PendingIntent is rebuilt with the same request code and receiver class so cancel
            // matches the one set at lend time; intent extras play no part in that match.
            val pendingIntent = PendingIntent.getBroadcast(
                requireContext(), entry.lentAtTime.substring(1, entry.lentAtTime.length - 3).toInt(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
            // Remove notification
            val notificationManager =
                requireContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The notification id is the same number as the alarm request code.
            notificationManager.cancel(
                entry.lentAtTime.substring(1, entry.lentAtTime.length - 3).toInt()
            )
            // Network access runs on its own thread, since Android rejects sockets opened on the
            // main thread.
            val cancelMailThread: Thread = object : Thread() {
                override fun run() {
                    try {
                        val server = MyApp.requireSettings().reminderServer
                        // reminderServer is split at its last colon, e.g. "host:9000" gives host
                        // "host" and port 9000; a port that is not a number throws
                        // NumberFormatException, which the IOException catch does not handle.
                        val socket = Socket(server.substringBeforeLast(':'), server.substringAfterLast(':').toInt())
                        val socketOut =
                            DataOutputStream(socket.getOutputStream())
                        // Send the returned book to the reminder server
                        val data =
                            ("0|" + entry.lentToMail + "|" + "NONAMEFUNC" + "|" +
                                    entry.lentToName + "|" + entry.title + "|" + entry.lentAtTime + "|" + entry.lentDeadline + "|" + androidId)
                        val bytes = data.toByteArray(StandardCharsets.UTF_8)
                        // socket.use closes the socket after the write, also when the write
                        // throws; no reply is read.
                        socket.use { socketOut.write(bytes, 0, bytes.size) }
                    } catch (e: IOException) {
                        Logger.error(this, e.toString())
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            }
            cancelMailThread.start()
            bookViewModel.update(entry) // Needed to store change to database.
            // The UI switches back right away without waiting for the server message.
            showAvailableState()
        }
    }

    /** The picker gives UTC midnight of the picked day: this is 09:00 local time on that day. */
    private fun nineOnPickedDay(selection: Long): Long {
        // The picker's value is read in UTC so the picked day is kept; read locally west of UTC,
        // e.g. at UTC-5, midnight would fall at 19:00 on the day before.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        utc.timeInMillis = selection
        val cal = Calendar.getInstance()
        // Clearing first zeroes seconds and millis, so the result is exactly 09:00:00.000 local
        // time.
        cal.clear()
        cal.set(utc[Calendar.YEAR], utc[Calendar.MONTH], utc[Calendar.DAY_OF_MONTH], 9, 0)
        return cal.timeInMillis
    }

    /**
     * Picks the borrow return date, preselecting returnDeadlineMillis if set, else
     * entry.borrowDeadline; it only updates the field and text, and saving waits for
     * onDestroyView.
     */
    private fun showBorrowDatePicker() {
        val cal = Calendar.getInstance()
        var datePickerBuilder = MaterialDatePicker.Builder.datePicker()
            .setCalendarConstraints(DatePickerHelper.constraintsFor(System.currentTimeMillis()).build())
        // Zero or negative values are treated as unset; a non-numeric string would throw in
        // toLong.
        if (returnDeadlineMillis != "" && returnDeadlineMillis.toLong() > 0) {
            datePickerBuilder = datePickerBuilder.setSelection(returnDeadlineMillis.toLong())
        } else if (entry.borrowDeadline != "" && entry.borrowDeadline.toLong() > 0) {
            datePickerBuilder = datePickerBuilder.setSelection(entry.borrowDeadline.toLong())
        }
        val picker = datePickerBuilder.build()
        picker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener<Long?> { selection: Long? ->
            // Skip if the fragment is no longer attached.
            if (!isAdded) return@MaterialPickerOnPositiveButtonClickListener
            cal.timeInMillis = nineOnPickedDay(selection!!)
            returnDeadlineMillis = cal.timeInMillis.toString()
            val myFormat = "dd MMM yyyy"
            val sdf =
                SimpleDateFormat(myFormat, Locale.getDefault())
            binding.layoutBorrowed.borrowDateText.text = sdf.format(cal.time)
        })
        // All three pickers use the same fragment tag.
        picker.show(childFragmentManager, "return_date_picker")
    }

    /**
     * Changes the deadline of a book that is already lent: it saves at once, cancels the old alarm
     * and notification, and schedules a new alarm for the new deadline under the same key.
     */
    private fun showReturnDatePicker() {
        var datePickerBuilder = MaterialDatePicker.Builder.datePicker()
            .setCalendarConstraints(DatePickerHelper.constraintsFor(System.currentTimeMillis()).build())
        if (entry.lentDeadline != "" && entry.lentDeadline.toLong() > 0) datePickerBuilder =
            datePickerBuilder.setSelection(entry.lentDeadline.toLong())
        val picker = datePickerBuilder.build()
        picker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener<Long?> { selection: Long? ->
            var cal = Calendar.getInstance()
            cal.timeInMillis = nineOnPickedDay(selection!!)
            lentDeadlineMillis = cal.timeInMillis.toString()
            val myFormat = "dd MMM yyyy"
            val sdf =
                SimpleDateFormat(myFormat, Locale.getDefault())
            binding.layoutLend.returnDateText.text = sdf.format(cal.time)
            // Unlike the borrow picker, the new deadline is written into entry and saved
            // immediately.
            entry.lentDeadline = lentDeadlineMillis
            bookViewModel.update(entry)
            val intent = Intent(requireContext(), AlertReceiver::class.java)
            val bundle = Bundle()
            bundle.putSerializable("book", entry)
            intent.putExtra("DATA", bundle)
            var pendingIntent = PendingIntent.getBroadcast(
                requireContext(), entry.lentAtTime.substring(1, entry.lentAtTime.length - 3).toInt(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The key depends only on lentAtTime, which is unchanged, so this cancels the alarm
            // set when the book was lent.
            alarmManager.cancel(pendingIntent)
            // Remove possible notification
            val notificationManager =
                requireActivity().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(
                entry.lentAtTime.substring(1, entry.lentAtTime.length - 3).toInt()
            )
            val alarmTime = entry.lentDeadline.toLong()
            // A PendingIntent with the same key and FLAG_UPDATE_CURRENT now carries the book with
            // its new deadline and is set for that time.
            pendingIntent = PendingIntent.getBroadcast(
                requireContext(), entry.lentAtTime.substring(1, entry.lentAtTime.length - 3).toInt(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            (requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager)[AlarmManager.RTC_WAKEUP, alarmTime] = pendingIntent
        })
        picker.show(childFragmentManager, "return_date_picker")
    }

    /**
     * Picks the deadline before lending; it only updates lentDeadlineMillis, deadlineCalendar and
     * the label, and the lend button later copies the value into entry.
     */
    private fun showLentDatePicker() {
        var datePickerBuilder = MaterialDatePicker.Builder.datePicker()
            .setCalendarConstraints(DatePickerHelper.constraintsFor(System.currentTimeMillis()).build())
        if (lentDeadlineMillis != "" && lentDeadlineMillis.toLong() > 0) datePickerBuilder =
            datePickerBuilder.setSelection(lentDeadlineMillis.toLong())
        val picker = datePickerBuilder.build()
        picker.addOnPositiveButtonClickListener(MaterialPickerOnPositiveButtonClickListener<Long?> { selection: Long? ->
            // Skip if the fragment is no longer attached.
            if (isAdded) {
                deadlineCalendar.timeInMillis = nineOnPickedDay(selection!!)
                lentDeadlineMillis = deadlineCalendar.timeInMillis.toString()
                val myFormat = "dd MMM yyyy"
                val sdf =
                    SimpleDateFormat(myFormat, Locale.getDefault())
                binding.layoutLend.lentDeadlineText.text = sdf.format(deadlineCalendar.time)
            }
        })
        picker.show(childFragmentManager, "return_date_picker")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so other fragments of the same activity get this same
        // BookViewModel instance.
        bookViewModel = ViewModelProvider(requireActivity())[BookViewModel::class.java]
        if (arguments != null) {
            val args = FragmentLendArgs.fromBundle(
                requireArguments())
            entry = args.book
        }
        // Preloads the picker fields so the pickers and the lend button start from the stored
        // values.
        if (entry.borrowedFrom != "") {
            returnDeadlineMillis = entry.borrowDeadline
        }
        if (entry.lentStatus == 1) {
            lentDeadlineMillis = entry.lentDeadline
        }
        // Sent along to the reminder server when a book is returned.
        androidId = Settings.Secure.getString(
            requireContext().contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentLendBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Turns the borrow form into entry fields before the binding is dropped, so this must run
     * before _binding is set to null; the binding getter throws afterwards.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (binding.layoutBorrowed.borrowCheckBox.isChecked) {
            if (binding.layoutBorrowed.borrowedFromInput.text.toString().isNotEmpty()) {
                entry.borrowedFrom = binding.layoutBorrowed.borrowedFromInput.text.toString()
            } else {
                // A checked box with an empty name stores the input's hint text as the lender.
                entry.borrowedFrom = binding.layoutBorrowed.borrowedFromInput.hint.toString()
            }
            // Stays empty if no borrow date was ever picked or stored.
            entry.borrowDeadline = returnDeadlineMillis
        } else {
            entry.borrowedFrom = ""
            entry.borrowDeadline = ""
        }
        // Only persist if the borrow details changed.
        if (hasBorrowChanged()) {
            bookViewModel.update(entry)
        }
        _binding = null
    }

    /**
     * Takes the borrow snapshot, fills the card and cover, picks the lent or available view, and
     * sets up the borrow section.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        originalBorrowedFrom = entry.borrowedFrom
        originalBorrowDeadline = entry.borrowDeadline
        ActivityHelper.hideKeyboard(requireActivity())
        // Set title
        binding.cardBookInfo.title.text = entry.title
        // Limit the authors lines depending on the title lines
        binding.cardBookInfo.title.post {
            // The screen may be gone by now: unreadable lend times leave it at once.
            val lines = (_binding ?: return@post).cardBookInfo.title.lineCount
            // lineCount is known only after layout, hence the post; a count of 0 matches neither
            // branch and leaves maxLines as the layout set it.
            if (lines == 1) {
                // Title fits in one line, so authors may use two.
                binding.cardBookInfo.authors.maxLines = 2
            } else if (lines >= 2) {
                // Title needs two lines (or more), so authors get one.
                binding.cardBookInfo.authors.maxLines = 1
            }
        }
        // Clear any previous image.
        binding.cardBookInfo.coverImage.setImageDrawable(null)
        // Any image set? If yes, show.
        if (entry.galleryImage.size > 1) {
            // Stored image bytes take priority over the image URL.
            showCoverImage()
        } else if (entry.image.isNotEmpty()) {
            // No stored image. Try to download cover.
            try {
                // The download may finish after the user has left, so both callbacks check isAdded
                // before touching the binding.
                Picasso.with(requireContext()).load(entry.image)
                    .resize(172, 275)
                    .centerCrop()
                    .placeholder(R.drawable.bookcover_placeholder)
                    .into(binding.cardBookInfo.coverImage, object : Callback {
                        override fun onSuccess() {
                            if (isAdded) {
                                binding.cardBookInfo.coverImage.setBackgroundResource(R.drawable.book_border)
                            }
                        }

                        override fun onError() {
                            if (isAdded) {
                                binding.cardBookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
                                binding.cardBookInfo.coverImage.setBackgroundResource(0)
                            }
                        }
                    })
            } catch (e: Exception) {
                // If Picasso throws, the placeholder matches the lend state: normal for lentStatus
                // 0, grey otherwise.
                binding.cardBookInfo.coverImage.setBackgroundResource(0)
                FirebaseCrashlytics.getInstance().recordException(e)
                if (entry.lentStatus == 0) {
                    binding.cardBookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
                } else {
                    binding.cardBookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder_grey)
                }
            }
        } else {
            binding.cardBookInfo.coverImage.setBackgroundResource(0)
            if (entry.lentStatus == 0) {
                binding.cardBookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder)
            } else {
                binding.cardBookInfo.coverImage.setImageResource(R.drawable.bookcover_placeholder_grey)
            }
        }
        // Runs after the cover is set, so showLentState can apply its grey filter on top of it.
        if (entry.lentStatus == 1) {
            showLentState()
        } else {
            showAvailableState()
        }

        // Show and set up borrow section
        HeightAnimator.collapse(binding.layoutBorrowed.borrowDetails)
        // Registered before the checkbox is set from entry at the end, so setting it to true there
        // also runs expand.
        binding.layoutBorrowed.borrowCheckBox.setOnCheckedChangeListener { _, isChecked: Boolean ->
            if (isChecked) {
                HeightAnimator.expand(binding.layoutBorrowed.borrowDetails)
            } else {
                HeightAnimator.collapse(binding.layoutBorrowed.borrowDetails)
            }
        }
        binding.layoutBorrowed.borrowDateButton.setOnClickListener { showBorrowDatePicker() }
        binding.layoutBorrowed.borrowDateText.setOnClickListener { showBorrowDatePicker() }
        // A stored lender opens the borrow section and fills in the name and, if present, the
        // formatted deadline.
        if (entry.borrowedFrom.isNotEmpty()) {
            binding.layoutBorrowed.borrowDetails.visibility = View.VISIBLE
            HeightAnimator.expand(binding.layoutBorrowed.borrowDetails)
            val myFormat = "dd MMM yyyy"
            val sdf =
                    SimpleDateFormat(myFormat, Locale.getDefault())
            binding.layoutBorrowed.borrowedFromInput.setText(entry.borrowedFrom)
            if (entry.borrowDeadline.isNotEmpty()) {
                // SimpleDateFormat formats the Long directly as epoch millis.
                binding.layoutBorrowed.borrowDateText.text =
                        sdf.format(entry.borrowDeadline.toLong())
            }
        }
        binding.layoutBorrowed.borrowCheckBox.isChecked = entry.borrowedFrom.isNotEmpty()
        // The checkbox shows its initial state without the check animation.
        binding.layoutBorrowed.borrowCheckBox.jumpDrawablesToCurrentState()
    }

    /**
     * Decodes the stored bytes; BitmapFactory returns null for bytes it cannot decode, which
     * leaves the image view empty.
     */
    private fun showCoverImage() {
        val bytes = entry.galleryImage
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        binding.cardBookInfo.coverImage.setImageBitmap(bitmap)
        binding.cardBookInfo.coverImage.setBackgroundResource(R.drawable.book_border)
    }
}
