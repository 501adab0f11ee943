/*
 * Reads the optional "filter" argument, and the filter is null when the key is absent.
 */
package app.navargs

import android.os.Bundle
import com.dalbera.booklibrary.filter.Filter

class FragmentBooksArgs(val filter: Filter.FilterItem?) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = FragmentBooksArgs(bundle.getSerializable("filter") as Filter.FilterItem?)
    }
}
