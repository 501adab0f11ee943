/*
 * Two decoders for cover images behind a content Uri. One samples large pictures down by powers of
 * two, while the other decodes at full size and rotates by the EXIF orientation. Each opens the
 * Uri twice, once per pass, and both return null for a null Uri.
 */
package util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.IOException

/**
 * Decodes a chosen or photographed cover.
 */
object ImageUtils {
    /**
     * Decodes the image at uri, halved while its shorter side stays at least 2 * size pixels.
     * Null when it cannot be decoded.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun loadScaledBitmap(context: Context, uri: Uri?, size: Int): Bitmap? {
        if (uri == null) return null
        // The first pass reads only the dimensions into bounds and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Example: shorter side 4000, size 500. 4000/2 = 2000 ≥ 1000 gives sample 2, 4000/4 = 1000
        // ≥ 1000 gives 4, and 4000/8 = 500 < 1000 stops there, so the decoded shorter side is
        // 1000.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size * 2) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // A second stream is opened because use closed the first after the bounds pass.
        return context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
    }

    /** Decodes the camera picture at uri, turned upright as its EXIF orientation says. */
    @JvmStatic
    @Throws(IOException::class)
    fun loadBitmap(context: Context, uri: Uri?): Bitmap? {
        if (uri == null) return null
        // The elvis returns null at once when the picture cannot be decoded.
        val bitmap = context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) } ?: return null
        // EXIF is read from its own stream; the !! throws NullPointerException if the resolver
        // gives no stream.
        val orientation = context.contentResolver.openInputStream(uri)!!.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        // Every other orientation value already returned the bitmap unrotated; only the three
        // rotations reach this matrix.
        val matrix = Matrix().apply { postRotate(degrees) }
        // With filter true the rotated pixels are smoothed, and the new bitmap is sized to the
        // rotated bounds, so width and height swap for 90 and 270.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
