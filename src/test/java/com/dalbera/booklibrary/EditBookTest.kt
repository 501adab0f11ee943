/*
 * Drives the book editor through the real UI under Robolectric and checks what the edit leaves in
 * the database. openEditor seeds the main shelf (id -1) and an Attic shelf (id 2), starts
 * MainActivity, long-presses the first card and picks Edit, asserting that navigation reached the
 * editor. editABook changes every kind of field, including read progress, a gallery cover and the
 * rating, then saves and reads the row back by its new title. The second test refuses the storage
 * permission and deletes the book from the menu.
 */
package com.dalbera.booklibrary

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.booklibrary.dao.Author
import app.booklibrary.dao.LabelItem
import com.dalbera.booklibrary.room.BookDatabase
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditBookTest {
    private val dao get() = BookDatabase.getInstance(RuntimeEnvironment.getApplication()).bookDao

    @After
    fun tearDown() = resetDatabase()

    /** Starts the app, long-presses the first card and chooses "Edit". */
    private fun openEditor(): MainActivity {
        background { dao.insertShelf(LabelItem(-1, "")); dao.insertShelf(LabelItem(2, "Attic")) }
        val activity = startMain()
        val list = activity.findViewById<RecyclerView>(R.id.rv_books)
        // The list fills in after the activity starts, so the first card may not exist yet when
        // startMain returns.
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.cl_book).performLongClick()
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_edit).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.editBookFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
        return activity
    }

    private fun TextInputLayout.clickEndIcon() =
        findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()

    @Test
    fun editABook() {
        saveBook("Other") { genre = "Fantasy" }
        // Saved after Other, so Dune is the card at position 0 that openEditor long-presses.
        saveBook("Dune", "Frank Herbert", "Brian Herbert") { genre = "SF" }
        val activity = openEditor()
        fun <T : View> view(id: Int) = activity.findViewById<T>(id)
        val authors = view<View>(R.id.llAuthors) as android.view.ViewGroup
        // The book has no shelf, so the shelf field is expected to show the main shelf's name.
        waitUntil { view<AutoCompleteTextView>(R.id.spChangeShelfAcTv).text.toString() == activity.getString(R.string.main_shelf) }
        assertEquals("Dune", view<EditText>(R.id.etTitle).text.toString())
        fun author(i: Int) = (authors.getChildAt(i) as TextInputLayout).editText!!.text.toString()
        // The two authors may come back in either order, so the test keeps whichever is first and
        // expects it to survive the edit.
        val kept = author(0)
        assertEquals(setOf("Frank Herbert", "Brian Herbert"), setOf(kept, author(1)))

        view<EditText>(R.id.etTitle).setText("Dune Messiah")
        (authors.getChildAt(1) as TextInputLayout).clickEndIcon()
        // With the click on the second author's end icon before it, this is expected to leave two
        // fields: that icon removes the second author and this one adds an empty field at index 1,
        // which then gets the new name.
        view<TextInputLayout>(R.id.etAuthor1Box).clickEndIcon()
        (authors.getChildAt(1) as TextInputLayout).editText!!.setText("Kevin Anderson")
        assertEquals(2, authors.childCount)
        val genre = view<AutoCompleteTextView>(R.id.spChangeGenreAcTv)
        genre.setText("Fan")
        // Typing Fan must narrow the suggestions to the one stored genre starting with it, Fantasy
        // from the Other book; SF does not match.
        waitUntil { genre.adapter.count == 1 && genre.adapter.getItem(0) == "Fantasy" }
        genre.setText("Fantasy")
        val shelf = view<AutoCompleteTextView>(R.id.spChangeShelfAcTv)
        // Position 1 of the shelf list is Attic, the shelf inserted with id 2, which the saved
        // book must carry.
        shelf.onItemClickListener.onItemClick(null, null, 1, 0)
        view<EditText>(R.id.etChangePageCount).setText("400")

        // Read progress: tap the page count and enter the current page.
        view<View>(R.id.view_read_state).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_num_pages).performClick()
        val pageDialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        pageDialog.findViewById<EditText>(R.id.dialog_input)!!.setText("100")
        pageDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Page 100 of 400 shows as 25 percent, and the page number itself is stored as the read
        // state.
        assertEquals("25%", view<TextView>(R.id.tv_read_percentage).text.toString())
        dialog.dismiss()

        // A cover from the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        view<View>(R.id.ivBookcover).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_from_gallery).performClick()
        // Choosing the gallery must start an ACTION_PICK activity for a result; the test answers
        // it with a 20 by 30 PNG written to the cache directory.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        val picture = File(activity.cacheDir, "cover.png")
        picture.outputStream().use { Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        // A touched rating is rounded up and stored at once.
        val rating = view<android.widget.RatingBar>(R.id.rb_rating)
        rating.rating = 3.5f
        // Calling the listener with fromUser true counts as a touch; 3.5 is expected back as 4 in
        // the saved row.
        rating.onRatingBarChangeListener.onRatingChanged(rating, 3.5f, true)
        view<View>(R.id.btn_done_editing).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.booksFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
        waitUntil { background { dao.searchBooks(null, "Dune Messiah") }.isNotEmpty() }
        val book = background { dao.searchBooks(null, "Dune Messiah") }.single()
        assertEquals(setOf(Author("Kevin Anderson"), Author(kept)), book.authors.toSet())
        assertEquals(listOf("Fantasy", 2, 4f, 400, 100), listOf(book.genre, book.shelfId, book.rating, book.pageCount, book.readState))
        // More than one byte shows the picked image was stored rather than left empty.
        assertTrue(book.galleryImage.size > 1)
    }

    @Test
    fun deleteFromTheMenuAndRefuseThePermission() {
        saveBook("Dune")
        val activity = openEditor()
        activity.findViewById<View>(R.id.ivBookcover).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_from_gallery).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Every requested permission is denied, which the app is expected to treat as never ask
        // again: a toast, then the app details settings screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(activity.getString(R.string.toast_permissions_never_ask_again_selected), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity).clickMenuItem(R.id.btn_delete_book)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.booksFragment, activity.findNavController(R.id.nav_host_container).currentDestination!!.id)
        waitUntil { background { dao.searchBooks(null, "Dune") }.isEmpty() }
    }
}
