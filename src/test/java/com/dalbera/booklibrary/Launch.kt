/*
 * Starts local servers for reminders, book lookups, Drive and LibraryThing and points the app's
 * settings at them before MainActivity is built. Screens other than the book list and welcome are
 * reached by navigating to the named destination with the first stored book, if any, as its book
 * argument. Once the screen settles, its visible texts are printed and the window is drawn to a
 * PNG.
 */
package com.dalbera.booklibrary

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.dalbera.booklibrary.room.BookDatabase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command: `mvn -q test -Dtest=Launch -Dscreen=booksFragment` starts the app through its
 * Application and MainActivity, opens the screen (a destination id of the nav graph), prints the
 * texts shown and writes target/screens/SCREEN.png. Excluded from the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class Launch {
    @Test
    fun start() {
        val screen = System.getProperty("screen") ?: "booksFragment"
        val dir = File("target/screens").apply { mkdirs() }
        val reminders = reminder.ReminderServer.start(File(dir, "reminders.txt"))
        MyApp.settings.reminderServer = reminders.address
        useBookApiServer()
        val drive = drive.DriveServer.start(File(dir, "drive"))
        MyApp.settings.driveRootUrl = drive.url
        val libraryThing = librarything.LibraryThingServer.start(File("stubs/librarything/works.properties"))
        MyApp.settings.libraryThingUrl = libraryThing.url
        // Clearing the first-launch flag is expected to skip the welcome screen, unless the
        // welcome screen is the one asked for.
        if (screen != "welcomeFragment") MyApp.settings.isFirstTimeLaunch = false

        val activity = launch()
        ShadowLooper.idleMainLooper()
        val app = RuntimeEnvironment.getApplication()
        // The screen name is looked up as an id resource in the app's package; getIdentifier gives
        // 0 for an unknown name.
        val id = app.resources.getIdentifier(screen, "id", app.packageName)
        if (screen != "booksFragment" && screen != "welcomeFragment") {
            val book = background { BookDatabase.getInstance(app).bookDao.searchBooks(null, null) }.firstOrNull()
            activity.findNavController(R.id.nav_host_container).navigate(id, book?.let { bundleOf("book" to it) })
        }
        // Twenty rounds of idling with 50 ms pauses, about a second, give background loads time to
        // reach the screen before it is captured.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }

        val root = activity.window.decorView
        texts(root).forEach { println(it) }
        // At xhdpi one dp is two pixels, so the 411dp-wide window gives an image about 822 pixels
        // wide.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(dir, "$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        reminders.stop()
        bookapis.BookApiServer.stop()
        drive.stop()
        libraryThing.stop()
    }

    /**
     * Walks the view tree depth first in child order; an invisible or gone view hides its whole
     * subtree, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
