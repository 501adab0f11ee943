/*
 * Drives the settings and key screens of MainActivity under Robolectric and checks what each
 * action leaves behind: toasts, dialog texts, stored settings, exported files and database rows.
 * Every test opens the activity through open, acts through the click, confirm and pickBackup
 * helpers, then idles the main looper so posted work runs. Work that finishes on other threads is
 * awaited with until, which polls for up to 20 seconds. Settings, MyApp.settings flags and static
 * consent state outlive a test, so they are set explicitly and reset in finally blocks or by
 * resetDatabase after each test.
 */
package com.dalbera.booklibrary

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.SignInActivity
import drive.DriveServer
import librarything.LibraryThingServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * One application object serves every helper; dao goes back through BookDatabase.getInstance
     * on each use instead of holding an instance.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = BookDatabase.getInstance(app).bookDao
    private lateinit var activity: MainActivity
    /**
     * Uses the same underscore pattern the exported backup and CSV names carry, so the tests can
     * look those files up by name.
     */
    private val today get() = SimpleDateFormat("yyyy_MM_dd", Locale.getDefault()).format(Date())

    @After
    fun tearDown() = resetDatabase()

    private fun open(destination: Int) {
        // Without this flag MainActivity starts on the welcome screen (see StartTest), and the
        // navigate call below would start from there.
        MyApp.settings.isFirstTimeLaunch = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findNavController(R.id.nav_host_container).navigate(destination)
        // Navigation commits fragments through posted work, so the screen exists only after the
        // looper has been idled.
        ShadowLooper.idleMainLooper()
    }

    private fun openSettings(): FragmentSettings {
        open(R.id.settingsFragment)
        // The nav host's child manager must hold exactly one fragment, the settings screen;
        // single() fails if it holds none or several.
        return activity.supportFragmentManager.findFragmentById(R.id.nav_host_container)!!
            .childFragmentManager.fragments.single() as FragmentSettings
    }

    private fun FragmentSettings.click(key: String) {
        // Fails with a NullPointerException if the key is not on the settings screen; the idle
        // lets any dialog, toast or started activity appear before the next check.
        findPreference<Preference>(key)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun confirm() {
        // Always presses the positive button of the most recent AlertDialog, so it must follow the
        // action that opened that dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Polls done every 10 ms while idling the looper, so both main-thread posts and results from
     * other threads are seen; after 20 seconds it fails and reports the last toast to show where
     * the flow stopped.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what (last toast ${ShadowToast.getTextOfLatestToast()})" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun untilToast(id: Int) {
        // Clears the toast record once matched, so a later untilToast for the same text waits for
        // a fresh toast rather than passing on the old one.
        until(app.getString(id)) { ShadowToast.getTextOfLatestToast() == app.getString(id) }
        ShadowToast.reset()
    }

    /**
     * Each title becomes a Book with an empty ISBN, saved in order on a background call.
     */
    private fun save(vararg titles: String) = background {
        titles.forEach { dao.saveBook(Book().apply { title = it; isbn = "" }) }
    }

    /** The file picker answers with file. */
    private fun pickBackup(settings: FragmentSettings, file: File) {
        // The manual-load preference asks for confirmation first; only after confirm does the
        // activity start the file picker that is answered below.
        settings.click("load_backup_manually_preference")
        confirm()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker's own intent is passed back, so the fragment's result handler sees the
        // request it made, with a file Uri as the chosen document.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ShadowLooper.idleMainLooper()
    }

    /** A restore ends the process; the test's security manager turns that into an exception. */
    private fun restoreEndingTheProcess() {
        val old = System.getSecurityManager()
        // checkPermission must accept everything, or installing and later restoring a security
        // manager would itself be denied; only checkExit throws.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            override fun checkPermission(perm: java.security.Permission) {}
        })
        try {
            assertThrows(SecurityException::class.java) { confirm() }
        } finally {
            System.setSecurityManager(old)
        }
        // Before ending, the restore starts MainActivity again; that started activity is what is
        // checked here.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun signIn(settings: FragmentSettings) {
        settings.click("google_drive_sign_in_preference")
        // The sign-in preference starts an activity for result; its intent is replayed into a real
        // SignInActivity, and whatever that activity sets as its result is handed back to
        // MainActivity.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(SignInActivity::class.java, request).setup().get()
        shadowOf(activity).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun defaultLanguageIsTheDeviceLanguageAndIsKeptForTheAddScreens() {
        val language = openSettings().findPreference<EditTextPreference>("et_preference_language")!!
        // With nothing stored, the preference shows the device language in its display form, and
        // any text set on it is written to the default shared preferences under the same key.
        assertEquals(Locale.getDefault().displayLanguage, language.text)
        language.text = "Deutsch"
        assertEquals("Deutsch", PreferenceManager.getDefaultSharedPreferences(app).getString("et_preference_language", null))
    }

    @Test
    fun darkerModeWithoutPremiumLeadsToThePurchaseAndStaysOff() {
        val settings = openSettings()
        // The preference_requests_left summary reads 200 on a fresh install.
        assertEquals("200", settings.findPreference<Preference>("preference_requests_left")!!.summary)
        settings.click("darker_mode")
        // Without premium, darker_mode starts a purchase that ends in this error toast and neither
        // sets premium nor turns the mode on.
        assertEquals("Error, invalid product", ShadowToast.getTextOfLatestToast())
        assertFalse(MyApp.settings.isPremium)
        assertFalse(MyApp.settings.isDarkerMode)

        MyApp.settings.isPremium = true
        settings.click("darker_mode")
        assertTrue(MyApp.settings.isDarkerMode)
        assertEquals(app.getString(R.string.toast_darker_mode_enabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun localBackupIsExportedAndImportedBackButNotAnyFile() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // FakeMediaStore answers the MediaStore authority, so the backup written through it lands
        // in a file that the test can read back.
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        save("Dune")
        val settings = openSettings()
        settings.click("create_backup_manually_preference")
        untilToast(R.string.backup_successful_toast)
        // The backup is named MyLibrary_ plus today's date plus .db; getValue throws if no such
        // file was inserted.
        val backup = media.files.getValue("MyLibrary_$today.db")
        // Emma is saved only after the backup, so a correct restore must bring back Dune alone.
        save("Emma")

        // A text file under a .db name is rejected with the read-error toast and no restore
        // dialog.
        pickBackup(settings, tmp.newFile("notes.db").apply { writeText("Not a database, only some text.") })
        assertEquals(app.getString(R.string.toast_read_error_backup), ShadowToast.getTextOfLatestToast())

        pickBackup(settings, backup)
        // The confirmation names the number of books in the picked backup: 1, for Dune.
        assertEquals(app.getString(R.string.load_backup_manually_dialog_message, 1L),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        restoreEndingTheProcess()
        resetDatabase()
        // The data after the restore holds only Dune; Emma, added after the backup, is gone.
        assertEquals(listOf("Dune"), dao.observeLibraryBooks().await().map { it.title })
    }

    @Test
    fun importRefusesEmptyUnreadableAndTooShortFiles() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Builds a real SQLite file with the given schema, so each case below differs only in what
        // the file contains.
        fun database(name: String, sql: String) = tmp.newFile(name).also { file ->
            SQLiteDatabase.openOrCreateDatabase(file, null).use { it.execSQL(sql) }
        }
        val settings = openSettings()
        // A books table with no rows counts as an empty backup, while a file without a books table
        // gives the read error.
        pickBackup(settings, database("empty.db", "CREATE TABLE books (id INTEGER)"))
        assertEquals(app.getString(R.string.toast_backup_empty), ShadowToast.getTextOfLatestToast())
        pickBackup(settings, database("other.db", "CREATE TABLE notes (id INTEGER)"))
        assertEquals(app.getString(R.string.toast_read_error_backup), ShadowToast.getTextOfLatestToast())
        // A file holding only six bytes of text cannot be opened at all, and gives the access
        // message.
        pickBackup(settings, tmp.newFile("short.db").apply { writeText("SQLite") })
        assertEquals("Couldn't access the selected file.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun csvExportHasOneColumnPerFieldAndTodaysDate() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        background {
            dao.saveBook(Book().apply {
                title = "Dune"; isbn = "9780441013593"; addAuthor("Frank Herbert"); genre = "SF"
                pageCount = 412; publishedYear = "1965"; language = "English"; readState = -3; lentStatus = 1
            })
        }
        openSettings().click("export_csv_preference")
        confirm()
        untilToast(R.string.export_successful_toast)
        // Splitting on commas works here only because none of the saved values contains a comma.
        val rows = media.files.getValue("MyLibrary_$today.csv").readLines().map { it.split(",") }
        val header = listOf(R.string.isbn, R.string.title, R.string.authors, R.string.genre, R.string.pages_caps,
            R.string.year, R.string.language, R.string.rating, R.string.notes, R.string.description,
            R.string.read_state, R.string.is_lent).map { app.getString(it) }
        // The header is a leading [id] column followed by twelve localized field names, in this
        // order.
        assertEquals(listOf("[id]") + header, rows[0])
        // The row starts with the id 0, then the saved fields in header order, with the page count
        // written as plain text.
        assertEquals(listOf("0", "9780441013593", "Dune", "Frank Herbert", "SF", "412", "1965", "English"), rows[1].take(8))
        // The final two columns hold texts rather than numbers: readState -3 and lentStatus 1 are
        // expected to come out as the read and lent strings.
        assertEquals(listOf(app.getString(R.string.read), app.getString(R.string.lent)), rows[1].takeLast(2))
    }

    @Test
    fun driveSignInUploadRestoreOfTheNewestAndSignOut() {
        val driveDir = tmp.newFolder("drive")
        val drive = DriveServer.start(driveDir)
        // Counts the items the DriveServer stores as .json files that mention apps.folder, which
        // are the backup folders.
        fun folders() = driveDir.listFiles()!!.filter { it.name.endsWith(".json") && "apps.folder" in it.readText() }
        try {
            // The app's Drive calls go to the DriveServer started on the temporary folder, at the
            // url it reports.
            MyApp.settings.driveRootUrl = drive.url
            save("Dune")
            val settings = openSettings()
            signIn(settings)
            val signInPref = settings.findPreference<Preference>("google_drive_sign_in_preference")!!
            // After sign-in the preference title carries the account name on a second line.
            assertEquals("Signed In As \n" + GoogleSignIn.LOCAL_ACCOUNT, signInPref.title)
            settings.click("save_backup_preference")
            untilToast(R.string.successful)
            // The backup folder moved to the trash: the next backup goes to a new folder.
            folders().single().let { it.writeText(it.readText().replace("\"trashed\":false", "\"trashed\":true")) }
            save("Emma")
            settings.click("save_backup_preference")
            untilToast(R.string.successful)
            // The trashed first folder is not reused, so the second upload creates a second
            // folder.
            assertEquals(2, folders().size)

            settings.click("load_backup_preference")
            confirm()
            val day = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
            // The load dialog names the newest backup, dated today in dd MMM yyyy form, with its 2
            // books, Dune and Emma; this shows the restore looks past the trashed folder.
            val newest = app.getString(R.string.dialog_message_load_backup_x, day, 2)
            // Drive lookups finish off the main thread, so the test waits until the dialog message
            // changes to this text.
            until(newest) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == newest }

            settings.click("google_drive_sign_in_preference")
            // Clicking the sign-in preference while signed in asks to sign out; confirming resets
            // the title, disables uploads and clears the last signed-in account.
            confirm()
            untilToast(R.string.successful)
            assertEquals(app.getString(R.string.pref_title_gdrive_sign_in), signInPref.title)
            assertFalse(settings.findPreference<Preference>("save_backup_preference")!!.isEnabled)
            assertNull(GoogleSignIn.getLastSignedInAccount(app))
        } finally {
            // The DriveServer is stopped even when an assertion fails, so later tests do not find
            // it still running.
            drive.stop()
        }
    }

    @Test
    fun driveRestoreWithoutABackupFolderEndsWithItsMessage() {
        val drive = DriveServer.start(tmp.newFolder("drive"))
        try {
            MyApp.settings.driveRootUrl = drive.url
            val settings = openSettings()
            signIn(settings)
            settings.click("load_backup_preference")
            confirm()
            // With an empty Drive folder the load ends with the no-backup toast, and the latest
            // dialog is no longer showing.
            untilToast(R.string.toast_no_backup)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            drive.stop()
        }
    }

    @Test
    fun adsConsentIsAskedFromItsPreference() {
        // Marking the user as in the EEA or unknown makes the prefs_ads preference visible; with a
        // stored NON_PERSONALIZED status, clicking it shows the matching toast and stores consent
        // 0.
        ConsentInformation.inEeaOrUnknown = true
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED)
        try {
            val settings = openSettings()
            assertTrue(settings.findPreference<Preference>("prefs_ads")!!.isVisible)
            settings.click("prefs_ads")
            assertEquals(app.getString(R.string.toast_non_personalized_success), ShadowToast.getTextOfLatestToast())
            assertEquals(0, MyApp.settings.consent)
        } finally {
            // Both values are static and outlive this test, so they are restored whatever the
            // outcome.
            ConsentInformation.inEeaOrUnknown = false
            ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN)
        }
    }

    @Test
    fun libraryThingKeyIsStoredOnlyWhenTheServerTakesIt() {
        val data = File("stubs/librarything/works.properties")
        // The key the LibraryThingServer accepts is read from the same properties file it is
        // started with.
        val validKey = Properties().apply { data.reader().use { load(it) } }.getProperty("keys")
        val server = LibraryThingServer.start(data)
        // Binding to port 0 picks a free port and closing the socket releases it again, so
        // requests to that port find nothing listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        try {
            open(R.id.libraryThingKeyFragment)
            val status = activity.findViewById<TextView>(R.id.tv_working_check)
            // Clears the status first so the wait below sees only the result of this check, then
            // returns the text the screen ends with.
            fun check(key: String, url: String): String {
                MyApp.settings.libraryThingUrl = url
                status.text = ""
                activity.findViewById<EditText>(R.id.et_dev_key).setText(key)
                activity.findViewById<Button>(R.id.btn_validate).performClick()
                until("key check") { status.text.isNotEmpty() }
                return status.text.toString()
            }
            // A key the server does not accept gives one message, while a good key with no server
            // reachable gives another.
            assertEquals("Your key is not working right now", check("0000", server.url))
            assertEquals("Your developer key is not working.",
                check(validKey, "http://127.0.0.1:$closedPort/services/rest/1.1/"))
            assertEquals("", MyApp.settings.libraryThingKey)
            // Only a key the server accepts is written to the settings.
            assertTrue(check(validKey, server.url).startsWith("Your developer key is working"))
            assertEquals(validKey, MyApp.settings.libraryThingKey)

            // The screen is left while a check is on its way; its failure then finds no screen.
            val silent = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
            MyApp.settings.libraryThingUrl = "http://127.0.0.1:${silent.localPort}/"
            val crashes = mutableListOf<Throwable>()
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            // Exceptions thrown on other threads are collected here instead of ending the test
            // run; the list must stay empty.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
            try {
                activity.findViewById<Button>(R.id.btn_validate).performClick()
                // Pressing back leaves the key screen before the check returns; closing the socket
                // then makes the check fail with no screen left to update.
                activity.onBackPressedDispatcher.onBackPressed()
                ShadowLooper.idleMainLooper()
                silent.close()
                // Gives the failed request time to report back before the looper runs its posted
                // work.
                Thread.sleep(1500)
                ShadowLooper.idleMainLooper()
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(handler)
            }
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            server.stop()
        }
    }
}

/** The MediaStore of the tests: each inserted file is kept under its display name. */
class FakeMediaStore : ContentProvider() {
    /**
     * Maps each display name to its file in insertion order; inserting a name twice replaces the
     * entry and leaves the existing file as it is.
     */
    val files = LinkedHashMap<String, File>()

    override fun onCreate() = true

    /**
     * Each insert creates an empty file in the cache directory and returns the given Uri with the
     * name appended, which is what openFile later resolves.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        files[name] = File(context!!.cacheDir, name).apply { createNewFile() }
        return uri.buildUpon().appendPath(name).build()
    }

    /**
     * Finds the file by the last path segment that insert appended; an unknown name throws
     * NoSuchElementException.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    /**
     * No queries, types, deletes or updates are answered: these return null or 0.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
