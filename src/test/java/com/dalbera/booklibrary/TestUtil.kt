/*
 * Shared Robolectric helpers for the app's tests. They run database work on a worker thread and
 * pump the main looper while waiting for LiveData or a condition. They also start MainActivity
 * through controllers kept in a list, save books through the DAO, route the lookup services to the
 * local book API server, and clear process-wide singletons. resetDatabase() belongs after every
 * test, so the next one starts with no live activities and a new database and view model factory.
 */
package com.dalbera.booklibrary

import androidx.lifecycle.LiveData
import com.dalbera.booklibrary.room.Book
import com.dalbera.booklibrary.room.BookDatabase
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs the block off the main thread, as Room wants, and returns its result. */
fun <T> background(block: () -> T): T =
    Executors.newSingleThreadExecutor().submit(block).get(20, TimeUnit.SECONDS)

/** Observes the LiveData on the main looper until it holds a value that passes the check. */
fun <T> LiveData<T>.await(check: (T) -> Boolean = { true }): T {
    // last stays null until the first emission, so a LiveData that only ever emits null never
    // passes and the loop fails after 60 seconds.
    var last: T? = null
    val observer = androidx.lifecycle.Observer<T> { last = it }
    observeForever(observer)
    val end = System.currentTimeMillis() + 60_000
    try {
        while (last == null || !check(last!!)) {
            check(System.currentTimeMillis() < end) { "no value from LiveData: $last" }
            // Each pass runs the main looper's pending tasks so posted LiveData updates reach the
            // observer, and the sleep gives Room's own threads time to work.
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return last!!
    } finally {
        removeObserver(observer)
    }
}

/** Idles the main looper until the check passes (Room answers on its own threads). */
fun waitUntil(timeoutMillis: Long = 60_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!check()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/**
 * Keeps every controller that launch() creates, so resetDatabase() can pause, stop and destroy
 * each activity.
 */
private val started = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

/** Starts the app's main screen as Android does; resetDatabase() destroys it. */
fun launch(): MainActivity =
    org.robolectric.Robolectric.buildActivity(MainActivity::class.java).also { started.add(it) }.setup().get()

/** Starts the replacement book-API server in stubs/ and points the three lookup services at it. */
fun useBookApiServer() {
    // start() builds the server only once per process and then hands back the same base URL, so
    // every test that calls this shares one server.
    val base = bookapis.BookApiServer.start()
    MyApp.settings.googleBooksUrl = base + "google/"
    MyApp.settings.isbnDbUrl = base + "isbndb/"
    MyApp.settings.openLibraryUrl = base + "openlibrary/"
}

/** Starts the app's main screen past the first-launch welcome. */
fun startMain(): MainActivity {
    MyApp.settings.isFirstTimeLaunch = false
    return launch()
}

/** A book with its authors, saved through the DAO. */
fun saveBook(title: String, vararg authors: String, setup: Book.() -> Unit = {}): Book {
    val book = Book().apply { this.title = title; authors.forEach { addAuthor(it) }; setup() }
    background { BookDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).bookDao.saveBook(book) }
    return book
}

/**
 * BookDatabase keeps its instance for the process, and the view model factory the first
 * Application; each test gets fresh ones.
 */
fun resetDatabase() {
    // Live activities would follow later tests' night-mode changes.
    started.forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
    // AndroidViewModelFactory.getInstance caches its factory in this static field, so clearing it
    // makes the next call build one for the current test's Application.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    val field = BookDatabase::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as BookDatabase?)?.close()
    // With the field null, the next BookDatabase.getInstance call finds no cached instance instead
    // of reaching the closed one.
    field.set(null, null)
}
