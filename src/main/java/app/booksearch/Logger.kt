/*
 * Routes every call to Log.d, Log.i or Log.e, and the aliases differ only in name. The tag is the
 * source's simple class name. A null source, or an anonymous class whose simple name is empty,
 * gets "BookLibrary".
 */
package app.booksearch

import android.util.Log

/**
 * android.util.Log, tagged with the class of the first argument.
 */
object Logger {
    private fun tag(source: Any?) = source?.javaClass?.simpleName?.ifEmpty { null } ?: "BookLibrary"

    @JvmStatic fun log(source: Any?, message: String) { Log.d(tag(source), message) }
    @JvmStatic fun d(source: Any?, message: String) = log(source, message)
    @JvmStatic fun debug(source: Any?, message: String) = log(source, message)
    @JvmStatic fun logDebug(source: Any?, message: String) = log(source, message)
    @JvmStatic fun info(source: Any?, message: String) { Log.i(tag(source), message) }
    @JvmStatic fun error(source: Any?, message: String) { Log.e(tag(source), message) }
    @JvmStatic fun e(source: Any?, message: String) = error(source, message)
    @JvmStatic fun logError(source: Any?, message: String) = error(source, message)
}
