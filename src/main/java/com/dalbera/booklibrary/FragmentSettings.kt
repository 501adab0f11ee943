/*
 * Builds the settings screen from a preference XML and wires each preference to an action. The
 * actions are toggling a darker theme or starting the premium purchase, signing in and out of a
 * Google account to save or load a database backup on Drive, copying the database file or a CSV of
 * all books to device storage, importing a database file the user picks, and showing the ads
 * consent form. Drive work goes through driveHelper, which exists only after initDriveService ran
 * for a signed-in account; each Drive call opens the loading dialog and its result branches cancel
 * it. Storage actions check WRITE_EXTERNAL_STORAGE and, when it is missing, request it with code
 * 2, 3 or 4, which onRequestPermissionsResult maps back to the same action. A restore, from Drive
 * or from a picked file, counts the books through a temporary copy, asks for confirmation,
 * overwrites books.db and restarts the process.
 */
package com.dalbera.booklibrary

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.github.doyaaaaaken.kotlincsv.dsl.csvWriter
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalbera.booklibrary.gdrive.DriveServiceHelper
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale

import kotlin.concurrent.thread
import kotlin.system.exitProcess

import listeners.PremiumListener

import app.booklibrary.dao.BookRepository
import app.booklibrary.dao.BookViewModel

import app.booksearch.ActivityHelper
import app.booksearch.Logger

/**
 * Manages the settings view
 */

class FragmentSettings : PreferenceFragmentCompat() {

    // listener used to start the premium purchase
    private var premiumHandler: PremiumListener? = null
    /**
     * Built by showConsentForm and read by its load callback, so the callback can show the form
     * and later calls can see whether it is already showing.
     */
    private var consentForm: ConsentForm? = null
    // for gdrive integration
    private var signInClient : GoogleSignInClient? = null
    /**
     * Null until initDriveService runs for a signed-in account; loadRecentBackup and
     * createDriveFolder do nothing while it is null, so no toast appears and the loading dialog
     * opened before them stays up.
     */
    private var driveHelper: DriveServiceHelper? = null
    /**
     * Replaced by each showLoadingDialog call; the Drive result branches cancel it through ?. so a
     * branch reached with no dialog does nothing.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Created on each save-backup click only to run a checkpoint on the database before the Drive
     * upload starts.
     */
    private var backupDbHelper: BookRepository? = null

    /**
     * Lives in the companion object, so its state outlives a recreated fragment and is shared by
     * every instance.
     */
    companion object {
        /**
         * Set after the ads preference click calls showConsentForm and cleared when the form
         * closes. While it is true, showConsentForm still builds a form but skips load, so a
         * second click before the form closes does not load another form.
         */
        private var consentLoadSuppressed = false

        /**
         * Resolves to a folder named by R.string.libraryDir inside the app-specific external files
         * directory. BackupTask and CsvExportTask write their files here below API 29,
         * openFilePicker starts here, and the open-folder summary shows this path.
         */
        fun getExportDirCSV(activity: Activity): File {
            return File(activity.getExternalFilesDir(null), activity.getString(R.string.libraryDir))
        }
    }

    /**
     * Applies the theme before inflating the preference XML, then gives each preference its
     * initial state and click handler. Every key looked up here must exist in
     * R.xml.preference_screen, because the !! assertions throw while the screen is being created
     * if one is missing.
     */
    public override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        ActivityHelper.applyTheme(requireActivity())
        addPreferencesFromResource(R.xml.preference_screen)

        // The cast below throws unless this key is declared as an EditTextPreference in the XML.
        val preferenceLanguage: Preference = findPreference("et_preference_language")!!

        val etpLanguage: EditTextPreference = preferenceLanguage as EditTextPreference

        val purchaseHandler: Preference? = findPreference("remove_ads")
        val numberRequestsLeft: Preference? = findPreference("preference_requests_left")

        val improveBookSearchPref: Preference? = findPreference("preference_improve_book_search")
        // This preference is always hidden and gets no click handler.
        improveBookSearchPref!!.isVisible = false

        val darkerModePref: Preference? = findPreference("darker_mode")
        // Non-premium users get the purchase flow instead of the toggle; the listener returns true
        // in both cases, so the click counts as handled.
        darkerModePref!!.setOnPreferenceClickListener {
            // toggle darker mode
            if(MyApp.requireSettings().isPremium) {
                // Flips the stored flag, and the toast below reports the new value rather than the
                // old one.
                MyApp.requireSettings().isDarkerMode = !MyApp.requireSettings().isDarkerMode

                if(MyApp.requireSettings().isDarkerMode) {
                    Toast.makeText(requireContext(), getString(R.string.toast_darker_mode_enabled),
                        Toast.LENGTH_SHORT).show()
                }
                else {
                    Toast.makeText(requireContext(), getString(R.string.toast_darker_mode_disabled),
                        Toast.LENGTH_SHORT).show()
                }
                // update ui
                if(MyApp.requireSettings().isSystemInDarkMode(requireContext())) {
                    // Recreating only matters when the system is in dark mode, because every
                    // dialog here uses the darker style only when the system is dark and
                    // isDarkerMode is set.
                    requireActivity().recreate()
                }
            }
            else {
                // premiumHandler is the host activity cast in onAttach; the !! relies on onAttach
                // having run before any click.
                premiumHandler!!.purchase("premium")
            }
            true
        }

        val loadBackupPreference: Preference? = findPreference("load_backup_preference")
        val saveBackupPreference: Preference? = findPreference("save_backup_preference")
        // Appends the quoted folder label to the summary from the XML; the same literal label is
        // passed into the load-backup dialog message below.
        saveBackupPreference!!.setSummary(saveBackupPreference.summary.toString() + " \"Book Library App\"")
        val signInPreference: Preference? = findPreference("google_drive_sign_in_preference")

        // The last signed-in account sets the first state. With one, the Drive service is built at
        // once and both backup preferences are enabled; without one, they stay disabled until
        // handleSignInResult enables them after a successful sign-in.
        val lastSignedInAccount : GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(requireContext())
        if(lastSignedInAccount != null)
        {
            // currently signed in via GoogleSignIn
            initDriveService(lastSignedInAccount)
            // The newline puts the account email on its own line under the label;
            // handleSignInResult sets the same title after a new sign-in.
            signInPreference!!.title = "Signed In As \n" + lastSignedInAccount.email
            saveBackupPreference.isEnabled = true
            loadBackupPreference!!.isEnabled = true
            // While signed in, a click on the sign-in preference asks to sign out instead of
            // signing in again.
            signInPreference.setOnPreferenceClickListener {
                confirmSignOut()
                true
            }
        }
        else {
            // user not yet signed in with a google account
            // start sign in
            saveBackupPreference.isEnabled = false
            loadBackupPreference!!.isEnabled = false
            // startSignIn launches the sign-in activity with request code 1, and onActivityResult
            // hands the result to handleSignInResult.
            signInPreference!!.setOnPreferenceClickListener {
                startSignIn()
                true
            }
        }

        // The checkpoint runs on a new thread, but join blocks the click until it finishes, so the
        // upload started by createDriveFolder always follows a completed checkpoint. The loading
        // dialog opened here is cancelled in each result branch of createDriveFolder.
        saveBackupPreference.setOnPreferenceClickListener {
            backupDbHelper = BookRepository(MyApp.instance)
            thread {
                backupDbHelper!!.checkpoint()
            }.join()
            showLoadingDialog()
            createDriveFolder()
            true
        }
        // Asks for confirmation first; only the positive button opens the loading dialog and
        // starts the Drive download, and cancel does nothing.
        loadBackupPreference.setOnPreferenceClickListener { _ ->
            val dialogWarning: AlertDialog.Builder?
            dialogWarning = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity())
                && MyApp.requireSettings().isDarkerMode) {
                // Each dialog in this file picks DialogDarkerTheme only when the system is in dark
                // mode and isDarkerMode is set; in any other combination it uses DialogRegular.
                AlertDialog.Builder(activity, R.style.DialogDarkerTheme)
            }
            else {
                AlertDialog.Builder(activity, R.style.DialogRegular)
            }

            dialogWarning.setMessage(getString(R.string.load_backup_dialog_message,
                "Book Library App"))
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    showLoadingDialog()
                    // Runs the folder lookup and backup download; loadRecentBackup cancels the
                    // loading dialog in every branch it reaches.
                    loadRecentBackup()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> }

            dialogWarning.create().show()

            true
        }

        // configure purchaseHandler

        if(MyApp.requireSettings().isPremium) {
            // Premium users see a bought message here and no daily request counter.
            purchaseHandler!!.summary = getString(R.string.prefs_msg_bought_premium)
            numberRequestsLeft!!.isVisible = false
        }
        else {
            // Clamps the counter at zero for display, so a stored value of -3 shows as "0" and a
            // value of 5 shows as "5".
            numberRequestsLeft!!.summary = ("" + kotlin.math.max(0,
                    MyApp.requireSettings().requestsLeftToday))

            // Non-premium users start the purchase from this preference too, through the same
            // premiumHandler used by darker mode.
            purchaseHandler!!.setOnPreferenceClickListener { _ ->
                premiumHandler!!.purchase("premium")
                true
            }
        }

        // backup import from manual import (with saf)
            val loadBackupPreferenceManually: Preference? = findPreference("load_backup_manually_preference")
            // After confirmation, checks the storage permission. If it is missing, the permission
            // is requested with code 4 and onRequestPermissionsResult opens the picker; if
            // granted, the picker opens at once. Either way the chosen file comes back to
            // onActivityResult with code 4.
            loadBackupPreferenceManually!!.setOnPreferenceClickListener {_ ->
                val builder: AlertDialog.Builder?
                builder = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity())
                    && MyApp.requireSettings().isDarkerMode) {
                    AlertDialog.Builder(activity, R.style.DialogDarkerTheme)
                }
                else {
                    AlertDialog.Builder(activity, R.style.DialogRegular)
                }

                builder.setMessage(R.string.import_dialog_message)
                    .setPositiveButton(R.string.import_dialog_button) { _, _ ->

                        if(ContextCompat.checkSelfPermission(requireActivity().applicationContext,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                4
                            )
                        }
                        else {
                            openFilePicker(4)
                        }
                    }
                    .setNegativeButton(R.string.cancel) {_, _ ->}
                builder.create().show()
                true
            }

        // backup export to ext files
        val createBackupPreference : Preference? = findPreference("create_backup_manually_preference")
        // Only shown in the open-folder summary, which exists below API 29.
        val backupPath = getExportDirCSV(requireActivity()).absolutePath
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 on, BackupTask writes through MediaStore into Downloads instead of the
            // app folder, so the summary is replaced with the API 29 text.
            createBackupPreference!!.summary = """
                ${getString(R.string.prefs_summary_export_to_csv_q)}.
            """.trimIndent()
        }
        // Permission code 3 makes onRequestPermissionsResult start the same BackupTask; when
        // granted, it runs on the thread pool right away and reports its result with a toast.
        createBackupPreference!!.setOnPreferenceClickListener {
            if(ContextCompat.checkSelfPermission(requireActivity().applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    3
                )
            }
            else {
                BackupTask(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }

            true
        }

        // The CSV export goes through a confirmation dialog, then the same permission pattern with
        // code 2.
        val csvExportPreference : Preference? = findPreference("export_csv_preference")
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            csvExportPreference!!.summary = """
                ${getString(R.string.prefs_summary_export_to_csv_q)}.
            """.trimIndent()
        }
        csvExportPreference!!.setOnPreferenceClickListener {
            val csvExportDialogWarning: AlertDialog.Builder?
            csvExportDialogWarning = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity())
                && MyApp.requireSettings().isDarkerMode) {
                AlertDialog.Builder(activity, R.style.DialogDarkerTheme)
            }
            else {
                AlertDialog.Builder(activity, R.style.DialogRegular)
            }

            csvExportDialogWarning.setTitle(R.string.export_dialog_title)
                .setMessage(R.string.export_dialog_message)
                .setPositiveButton(R.string.export) { _, _ ->

                    if(ContextCompat.checkSelfPermission(requireActivity().applicationContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            2
                        )
                    }
                    else {

                        // Scoped to the activity, so the fragment shares the book list the
                        // activity already loads.
                        val bookViewModel = ViewModelProvider(requireActivity()).get(
                            BookViewModel::class.java
                        )
                        // The export starts when the observer receives the book list, once: the
                        // observer goes with the first list.
                        bookViewModel.allBooks.observe(
                            viewLifecycleOwner
                        ) { books ->
                            bookViewModel.allBooks.removeObservers(viewLifecycleOwner)
                            val task = CsvExportTask(requireActivity(), books)
                            // The task runs on the thread pool executor, so it can run alongside
                            // other AsyncTasks instead of queueing behind them.
                            task.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                books
                            )

                        }
                    }
                }
                .setNegativeButton(R.string.cancel) {_, _ ->}
            csvExportDialogWarning.create().show()
            true
        }

        // Hidden by default. It is shown only for non-premium users, after the consent info update
        // reports a location in the EEA or unknown.
        val adsPreference : Preference? = findPreference("prefs_ads")
        adsPreference!!.isVisible = false
            if(!MyApp.requireSettings().isPremium) {
                // The consent update result arrives later through the listener, possibly after the
                // fragment has left its activity.
                ConsentInformation.getInstance(context).requestConsentInfoUpdate(arrayOf("pub-0000000000000000"), object: ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        // isAdded is checked first because requireContext throws once the fragment
                        // is detached.
                        if(isAdded && ConsentInformation.getInstance(requireContext()).isRequestLocationInEeaOrUnknown) {
                            adsPreference.isVisible = true
                            // Returning false leaves the click marked as not handled by this
                            // listener.
                            adsPreference.setOnPreferenceClickListener {
                                showConsentForm()
                                consentLoadSuppressed = true
                                false
                            }
                        }
                    }
                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        if(isAdded) {
                            // Failures are only logged; the ads preference stays hidden.
                            Logger.error(this, "consent status error $errorDescription")
                        }
                    }
                })
            }

        // The key is spelled as it stands and must match the XML for the !! lookups below.
        val openExportFolderPreference: Preference? = findPreference("open_app_folder_prefrence")

        // Below API 29 this opens the export folder in a file browser; from API 29 the preference
        // is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            openExportFolderPreference!!.setOnPreferenceClickListener {
                // open the export folder in a file browser
                val dir: Uri = Uri.parse(getExportDirCSV(requireActivity()).absolutePath)
                val openFileIntent = Intent(Intent.ACTION_VIEW)
                try {
                    openFileIntent.setDataAndType(dir, "application/*")
                    val chooser = Intent.createChooser(
                        openFileIntent, getString(R.string.select_file_browser)
                    )
                    // The chooser starts only when some activity can resolve it; otherwise the
                    // click does nothing.
                    if (chooser.resolveActivityInfo(requireActivity().packageManager, 0) != null) {
                        startActivity(chooser)
                    }
                } catch (exc: Exception) {
                    // Any failure while building or starting the intent goes to Crashlytics and
                    // shows nothing to the user.
                    FirebaseCrashlytics.getInstance().recordException(exc)
                }
                true
            }
            // The summary text is followed by the export folder path on the next line.
            openExportFolderPreference.summary = """
                ${getString(R.string.prefs_summary_export_to_csv)}
                $backupPath
            """.trimIndent()
        }
        else {
            // hide preference for apis >= 29
            openExportFolderPreference!!.isVisible = false
        }

        // language setting, defaults to the device's display language
        etpLanguage.setDefaultValue(Locale.getDefault().displayLanguage)
        // Shows the stored language and falls back to the device's display language when none is
        // stored, for example "English" on an English-language device.
        etpLanguage.text = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString("et_preference_language",
                Locale.getDefault().displayLanguage)
    }

    /**
     * Builds a fresh client on each sign-in and launches it with request code 1, which
     * onActivityResult routes to handleSignInResult.
     */
    private fun startSignIn() {
        signInClient = createSignInClient()
        startActivityForResult(signInClient!!.signInIntent, 1)
    }

    /**
     * Asks for the drive.file scope, which limits Drive access to files this app creates or opens,
     * plus the email shown in the sign-in preference title.
     */
    private fun createSignInClient(): GoogleSignInClient {
        val signInOptions = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Scope("https://www.googleapis.com/auth/drive.file"))
            .requestEmail()
            .build()
        // Uses the application context, so the client does not hold the activity.
        return GoogleSignIn.getClient(requireActivity().applicationContext, signInOptions)
    }

    /**
     * On success, brings the screen into the same state as the signed-in branch of
     * onCreatePreferences: Drive service built, title shows the email, both backup preferences
     * enabled, and a click asks to sign out. On failure, only an error is logged.
     */
    private fun handleSignInResult(result: Intent) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
            .addOnSuccessListener { googleAccount ->
                Logger.debug(this, "Signed in as" + googleAccount.email)
                initDriveService(googleAccount)
                findPreference<Preference>("google_drive_sign_in_preference")!!.setOnPreferenceClickListener {
                    confirmSignOut()
                    true
                }
                findPreference<Preference>("google_drive_sign_in_preference")!!.title =
                    "Signed In As \n" + googleAccount.email
                findPreference<Preference>("save_backup_preference")!!.isEnabled = true
                findPreference<Preference>("load_backup_preference")!!.isEnabled = true
            }
            .addOnFailureListener {
                Logger.error(this, "Couldn't sign in")
            }
    }

    /**
     * Code 1 is the sign-in result and code 4 the file picked for a manual import; any other code
     * goes to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Sign-in needs RESULT_OK and non-null data; a cancelled sign-in falls through to the
        // later branches and ends in super.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK && data != null)
        {
            handleSignInResult(data)
        }
         else if (requestCode == 4
                && resultCode == Activity.RESULT_OK
            ) {
                try {
                // No data means nothing was picked, so the method returns quietly.
                val selectedFile = data?.data ?: return
                    // obtain raw data from uri

                var inputstream : InputStream?
                var result: ByteArray? = null

                var selectedFilePath = selectedFile.toString()
                val invalidPathStartIdentifier = "file://"
                val invalidPath = selectedFilePath.toLowerCase(
                    // handle "file://"
                    Locale.getDefault()).startsWith(invalidPathStartIdentifier)
                if (invalidPath) {
                    val file : File?
                    file = File(URI.create(selectedFilePath))
                    val filePath = file.absolutePath
                    selectedFilePath = filePath.replace("%20", " ")
                }

                // Strings starting with "content" are opened through the ContentResolver; anything
                // else is treated as a plain file path.
                val usesContentApi = selectedFilePath.startsWith("content")

                if (usesContentApi) {
                    try {
                        val uri = Uri.parse(selectedFilePath)
                        inputstream = requireActivity().contentResolver.openInputStream(uri)
                    }
                    catch(exc: FileNotFoundException) {
                        // A failure to open only leaves inputstream null, which leads to the
                        // "Couldn't access" toast further down.
                        Logger.error(this, "error $exc")
                        inputstream = null
                    }
                }
                else {
                    try {
                        inputstream = FileInputStream(selectedFilePath)
                    }
                    catch (exc: Exception) {
                        Logger.error(this, "error $exc")
                        inputstream = null
                    }
                }
                if (inputstream != null) {
                    // use closes the stream after reading, and the whole file is held in memory as
                    // one array.
                    result = inputstream.use { it.readBytes() }
                }
                // A file shorter than 16 bytes, or one that could not be read, ends in the
                // "Couldn't access" toast.
                if (result != null && result.size >= 16) {
                    // The first 16 bytes of an SQLite database file are "SQLite format 3" followed
                    // by a NUL byte. Any file with a different header is rejected before the book
                    // count is taken.
                    if (String(result.copyOfRange(0, 16)) != "SQLite format 3\u0000") { // header
                        Toast.makeText(
                            context, getString(R.string.toast_read_error_backup), Toast.LENGTH_LONG
                        ).show()
                        return
                    }
                    val dialogWarning: AlertDialog.Builder?
                    dialogWarning = if(MyApp.requireSettings().isSystemInDarkMode(
                            requireActivity()) && MyApp.requireSettings().isDarkerMode) {
                        AlertDialog.Builder(
                            activity, R.style.DialogDarkerTheme
                        )
                    }
                    else {
                        AlertDialog.Builder(activity, R.style.DialogRegular)
                    }

                    // check if there are books in the backup
                    val bookcount = countBooksInBackup(result)
                    // countBooksInBackup returns 0 for an empty book table and -1 when neither
                    // table name could be read; both end the import with a toast.
                    if (bookcount == 0L) {
                        Toast.makeText(context, getString(R.string.toast_backup_empty), Toast.LENGTH_LONG).show()
                        return
                    } else if (bookcount == -1L) {
                        Toast.makeText(
                            context, getString(R.string.toast_read_error_backup), Toast.LENGTH_LONG
                        ).show()
                        return
                    }

                    // Copies the smart-cast var into a val so the button lambda below captures a
                    // non-null array.
                    val backup: ByteArray = result
                    // The dialog shows the counted number of books; only the positive button
                    // overwrites the current database.
                    dialogWarning.setMessage(
                        getString(R.string.load_backup_manually_dialog_message, bookcount)).setIcon(
                            R.drawable.ic_warning)
                        .setPositiveButton(getString(R.string.yes)) { dialog, which ->
                            // perform backup restore
                            restoreDatabaseFromBytes(backup, dialog, which)
                        }
                        .setNegativeButton(R.string.cancel) { _, _ -> }

                    dialogWarning.create().show()

                } else {
                    Toast.makeText(context, "Couldn't access the selected file.", Toast.LENGTH_LONG).show()
                }
            } catch(exc: Exception) {
                // Any exception in the import path goes to Crashlytics without a toast.
                FirebaseCrashlytics.getInstance().recordException(exc)
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Asks for confirmation, then signs out through a newly built client. A new client is needed
     * because signInClient is null when the sign-in came from the last account in
     * onCreatePreferences.
     */
    private fun confirmSignOut() {
        val dialogWarning: AlertDialog.Builder

        dialogWarning = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity())
            && MyApp.requireSettings().isDarkerMode) {
            AlertDialog.Builder(activity, R.style.DialogDarkerTheme)
        }
        else {
            AlertDialog.Builder(activity, R.style.DialogRegular)
        }

        dialogWarning.setMessage(R.string.dialog_drive_signout)
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                signInClient = createSignInClient()
                val task = signInClient?.signOut()
                // On success the screen returns to the signed-out state of onCreatePreferences:
                // backup preferences disabled, default title, and a click starts sign-in again.
                task?.addOnSuccessListener { _ ->

                    val signInPreference = findPreference<Preference>("google_drive_sign_in_preference")!!
                    val loadBackupPreference = findPreference<Preference>("load_backup_preference")!!
                    val saveBackupPreference = findPreference<Preference>("save_backup_preference")!!
                    saveBackupPreference.isEnabled = false
                    loadBackupPreference.isEnabled = false
                    signInPreference.title = getString(R.string.pref_title_gdrive_sign_in)
                    Toast.makeText(context, getString(R.string.successful), Toast.LENGTH_SHORT).show()
                    // reset listener
                        signInPreference.setOnPreferenceClickListener { _ ->
                            startSignIn()
                            true
                        }
                }?.addOnFailureListener { exc ->
                    FirebaseCrashlytics.getInstance().recordException(exc)
                    // On failure the signed-in state stays as it was and the error goes to
                    // Crashlytics.
                    Toast.makeText(context, getString(R.string.unsuccessful), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
        dialogWarning.create().show()

    }

    /**
     * Starts MainActivity, then ends the process with status 0, so everything in memory, including
     * the open database instance, is dropped and the next start reads the restored file.
     */
    fun restartApp(activity: Activity) {
        val intent = Intent(activity.applicationContext, MainActivity::class.java)
        activity.startActivity(intent)
        exitProcess(0)
    }

    /**
     * Closes the Room instance through destroyInstance before overwriting books.db, then restarts
     * the app. Because of the restart, nothing after this call in the caller runs.
     */
    private fun restoreDatabaseFromBytes(
        result: ByteArray,
        dialog: DialogInterface,
        which: Int
    ) {
        // overwrite current db with new db
        BookDatabase.destroyInstance(context)
        // The same file name BackupTask copies from, so a backup made there can be restored here.
        val dbPath = requireContext().getDatabasePath("books.db")

        // Opened without append, so the old contents are cut before the whole backup array is
        // written.
        val backup = FileOutputStream(
            dbPath, false)
        backup.write(result)
        backup.flush()
        backup.close()

        // restart app and launch
        restartApp(requireActivity())
    }

    /**
     * Writes the bytes to a temporary file named "tempdb" in the external files dir, opens it
     * read-only and counts the rows in table "books". If that throws, the same steps are retried
     * with table "book". Examples: 42 rows in "books" returns 42; no "books" table but 7 rows in
     * "book" returns 7; neither readable returns -1.
     */
    private fun countBooksInBackup(result: ByteArray): Long {
        var bookcount: Long

        try {
            // FileOutputStream truncates by default, so each call replaces the previous temporary
            // copy.
            val file = File(requireContext().getExternalFilesDir(null), "tempdb")
            val stream = FileOutputStream(file)
            stream.write(result)
            stream.flush()
            stream.close()
            val tableName = "books"
            // use closes the database after the count, whether or not the count succeeds.
            val size = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
                .use { DatabaseUtils.queryNumEntries(it, tableName) }
            bookcount = size
        }
        catch(ex: Exception) {
            Logger.error(this, "e $ex")
            // Stays -1 unless the retry with the other table name succeeds.
            bookcount = -1
            try {
            // check old tablename
            val file = File(requireContext().getExternalFilesDir(null), "tempdb")
            val stream = FileOutputStream(file)
                stream.write(result)
                stream.flush()
                stream.close()
                val tableName = "book"
                val size = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
                    .use { DatabaseUtils.queryNumEntries(it, tableName) }
                bookcount = size

        }
        catch(ex: Exception) {
            Logger.error(this, "e $ex")
        }
    }
        return bookcount
    }

    /**
     * Builds a consent form offering personalized ads, non-personalized ads and an ad-free option.
     * load runs asynchronously, and onConsentFormLoaded shows the form. The choice made when it
     * closes sets MyApp's consent value or starts the premium purchase.
     */
    private fun showConsentForm() {
        // A malformed URL is recorded, and null is passed to the builder instead.
        val privacyUrl: URL? = try {
            URL("https://legal.example/privacy")
        } catch(e: MalformedURLException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
        consentForm = ConsentForm.Builder(context, privacyUrl)
        .withListener(object : ConsentFormListener() {
            override fun onConsentFormLoaded() {
                // Shows the form only if it is not already on screen, so a repeated load callback
                // does not show it twice.
                if(consentForm != null && !consentForm!!.isShowing) {
                    consentForm!!.show()
                }
            }
            override fun onConsentFormOpened() {}
            override fun onConsentFormClosed(
                consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                // Cleared here so the next click on the ads preference loads a form again.
                consentLoadSuppressed = false
                // The ad-free choice takes precedence and goes to the premium purchase, leaving
                // the stored consent value as it was.
                if(userPrefersAdFree == true) {
                    premiumHandler!!.purchase("premium")
                }
                // if user prefers non personalized ads
                else if(consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    Toast.makeText(
                        requireContext(), resources.getString(
                            R.string.toast_non_personalized_success),
                            Toast.LENGTH_LONG).show()
                    // Non-personalized is stored as 0 and personalized as 1; any other status
                    // leaves the stored value unchanged.
                    MyApp.requireSettings().consent = 0
                }
                // if user accepts personalized ads
                else if(consentStatus == ConsentStatus.PERSONALIZED) {
                    Toast.makeText(
                        requireContext(), resources.getString(
                            R.string.toast_personalized_success),
                            Toast.LENGTH_LONG).show()
                    MyApp.requireSettings().consent = 1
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

        // Loads only when the form is not showing and no earlier form is still open, as tracked by
        // consentLoadSuppressed.
        if(consentForm!!.isShowing == false && !consentLoadSuppressed) {
            consentForm!!.load()
        }
    }

    /**
     * Looks up the backup folder, then fetches the most recent backup as a pair of bytes and date.
     * Every branch cancels the loading dialog. Only a non-null array leads to the restore
     * confirmation, which shows the date and book count; a missing folder or backup shows "no
     * backup", and errors show a numbered error toast.
     */
    private fun loadRecentBackup() {
        if (driveHelper != null) {
        driveHelper!!.getFolder().addOnSuccessListener { googleDriveFileHolder ->
            if (googleDriveFileHolder != null && isAdded) {
                // isAdded is checked before the second call because requireContext and
                // requireActivity throw once the fragment is detached.
                driveHelper!!.getRecentBackup(requireContext(), requireActivity()).addOnSuccessListener { backupPair ->
                    if (backupPair == null) {
                        // A null pair means no backup was found; the "no backup" toast ends the
                        // chain here.
                        loadingDialog?.cancel()
                        Logger.error(this, "Couldn't load backup")
                        Toast.makeText(requireContext(), getString(R.string.toast_no_backup), Toast.LENGTH_LONG).show()
                        return@addOnSuccessListener
                    }
                    // Adds the pair to the crash log so a later recorded exception carries it.
                    FirebaseCrashlytics.getInstance().log("${backupPair.first} ${backupPair.second}")
                    // The safe cast gives null for a first element that is not a byte array, which
                    // leads to the "backup is null" branch below.
                    val backup = backupPair.first as ByteArray?

                    val latestDate = backupPair.second

                    if (backup != null) {
                        loadingDialog?.cancel()
                        try {

                            // Counting goes through the same temporary-file path as the manual
                            // import.
                            val bookcount = countBooksInBackup(backup)
                            val dialogWarning: AlertDialog.Builder

                            dialogWarning = if (MyApp.requireSettings().isSystemInDarkMode(
                                    requireActivity()) && MyApp.requireSettings().isDarkerMode) {
                                AlertDialog.Builder(
                                    activity,
                                    R.style.DialogDarkerTheme
                                )
                            } else {
                                AlertDialog.Builder(activity, R.style.DialogRegular)
                            }

                            // Formats the backup date as day, abbreviated month name and
                            // four-digit year in the device locale.
                            val formattedDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(latestDate)
                            dialogWarning.setMessage(requireContext().getString(R.string.dialog_message_load_backup_x, formattedDate, bookcount.toInt()))
                                .setIcon(R.drawable.ic_warning)
                                .setPositiveButton(requireContext().getString(R.string.yes)) { dialog, which ->
                                    // perform backup restore
                                    if (backup.size > 0) {
                                        // Only a non-empty array is written; an empty one makes
                                        // the yes button do nothing.
                                        restoreDatabaseFromBytes(backup, dialog, which)
                                    }
                                }
                                .setNegativeButton(R.string.cancel) { _, _ -> }

                            dialogWarning.create().show()
                        } catch (exc: Exception) {
                            FirebaseCrashlytics.getInstance().recordException(exc)
                            Logger.error(this, "Error $exc")
                            loadingDialog?.cancel()
                            // Each error branch in this chain appends a different number to the
                            // error text, so the branch that failed can be told apart from the
                            // toast.
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.error) + " " + (92),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Exception("backup is null"))
                        loadingDialog?.cancel()
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.error) + " " + (93),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }.addOnFailureListener { exc ->
                    if (isAdded) {
                        FirebaseCrashlytics.getInstance().recordException(exc)
                        loadingDialog?.cancel()
                        Logger.error(this, "Couldn't read file. " + exc)
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.error) + " " + (94),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else if (isAdded) {
                // Reached when the folder lookup returned null; the toast is the same one as when
                // no backup file exists.
                loadingDialog?.cancel()
                Toast.makeText(requireContext(), getString(R.string.toast_no_backup), Toast.LENGTH_LONG).show()
            }
        }.addOnFailureListener { exc ->
            if (isAdded) {
                FirebaseCrashlytics.getInstance().recordException(exc)
                loadingDialog?.cancel()
                Logger.error(this, "Couldn't read file. " + exc)
                Toast.makeText(requireContext(), getString(R.string.error), Toast.LENGTH_LONG).show()
            }

        }
        }
    }

    /**
     * Builds a chooser for picking a file, starting in the export folder. If a handler exists for
     * the custom PICK_DATA action, the chooser is built on it, with the standard GET_CONTENT
     * intent added as an extra option; otherwise only GET_CONTENT is offered. The result returns
     * to onActivityResult with the given requestCode.
     */
    fun openFilePicker(requestCode: Int) {
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentIntent.type = "*/*"
        // The scheme-less path Uri is only a hint for where the picker starts.
        val uri = Uri.parse(getExportDirCSV(requireActivity()).absolutePath)

        contentIntent.setDataAndType(uri, "*/*")
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE)

        val samsungLocal = Intent("com.sec.android.app.myfiles.PICK_DATA")
        samsungLocal.putExtra("CONTENT_TYPE", "*/*")
        samsungLocal.setDataAndType(uri,"*/*")
        samsungLocal.addCategory(Intent.CATEGORY_DEFAULT)

        var choose: Intent

        // A flag of 0 asks the package manager for any matching activity; null means nothing
        // handles the custom action.
        if(requireActivity().packageManager.resolveActivity(samsungLocal, 0) != null) {
            choose = Intent.createChooser(samsungLocal, "Open file")
            choose.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(contentIntent))
        }
        else {
            choose = Intent.createChooser(contentIntent, "Open file")
        }

        try {
            // With no file manager installed, the launch throws ActivityNotFoundException, which
            // is turned into a toast below.
            startActivityForResult(choose,requestCode)
        }
        catch (exc: ActivityNotFoundException)
        {
            Toast.makeText(requireActivity().applicationContext, getString(R.string.toast_no_file_manager), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a dialog with the loading layout and title and shows it at once. Each call replaces
     * loadingDialog, so the cancel calls in the Drive callbacks act on the most recent dialog.
     */
    private fun showLoadingDialog() {
        val dialogWarning: AlertDialog.Builder = if(MyApp.requireSettings().isSystemInDarkMode(requireActivity())
            && MyApp.requireSettings().isDarkerMode) {
            AlertDialog.Builder(activity, R.style.DialogDarkerTheme)
        }
        else {
            AlertDialog.Builder(activity, R.style.DialogRegular)
        }
        val inflater = requireActivity().layoutInflater

        dialogWarning
            .setView(inflater.inflate(R.layout.dialog_layout_loading_book, null))
            .setTitle(R.string.loading)
        loadingDialog = dialogWarning.create()

        loadingDialog?.show()
    }

    /**
     * Builds an OAuth2 credential for the drive.file scope bound to the signed-in account, then a
     * Drive client with the app name as application name and the root URL from settings. The
     * resulting DriveServiceHelper is what loadRecentBackup and createDriveFolder use.
     */
    private fun initDriveService(signInAccount: GoogleSignInAccount) {
        val credential = GoogleAccountCredential
            .usingOAuth2(
                requireContext(),
                Collections.singleton("https://www.googleapis.com/auth/drive.file")
            )
        credential.setSelectedAccount(signInAccount.account)
        val googleDriveHttpTransport = AndroidHttp.newCompatibleTransport()
        val jsonFactory = GsonFactory()

        val driveService = Drive
            .Builder(googleDriveHttpTransport, jsonFactory, credential)
            .setApplicationName(getString(R.string.app_name))
            .setRootUrl(MyApp.requireSettings().driveRootUrl)
            .build()
        driveHelper = DriveServiceHelper(driveService)

    }

    /**
     * Ensures the backup folder exists, then creates the backup file inside it using the folder's
     * id. Success and each failure cancel the loading dialog opened by the save click and show a
     * toast; if the fragment is detached, the inner callbacks skip everything.
     */
    private fun createDriveFolder() {
        if (driveHelper != null) {
        driveHelper!!.createFolderIfNotExist(null)
            .addOnSuccessListener { googleDriveFileHolderFolder ->
                if(!isAdded || googleDriveFileHolderFolder == null || googleDriveFileHolderFolder.id == null) {
                    // Reached when the fragment is detached, the folder holder is null, or its id
                    // is null; all three are reported the same way.
                    FirebaseCrashlytics.getInstance()
                        .recordException(Exception("googledrivefileholder is null?: "
                                + googleDriveFileHolderFolder))
                    loadingDialog?.cancel()
                    Logger.error(this,"Couldn't create file.")
                    Toast.makeText(requireContext(), getString(R.string.error), Toast.LENGTH_LONG).show()
                } else {
                    // Smart-cast to non-null by the check above, so it can be passed straight to
                    // createFile.
                    val folder = googleDriveFileHolderFolder.id
                    driveHelper!!.createFile(folder)
                        .addOnFailureListener { exc ->
                            if (isAdded) {
                                // The null check keeps a record in Crashlytics even when the task
                                // reports no exception.
                                if (exc != null) {
                                    FirebaseCrashlytics.getInstance().recordException(exc)
                                } else {
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(Exception("exception is null"))
                                }

                                loadingDialog?.cancel()
                                Logger.error(this, "Couldn't create file. " + exc)
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.error),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        .addOnSuccessListener { s ->
                            if (isAdded) {
                                // The success value s is not inspected; any successful completion
                                // counts as a saved backup.
                                loadingDialog?.cancel()

                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.successful),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            }
                }
            }
            .addOnFailureListener { exc ->
                if (isAdded) {
                    // Same reporting as the inner failure, for a failed folder lookup or creation.
                    if (exc != null) {
                        FirebaseCrashlytics.getInstance().recordException(exc)
                    } else {
                        FirebaseCrashlytics.getInstance()
                            .recordException(Exception("exception is null"))
                    }
                    Logger.error(this, "Couldn't create file. " + exc)
                    Toast.makeText(requireContext(), getString(R.string.error), Toast.LENGTH_LONG)
                        .show()
                    loadingDialog?.cancel()
                }
            }
        }
    }

    /**
     * The host activity must implement PremiumListener; otherwise the cast throws
     * ClassCastException on attach. Every purchase path reads premiumHandler set here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
            premiumHandler = context as PremiumListener
    }

    /**
     * Resumes the action that asked for storage access: 2 is the CSV export, 3 the database copy,
     * and 4 the file picker for a manual import. Other codes only reach super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // continue the action that asked for the storage permission
        when (requestCode) {
            // The same one-shot observer as in the CSV dialog: it removes itself on the first list
            // and then starts the export.
            2 -> {
                val bookViewModel = ViewModelProvider(requireActivity()).get(
                    BookViewModel::class.java
                )
                bookViewModel.allBooks.observe(
                    viewLifecycleOwner
                ) { books ->
                    bookViewModel.allBooks.removeObservers(viewLifecycleOwner)
                    val task = CsvExportTask(requireActivity(), books)
                    task.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        books
                    )
                }
            }
            // Same task and executor as the direct click on the create-backup preference.
            3 -> BackupTask(requireActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            4 -> openFilePicker(4)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Copies the raw books.db file, after a checkpoint, to Downloads/Book Library through
     * MediaStore from API 29, or into the export folder below that. The activity is held through a
     * WeakReference, so a finished activity makes the task return false. IOException and
     * NullPointerException also give false; onPostExecute turns the result into a toast.
     */
    class BackupTask(activity: Activity) : AsyncTask<String, Void, Boolean>() {
        /**
         * A weak reference lets the activity be collected while the task is still running.
         */
        private val activityRef = WeakReference(activity)

        override fun doInBackground(vararg params: String?): Boolean? {
            val activity = activityRef.get()
            if(activity == null) {
                return false
            }
            // checkpoint database before export
            val repository = BookRepository(MyApp.instance)
            // Already off the main thread, but the checkpoint still runs on its own thread and
            // join waits for it before the file is read.
            thread {
                    repository.checkpoint()
                }.join()

                val exportDir: File
                exportDir = getExportDirCSV(activity)

                if (!exportDir.exists()) {
                    exportDir.mkdirs()
                }

                val c = Calendar.getInstance()
                val currentTime = c.time

                val format = SimpleDateFormat("yyyy_MM_dd", Locale.getDefault())
                // The name follows the pattern MyLibrary_yyyy_MM_dd.db, so two backups on the same
                // day share one name.
                val fileName = "MyLibrary_" + format.format(
                    currentTime) + ".db"
                val file = File(
                    exportDir,
                    fileName
                )

                try {
                    // Logged before anything is written, whichever branch runs.
                    Logger.debug(this, "created backup file in downloads folder")

                    // finding db file
                    val backup = activity.getDatabasePath("books.db")

                    // From API 29 the copy goes through MediaStore under Downloads/Book Library,
                    // and the File built above is not written in this branch.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // api >= 29
                        val contentResolver = activity.baseContext.contentResolver
                        val contentValues = ContentValues()
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName) // display_name

                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE,
                            "*/*")
                        contentValues.put(
                            MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Book Library"
                        )

                        val contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)

                        // insert can return null; the !! on the next line then throws a
                        // NullPointerException, which the catch below turns into false.
                        val insertedFileUri = contentResolver.insert(contentUri, contentValues)

                        // copy db file to downloads/Book Library
                        val outputstream = contentResolver.openOutputStream(insertedFileUri!!)
                        // Reads the whole database file into memory and writes it in one call; use
                        // closes the stream.
                        outputstream!!.use { it.write(backup.readBytes()) }
                        // Asks the media scanner to index the new entry, passing the content Uri's
                        // path and a custom MIME type.
                        MediaScannerConnection
                            .scanFile(activity.applicationContext, arrayOf(insertedFileUri.path!!), arrayOf("application/book_database"), null)
                    }
                    else {
                        // also create folder if not existent
                        val parentDir = file.parentFile
                        parentDir?.mkdirs()
                        // createNewFile does nothing if the file exists, and writeBytes then
                        // replaces its contents, so a same-day backup overwrites the earlier one.
                        file.createNewFile()

                        Logger.debug(this, "created .db file with path ${file.absolutePath}")
                        file.writeBytes(backup.readBytes())
                    }
                } catch (exc: IOException) {
                    // Only IOException and NullPointerException are caught here; any other
                    // exception ends the task without this false result.
                    FirebaseCrashlytics.getInstance().recordException(exc)
                    return false
                }
                 catch (exc: NullPointerException) {
                FirebaseCrashlytics.getInstance().recordException(exc)
                return false
            }
                return true
        }

        /**
         * Shows nothing if the activity has been collected; otherwise a success or failure toast
         * matching the result.
         */
        protected fun showBackupResult(result: Boolean) {
            val activity = activityRef.get()
            if(activity != null) {
                if (result) {
                    Toast.makeText(
                        activity.baseContext,
                        R.string.backup_successful_toast, Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        activity.baseContext,
                        R.string.backup_failed_toast, Toast.LENGTH_SHORT
                    ).show()

                }
            }
        }

        /**
         * Runs on the main thread once doInBackground returns, which is where the toast can be
         * shown.
         */
        override fun onPostExecute(result: Boolean) {
            showBackupResult(result)
        }
        }

    /**
     * Writes every book as a CSV row into a dated file, via MediaStore under Downloads/Book
     * Library from API 29 or into the export folder below that. The list passed to
     * executeOnExecutor is not read; the books come through booksReference. Both the list and the
     * activity are held weakly, so if either has been collected, the !! below throws a
     * NullPointerException that doInBackground turns into false.
     */
    class CsvExportTask(activity: Activity, books : List<Book>) : AsyncTask<List<Book>, Void, Boolean>() {
        private val activityRef = WeakReference(activity)
        private val booksReference = WeakReference(books)

        /**
         * Writes with ';' as the delimiter and overwrites the file (append false). The first row
         * holds localized column names, then each book gets one row in the same column order.
         */
        private fun writeCsvFile(file : File, books : List<Book>) {
            csvWriter {
                delimiter = ';'
            }.open(
                file, false
            ) {
                // Throws a NullPointerException if the activity has been collected; doInBackground
                // catches it and returns false.
                val resources = activityRef.get()!!.resources
                // export our books to csv
                writeRow(
                    listOf(
                        "[id]",
                        resources.getString(R.string.isbn),
                        resources.getString(R.string.title),
                        resources.getString(R.string.authors),
                        resources.getString(R.string.genre),
                        resources.getString(R.string.pages_caps),
                        resources.getString(R.string.year),
                        resources.getString(R.string.language),
                        resources.getString(R.string.rating),
                        resources.getString(R.string.notes),
                        resources.getString(R.string.description),
                        resources.getString(R.string.read_state),
                        resources.getString(R.string.is_lent)
                    )
                )

                // The first column is the book's position in the list, starting at 0, not a stored
                // id; the second book gets 1.
                books.forEachIndexed { index, book ->
                    writeRow(
                        listOf(
                            index,
                            book.isbn,
                            book.title,
                            book.authorsString,
                                book.genre,
                                book.readablePageCount,
                                book.publishedYear,
                            book.language,
                            book.rating,
                            book.notes,
                                book.description,
                                book.getReadableReadState(resources),
                            book.getReadableLentState(resources)
                        )
                    )
                }
            }
        }

        /**
         * Builds the same header and rows in memory as strings, then writes them all to the stream
         * with the library's default delimiter, a comma, instead of the ';' used by writeCsvFile.
         */
        private fun writeCsvToStream(outputstream : OutputStream, books : List<Book>) {
            val rows : MutableList<List<String?>> = mutableListOf()
            val resources = activityRef.get()!!.resources
            // export our books to csv
            rows.add(mutableListOf(
                    "[id]",
                    resources.getString(R.string.isbn),
                    resources.getString(R.string.title),
                    resources.getString(R.string.authors),
                    resources.getString(R.string.genre),
                    resources.getString(R.string.pages_caps),
                    resources.getString(R.string.year),
                    resources.getString(R.string.language),
                    resources.getString(R.string.rating),
                    resources.getString(R.string.notes),
                    resources.getString(R.string.description),
                    resources.getString(R.string.read_state),
                    resources.getString(R.string.is_lent)
                )
            )
            // Values are kept as strings, so the index is prefixed with "" and the rating is
            // converted with toString.
            books.forEachIndexed { index, book ->
            rows.add(mutableListOf(
                        "" + index,
                        book.isbn,
                        book.title,
                        book.authorsString,
                            book.genre,
                            book.readablePageCount,
                            book.publishedYear,
                        book.language,
                        book.rating.toString(),
                        book.notes,
                            book.description,
                            book.getReadableReadState(resources),
                            book.getReadableLentState(resources)
                    ))

            }
            val writer = csvWriter()
            // Writes every collected row in one call to the MediaStore stream.
            writer.writeAll(rows, outputstream)
        }

        /**
         * Returns false when the activity is gone or when an IOException or NullPointerException
         * occurs, and true otherwise. onPostExecute turns the result into a toast.
         */
        override fun doInBackground(vararg books: List<Book>): Boolean? {
            val activity = activityRef.get()
            if(activity == null) {
                return false
            }

            val exportDir: File = getExportDirCSV(activity)

            if (!exportDir.exists()) {
                exportDir.mkdirs()
            }

            val c = Calendar.getInstance()
            val currentTime = c.time

            val format = SimpleDateFormat("yyyy_MM_dd", Locale.getDefault())
            // The name follows the pattern MyLibrary_yyyy_MM_dd.csv, sharing the date part with
            // the database copy.
            val fileName = "MyLibrary_" + format.format(
                currentTime) + ".csv"
            try {
                   // The Room instance and its open helper are fetched here, but the rows come
                   // from the book list, not from a query.
                   val roomDb = BookDatabase.getInstance(activity.application)
                   val openHelper = roomDb.openHelper

               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                        Logger.debug(this, "created csv file in downloads folder")

                        // api >= 29
                       val contentResolver = activity.baseContext.contentResolver

                       val contentValues = ContentValues()
                       contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                       contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                       contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Book Library")
                       val contentUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
                       // A null insert result makes the !! on the next line throw a
                       // NullPointerException, caught below as a failed export.
                       val uri = contentResolver.insert(contentUri, contentValues)
                       // write csv file to downloads/Book Library
                       val outputstream = contentResolver.openOutputStream(uri!!)!!
                       writeCsvToStream(outputstream, booksReference.get()!!)
                   }
                   else {
                       val file = File(exportDir, fileName)
                       Logger.debug(this, "created csv file with path ${file.absolutePath}")
                       // also create folder if not existent
                       val parentDir = file.parentFile
                       parentDir?.mkdirs()
                       // createNewFile does nothing for an existing file; writeCsvFile opens it
                       // without append, so a same-day export replaces the earlier one.
                       file.createNewFile() // creates file
                       writeCsvFile(file, booksReference.get()!!)

                   }
            } catch (exc: IOException) {
                // Other exception types are not caught here and end the task without the false
                // result.
                FirebaseCrashlytics.getInstance().recordException(exc)
                return false
            }
            catch (exc: NullPointerException) {
                FirebaseCrashlytics.getInstance().recordException(exc)
                return false
            }

            return true
        }
        /**
         * Uses the application context for the toast and shows nothing if the activity has been
         * collected.
         */
        protected fun showExportResult(result: Boolean) {
            val activity = activityRef.get()
            if(activity != null) {
                if (result) {
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.export_successful_toast, Toast.LENGTH_SHORT
                    ).show()
                }
                else {
                    Toast.makeText(
                        activity.applicationContext,
                        R.string.export_failed_toast, Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        /**
         * Runs on the main thread after doInBackground and only reports the result.
         */
        override fun onPostExecute(result: Boolean) {
            showExportResult(result)
        }
    }
}
