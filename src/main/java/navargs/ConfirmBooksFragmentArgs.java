/*
 * Reads and writes the single "filter" argument; fromBundle and toBundle use the same key, so a
 * FilterItem written by toBundle comes back from fromBundle.
 */
package navargs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalbera.booklibrary.filter.Filter;

/** Arguments of confirmBooksFragment: the filter of the list it was opened from ("filter"). */
public final class ConfirmBooksFragmentArgs {
    private final Filter.FilterItem filterItem;

    private ConfirmBooksFragmentArgs(Filter.FilterItem filterItem) {
        this.filterItem = filterItem;
    }

    @NonNull
    public static ConfirmBooksFragmentArgs fromBundle(@NonNull Bundle bundle) {
        // Setting the class loader lets getSerializable resolve FilterItem from a bundle that came
        // through a parcel.
        bundle.setClassLoader(ConfirmBooksFragmentArgs.class.getClassLoader());
        // A missing key gives null, hence the nullable getter; any other stored type makes this
        // cast throw ClassCastException.
        return new ConfirmBooksFragmentArgs((Filter.FilterItem) bundle.getSerializable("filter"));
    }

    @Nullable
    public Filter.FilterItem getFilterItem() {
        return filterItem;
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("filter", filterItem);
        return bundle;
    }
}
