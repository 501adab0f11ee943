/*
 * Carries the web search screen's two arguments; fromBundle rebuilds them and toBundle writes the
 * same two keys back.
 */
package navargs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dalbera.booklibrary.filter.Filter;

/** Arguments of newBookWebFragment: the origin under "lastFragment" and the filter under "filter". */
public final class FragmentNewBookWebArgs {
    private final String lastFragment;
    private final Filter.FilterItem filterItem;

    private FragmentNewBookWebArgs(String lastFragment, Filter.FilterItem filterItem) {
        this.lastFragment = lastFragment;
        this.filterItem = filterItem;
    }

    @NonNull
    public static FragmentNewBookWebArgs fromBundle(@NonNull Bundle bundle) {
        // The class loader is set so getSerializable can find FilterItem after the bundle crossed
        // a parcel.
        bundle.setClassLoader(FragmentNewBookWebArgs.class.getClassLoader());
        // getString with a default gives "" when the key is missing or holds null, which keeps
        // getLastFragment non-null.
        return new FragmentNewBookWebArgs(bundle.getString("lastFragment", ""),
                (Filter.FilterItem) bundle.getSerializable("filter"));
    }

    @NonNull
    public String getLastFragment() {
        return lastFragment;
    }

    @Nullable
    public Filter.FilterItem getFilterItem() {
        return filterItem;
    }

    @NonNull
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("lastFragment", lastFragment);
        // filterItem may be null; putSerializable stores the null, and fromBundle reads it back as
        // null.
        bundle.putSerializable("filter", filterItem);
        return bundle;
    }
}
