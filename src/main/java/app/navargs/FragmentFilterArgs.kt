/*
 * Reads the required "filter" argument, and a bundle without it makes the non-null cast throw.
 */
package app.navargs

import android.os.Bundle
import com.dalbera.booklibrary.filter.Filter

class FragmentFilterArgs(val filter: Filter.FilterItem) {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = FragmentFilterArgs(bundle.getSerializable("filter") as Filter.FilterItem)
    }
}
