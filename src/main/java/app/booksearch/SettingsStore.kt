/*
 * Keeps the app's settings in two private SharedPreferences files, one for general options and one
 * only for the first-launch flag. Each property reads its key with a fallback default and writes
 * it back through apply(). Int filter sets are stored as string sets and converted on every read
 * and write, so callers get a fresh set each time. isSystemInDarkMode is the one member that reads
 * the device configuration instead of preferences.
 */
package app.booksearch

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.content.res.Configuration

class SettingsStore(private val context: Context) {
    companion object {

    }

    /**
     * Public, so other code can read or write keys in this file directly; every property below
     * except isFirstTimeLaunch uses it.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("PREFS", MODE_PRIVATE)
    /**
     * A separate file holding only the first-launch flag, so clearing "PREFS" leaves that flag as
     * it was.
     */
    private val welcomePrefs = context.getSharedPreferences("intro_slider-welcome", MODE_PRIVATE)

    /**
     * Empty string when no key has been saved; the !! never fires because the default is non-null.
     */
    var libraryThingKey: String
        get() = prefs.getString("LibraryThingKey", "")!!
        set(value) {
            // apply() updates the in-memory value at once and writes to disk asynchronously, so an
            // immediate get returns the new value.
            prefs.edit().putString("LibraryThingKey", value).apply()
        }

    /** Base URL of the LibraryThing web services that check the key (ends in "/"). */
    var libraryThingUrl: String
        get() = prefs.getString("libraryThingUrl", "https://www.librarything.com/services/rest/1.1/")!!
        set(value) = prefs.edit().putString("libraryThingUrl", value).apply()

    /** Root URL of the Google Drive service that keeps the backups (ends in "/"). */
    var driveRootUrl: String
        get() = prefs.getString("driveRootUrl", "https://www.googleapis.com/")!!
        set(value) = prefs.edit().putString("driveRootUrl", value).apply()

    /**
     * Reads 0 until something has been stored.
     */
    var nightMode: Int
        get() = prefs.getInt("NIGHT_MODE", 0)
        set(value) {
            prefs.edit().putInt("NIGHT_MODE", value).apply()
        }

    var isPremium: Boolean
        get() = prefs.getBoolean("premium", false)
        set(value) {
            prefs.edit().putBoolean("premium", value).apply()
        }

    /**
     * Reads 200 when never stored; this property only keeps the count and never resets or lowers
     * it itself.
     */
    var requestsLeftToday: Int
        get() = prefs.getInt("requestsLeftToday", 200)
        set(value) {
            prefs.edit().putInt("requestsLeftToday", value).apply()
        }

    var lastDate: String
        get() = prefs.getString("lastDate", "")!!
        set(value) {
            prefs.edit().putString("lastDate", value).apply()
        }

    /**
     * Reads 1 until a value has been stored.
     */
    var consent: Int
        get() = prefs.getInt("consent", 1)
        set(value) {
            prefs.edit().putInt("consent", value).apply()
        }

    /** Base URLs of the book lookup services (each ends in "/"); a test or the start command points them elsewhere. */
    var googleBooksUrl: String
        get() = prefs.getString("googleBooksUrl", "https://www.googleapis.com/books/v1/")!!
        set(value) = prefs.edit().putString("googleBooksUrl", value).apply()

    var isbnDbUrl: String
        get() = prefs.getString("isbnDbUrl", "https://api2.isbndb.com/")!!
        set(value) = prefs.edit().putString("isbnDbUrl", value).apply()

    var openLibraryUrl: String
        get() = prefs.getString("openLibraryUrl", "https://openlibrary.org/api/")!!
        set(value) = prefs.edit().putString("openLibraryUrl", value).apply()
    /**
     * host:port of the lend reminder server, which "Returned" tells about the book.
     */
    var reminderServer: String
        get() = prefs.getString("reminderServer", "203.0.113.10:12345")!!
        set(value) {
            prefs.edit().putString("reminderServer", value).apply()
        }

    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK so only the night bits are compared, and other flags
     * set alongside night-yes still give true. It uses the passed context, not the one held by the
     * store.
     */
    fun isSystemInDarkMode(context: Context): Boolean {
        return context.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    var isDarkerMode: Boolean
        get() = prefs.getBoolean("DARKER_MODE", false)
        set(value) {
            prefs.edit().putBoolean("DARKER_MODE", value).apply()
        }

    /**
     * True until something writes false, so the first launch is detected only once per install or
     * data clear.
     */
    var isFirstTimeLaunch: Boolean
        get() = welcomePrefs.getBoolean("IsFirstTimeLaunch", true)
        set(value) {
            welcomePrefs.edit().putBoolean("IsFirstTimeLaunch", value).apply()
        }

    var filterLendState: MutableSet<Int>
        get() {
            val stringSet = prefs.getStringSet("filterLendState", HashSet<String>())!!
            // Each Int is kept as its decimal string, e.g. {1, 3} is saved as {"1", "3"}; toInt
            // throws NumberFormatException on a non-numeric entry. Changing the returned set does
            // not persist it unless it is assigned back.
            return stringSet.map { it.toInt() }.toMutableSet()
        }
        set(value) {
            prefs.edit().putStringSet("filterLendState", value.map { it.toString() }.toMutableSet()).apply()
        }

    var filterRating: MutableSet<Int>
        get() {
            val stringSet = prefs.getStringSet("filterRating", HashSet<String>())!!
            return stringSet.map { it.toInt() }.toMutableSet()
        }
        set(value) {
            prefs.edit().putStringSet("filterRating", value.map { it.toString() }.toMutableSet()).apply()
        }

    var filterReadState: MutableSet<Int>
        get() {
            val stringSet = prefs.getStringSet("filterReadState", HashSet<String>())!!
            return stringSet.map { it.toInt() }.toMutableSet()
        }
        set(value) {
            prefs.edit().putStringSet("filterReadState", value.map { it.toString() }.toMutableSet()).apply()
        }

    var filteredShelves: MutableSet<Int>
        get() {
            // Stored under the key "fliterShelves"; changing that spelling would lose saved
            // selections.
            val stringSet = prefs.getStringSet("fliterShelves", HashSet<String>())!!
            return stringSet.mapTo(HashSet(stringSet.size)) { it.toInt() }
        }
        set(value) {
            // Presizes the HashSet to the input size, using the same Int-to-string conversion as
            // the other filter sets.
            prefs.edit().putStringSet("fliterShelves", value.mapTo(HashSet(value.size)) { it.toString() }).apply()
        }

    var filteredLanguages: MutableSet<String>
        get() {
            // Language strings are stored as they are, with no conversion.
            return prefs.getStringSet("filteredLanguages", HashSet<String>())!!
        }
        set(value) {
            prefs.edit().putStringSet("filteredLanguages", value).apply()
        }

    var filteredGenres: MutableSet<String>
        get() {
            return prefs.getStringSet("filteredGenres", HashSet<String>())!!
        }
        set(value) {
            prefs.edit().putStringSet("filteredGenres", value).apply()
        }

    /**
     * Each sort-by key reads 0 until it is first stored.
     */
    var filterSortBy: Int
        get() = prefs.getInt("filterSortBy", 0)
        set(value) {
            prefs.edit().putInt("filterSortBy", value).apply()
        }

    var filterWBooksSortBy: Int
        get() = prefs.getInt("filterWBooksSortBy", 0)
        set(value) {
            prefs.edit().putInt("filterWBooksSortBy", value).apply()
        }

    var filterAuthorSortBy: Int
        get() = prefs.getInt("filterAuthorSortBy", 0)
        set(value) {
            prefs.edit().putInt("filterAuthorSortBy", value).apply()
        }

    var filterBooksBySortBy: Int
        get() = prefs.getInt("filterBooksBySortBy", 0)
        set(value) {
            prefs.edit().putInt("filterBooksBySortBy", value).apply()
        }

    var filterGenresSortBy: Int
        get() = prefs.getInt("filterGenresSortBy", 0)
        set(value) {
            prefs.edit().putInt("filterGenresSortBy", value).apply()
        }
}
