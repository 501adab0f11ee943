/*
 * Reads two optional arguments: a missing "origin" becomes an empty string and a missing "filter"
 * becomes null. toBundle writes both back, a null filter included, so fromBundle of toBundle gives
 * the same values.
 */
package args;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalbera.booklibrary.filter.Filter;

/** Arguments of newBookManuallyFragment: where it was opened from, and the filter of that list. */
public final class FragmentNewBookManuallyArgs {
    private final String origin;
    private final Filter.FilterItem filter;

    private FragmentNewBookManuallyArgs(String origin, Filter.FilterItem filter) {
        this.origin = origin;
        this.filter = filter;
    }

    @NonNull
    public static FragmentNewBookManuallyArgs fromBundle(@NonNull Bundle bundle) {
        // Sets this class's loader on the bundle so the serialized filter's class can be resolved
        // when it is read.
        bundle.setClassLoader(FragmentNewBookManuallyArgs.class.getClassLoader());
        return new FragmentNewBookManuallyArgs(bundle.getString("origin", ""),
                (Filter.FilterItem) bundle.getSerializable("filter"));
    }

    @NonNull
    public String getOrigin() {
        return origin;
    }

    @Nullable
    public Filter.FilterItem getFilter() {
        return filter;
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        bundle.putSerializable("filter", filter);
        return bundle;
    }
}
