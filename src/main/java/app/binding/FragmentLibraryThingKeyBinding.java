/*
 * Binds R.layout.fragment_library_thing_key. inflate loads that layout and passes its root, which
 * must be a LinearLayout, to bind. bind looks up twelve views in a fixed order and throws with the
 * resource name of the first one missing. When all are found, it passes them to the private
 * constructor, which keeps three buttons, the EditText, the ProgressBar and tvWorkingCheck as
 * public fields. Nothing here reads or changes the views' contents.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalbera.booklibrary.R;

import util.ViewBindingHelper;

public final class FragmentLibraryThingKeyBinding {
    private final LinearLayout rootView;

    public final Button btnRegister;

    public final Button btnRequestKey;

    public final Button btnValidate;

    /**
     * The only input view exposed; this class reads nothing from it.
     */
    public final EditText etDevKey;

    /**
     * pbValidate and tvWorkingCheck are handed over as found, with whatever visibility and text
     * the layout gives them.
     */
    public final ProgressBar pbValidate;

    public final TextView tvWorkingCheck;

    /**
     * Takes all twelve found views but stores only six plus the root. The six numbered text views
     * must exist yet are not kept. Arguments must arrive in this order, since several share a type
     * and a swap would compile.
     */
    private FragmentLibraryThingKeyBinding(LinearLayout rootView, Button btnRegister,
            Button btnRequestKey, Button btnValidate, EditText etDevKey, ProgressBar pbValidate,
            TextView textView14, TextView textView16, TextView textView19, TextView textView23,
            TextView textView25, TextView textView26, TextView tvWorkingCheck) {
        this.rootView = rootView;
        this.btnRegister = btnRegister;
        this.btnRequestKey = btnRequestKey;
        this.btnValidate = btnValidate;
        this.etDevKey = etDevKey;
        this.pbValidate = pbValidate;
        this.tvWorkingCheck = tvWorkingCheck;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentLibraryThingKeyBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent only supplies layout parameters; addView below attaches the root and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.fragment_library_thing_key, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so a missing view throws with the root already attached.
        return bind(root);
    }

    public static FragmentLibraryThingKeyBinding bind(View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // A successful pass returns from inside the block; only a break reaches the code after it,
        // with id naming the failed lookup.
        missingId: {
            id = R.id.btn_register;
            Button btnRegister = ViewBindingHelper.findChildViewById(rootView, id);
            if (btnRegister == null) {
                break missingId;
            }

            id = R.id.btn_request_key;
            Button btnRequestKey = ViewBindingHelper.findChildViewById(rootView, id);
            if (btnRequestKey == null) {
                break missingId;
            }

            id = R.id.btn_validate;
            Button btnValidate = ViewBindingHelper.findChildViewById(rootView, id);
            if (btnValidate == null) {
                break missingId;
            }

            id = R.id.et_dev_key;
            EditText etDevKey = ViewBindingHelper.findChildViewById(rootView, id);
            if (etDevKey == null) {
                break missingId;
            }

            id = R.id.pb_validate;
            ProgressBar pbValidate = ViewBindingHelper.findChildViewById(rootView, id);
            if (pbValidate == null) {
                break missingId;
            }

            // The numbered text views are required even though no field keeps them: deleting one
            // from the layout makes bind throw with its name.
            id = R.id.textView14;
            TextView textView14 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView14 == null) {
                break missingId;
            }

            id = R.id.textView16;
            TextView textView16 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView16 == null) {
                break missingId;
            }

            id = R.id.textView19;
            TextView textView19 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView19 == null) {
                break missingId;
            }

            id = R.id.textView23;
            TextView textView23 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView23 == null) {
                break missingId;
            }

            id = R.id.textView25;
            TextView textView25 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView25 == null) {
                break missingId;
            }

            id = R.id.textView26;
            TextView textView26 = ViewBindingHelper.findChildViewById(rootView, id);
            if (textView26 == null) {
                break missingId;
            }

            id = R.id.tv_working_check;
            TextView tvWorkingCheck = ViewBindingHelper.findChildViewById(rootView, id);
            if (tvWorkingCheck == null) {
                break missingId;
            }

            // The root is cast to LinearLayout only after every lookup has succeeded; a root of
            // another type throws ClassCastException here.
            return new FragmentLibraryThingKeyBinding((LinearLayout) rootView, btnRegister,
                    btnRequestKey, btnValidate, etDevKey, pbValidate, textView14, textView16,
                    textView19, textView23, textView25, textView26, tvWorkingCheck);
        }
        // getResourceName gives the <package>:id/<name> form of the failed id and throws
        // Resources.NotFoundException for an unknown one.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
