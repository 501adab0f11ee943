package com.dalbera.booklibrary

import androidx.lifecycle.LiveData
import com.dalbera.booklibrary.room.BookDatabase
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Runs the block off the main thread, as Room wants, and returns its result. */
fun <T> background(block: () -> T): T =
    Executors.newSingleThreadExecutor().submit(block).get(20, TimeUnit.SECONDS)

/** Observes the LiveData on the main looper until it holds a value that passes the check. */
fun <T> LiveData<T>.await(check: (T) -> Boolean = { true }): T {
    var last: T? = null
    val observer = androidx.lifecycle.Observer<T> { last = it }
    observeForever(observer)
    val end = System.currentTimeMillis() + 20_000
    try {
        while (last == null || !check(last!!)) {
            check(System.currentTimeMillis() < end) { "no value from LiveData: $last" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        return last!!
    } finally {
        removeObserver(observer)
    }
}

/** BookDatabase keeps its instance for the process; each test gets a fresh one. */
fun resetDatabase() {
    val field = BookDatabase::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as BookDatabase?)?.close()
    field.set(null, null)
}
