/*
 * Collects small helpers for the screens (theme, keyboard, ISBN checks, grid width, unit
 * conversion) plus the cover-picture flow. The picture flow spans several calls. openCamera or
 * openGallery either starts the camera or picker, or asks for permissions under code 0 or 10.
 * After the grant, the screen calls the matching on...PermissionsGranted, and the camera's file is
 * found again through imageUri. canMakeRequest also changes state: it spends one of the day's
 * lookups in the settings.
 */
package app.booksearch

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.dalbera.booklibrary.MyApp
import com.dalbera.booklibrary.R
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File

/**
 * Small helpers shared by the screens.
 */
object ActivityHelper {
    /**
     * Width in dp given to each grid column; see getColumnCount.
     */
    private const val COLUMN_WIDTH_DP = 170

    /**
     * The darker theme while darker mode is on and the system is dark, as MainActivity does.
     */
    @JvmStatic
    fun applyTheme(activity: Activity) {
        val settings = MyApp.requireSettings()
        // Takes effect only for views inflated afterwards, so it belongs before setContentView.
        activity.setTheme(if (settings.isDarkerMode && settings.isSystemInDarkMode(activity)) R.style.AppThemeDarkerMode else R.style.AppTheme)
    }

    /**
     * A description as plain text for editing: one with HTML tags (as some book services send) is
     * turned into its text, any other is kept as it is.
     */
    @JvmStatic
    fun formatDescription(description: String): String =
        if (Regex("<[a-zA-Z/][^>]*>").containsMatchIn(description)) {
            // Reached only when a tag matched: "<p>Hi</p>" becomes "Hi", while "5 < 6" never gets
            // here, because a tag needs a letter or slash right after '<'.
            HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
        } else description

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // Falls back to the window's decor view when nothing has focus, so there is still a window
        // token to pass.
        val view = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * ISBN-13: the digits weighted 1, 3, 1, 3, ... add up to a multiple of 10.
     */
    @JvmStatic
    fun isValidIsbn13(isbn: String): Boolean {
        if (isbn.length != 13 || !isbn.all { it.isDigit() }) return false
        // Example: 9780306406157 gives 9+21+8+0+3+0+6+12+0+18+1+15+7 = 100, a multiple of 10, so
        // it is valid. Hyphens or spaces fail the digit check above.
        return isbn.mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 1 else 3 }.sum() % 10 == 0
    }

    /**
     * ISBN-10: the digits weighted 10 down to 1 add up to a multiple of 11; the last may be X (10).
     */
    @JvmStatic
    fun isValidIsbn10(isbn: String): Boolean {
        if (isbn.length != 10 || !isbn.take(9).all { it.isDigit() }) return false
        val last = isbn[9].uppercaseChar()
        if (!last.isDigit() && last != 'X') return false
        // Example: the first nine digits of 0306406152 give 0+27+0+42+24+0+24+3+10 = 130, and
        // adding the last digit 2 makes 132 = 12 × 11, so it is valid. An X anywhere but last
        // fails the check on the first nine.
        val sum = isbn.take(9).mapIndexed { i, c -> (c - '0') * (10 - i) }.sum() + if (last == 'X') 10 else last - '0'
        return sum % 11 == 0
    }

    /**
     * The daily lookup limit: true, and one request fewer left, while any are left today.
     */
    @JvmStatic
    fun canMakeRequest(analytics: FirebaseAnalytics?): Boolean {
        val settings = MyApp.requireSettings()
        if (settings.requestsLeftToday <= 0) return false
        // Decrements before returning true, so a call counts as a spent request even if the lookup
        // then fails; at 0 or below nothing changes.
        settings.requestsLeftToday = settings.requestsLeftToday - 1
        return true
    }

    @JvmStatic
    fun isBelowDailyLimit(analytics: FirebaseAnalytics?): Boolean = canMakeRequest(analytics)

    @JvmStatic
    fun canRequest(analytics: FirebaseAnalytics?): Boolean = canMakeRequest(analytics)

    /**
     * Grid columns for the screen's current width, at least two.
     */
    @JvmStatic
    fun getColumnCount(context: Context): Int {
        val metrics = context.resources.displayMetrics
        // Example: 1080 px at density 2.75 is about 392 dp, and 392 / 170 truncates to 2; a 1600
        // px wide screen at density 1 gives 9.
        return maxOf(2, (metrics.widthPixels / metrics.density / COLUMN_WIDTH_DP).toInt())
    }

    // --- Cover pictures (adding and editing screens) ---

    /** The camera's temp file of the last requestCamera, in filesDir behind the FileProvider. */
    @JvmStatic
    var imageUri: Uri? = null

    private fun allGranted(fragment: Fragment, permissions: Array<String>) =
        permissions.all { ContextCompat.checkSelfPermission(fragment.requireContext(), it) == PackageManager.PERMISSION_GRANTED }

    /** Takes a cover photo if camera and storage may be used, else asks for them (request 0). */
    @JvmStatic
    fun openCamera(fragment: Fragment) {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (allGranted(fragment, permissions)) {
            requestCamera(fragment)
        } else {
            // The answer arrives in the fragment's onRequestPermissionsResult under code 0;
            // starting the camera after that is left to onCameraPermissionsGranted.
            fragment.requestPermissions(permissions, 0)
        }
    }

    @JvmStatic
    fun takePhoto(fragment: Fragment) = openCamera(fragment)

    /** Picks a cover from the gallery if storage may be used, else asks for it (request 10). */
    @JvmStatic
    fun openGallery(fragment: Fragment) {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (allGranted(fragment, permissions)) {
            requestStorage(fragment)
        } else {
            fragment.requestPermissions(permissions, 10)
        }
    }

    @JvmStatic
    fun pickImage(fragment: Fragment) = openGallery(fragment)

    /** Starts the camera (request 1337), writing to a new temp file whose Uri is kept in imageUri. */
    @JvmStatic
    fun requestCamera(fragment: Fragment) {
        val context = fragment.requireContext()
        // The millisecond timestamp gives each capture its own file name.
        val file = File(context.filesDir, "cover_${System.currentTimeMillis()}.jpg")
        // The authority must match the FileProvider declared for the app, and filesDir must be
        // among its paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        // Stored before launch so the result handler can find the file; a second call before the
        // result arrives replaces it.
        imageUri = uri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        fragment.startActivityForResult(intent, 1337)
    }

    @JvmStatic
    fun onCameraPermissionsGranted(fragment: Fragment) = requestCamera(fragment)

    /** Opens the image picker (request 9). */
    @JvmStatic
    fun requestStorage(fragment: Fragment) {
        fragment.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), 9)
    }

    @JvmStatic
    fun onStoragePermissionsGranted(fragment: Fragment) = requestStorage(fragment)

    @JvmStatic
    fun openSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }

    @JvmStatic
    fun openAppSettings(activity: Activity) = openSettings(activity)

    /** Only checks; the screens ask for what they need when a picture is wanted. */
    @JvmStatic
    fun checkPermissions(activity: Activity): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** True when the throwable or one of its causes is of the given class. */
    @JvmStatic
    fun isCausedBy(throwable: Throwable, type: Class<out Throwable>): Boolean {
        var cause: Throwable? = throwable
        while (cause != null) {
            if (type.isInstance(cause)) return true
            // Stops when a throwable names itself as its cause, which would otherwise loop
            // forever.
            cause = if (cause.cause === cause) null else cause.cause
        }
        return false
    }
    /**
     * Truncates: 10 dp at density 2.75 is 27.5, which gives 27.
     */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).toInt()
}
