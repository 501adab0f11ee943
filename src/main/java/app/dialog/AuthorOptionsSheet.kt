/*
 * Shows a bottom sheet of three actions for one author and reports the chosen action to the parent
 * fragment as a string. The author is read from the arguments in onCreate, and the buttons are
 * wired in onViewCreated, after onCreateView has inflated the binding. The parent is held as
 * listener from onAttach to onDetach. Each click dismisses the sheet and then hands the author to
 * the listener with "Merge", "Edit" or "Delete".
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.AuthorsSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalbera.booklibrary.room.AuthorItem

class AuthorOptionsSheet : BottomSheetDialogFragment() {

    /**
     * Stays null until onCreateView inflates the layout.
     */
    private var binding: AuthorsSheetBinding? = null
    private var listener: AuthorItemClickListener? = null
    private lateinit var author: AuthorItem

    interface AuthorItemClickListener {
        fun onOptionSelected(action: String, item: AuthorItem)
    }

    /**
     * Throws IllegalStateException if it is called before onCreateView has set the binding.
     */
    private fun getBinding(): AuthorsSheetBinding = checkNotNull(binding)

    private fun bindClickListeners() {
        getBinding().lendButton.setOnClickListener { onMergeClicked(it) }
        getBinding().editButton.setOnClickListener { onEditClicked(it) }
        getBinding().deleteButton.setOnClickListener { onDeleteClicked(it) }
    }

    private fun onMergeClicked(view: View) {
        dismissAllowingStateLoss()
        // After onDetach the listener is null, so a late click only dismisses the sheet.
        listener?.onOptionSelected("Merge", author)
    }

    private fun onEditClicked(view: View) {
        dismissAllowingStateLoss()
        listener?.onOptionSelected("Edit", author)
    }

    private fun onDeleteClicked(view: View) {
        dismissAllowingStateLoss()
        listener?.onOptionSelected("Delete", author)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the parent fragment is checked, so the sheet must be shown from a fragment that
        // implements the interface, or attaching throws.
        if (parentFragment !is AuthorItemClickListener) {
            throw RuntimeException("$parentFragment must implement ItemClickListener")
        }
        listener = parentFragment as AuthorItemClickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Absent arguments or a missing "author" entry fail the !! with NullPointerException, and
        // an entry of another type throws ClassCastException.
        author = (arguments?.getSerializable("author") as AuthorItem?)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = AuthorsSheetBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindClickListeners()
    }

    companion object Factory {
        /**
         * Arguments are set before the fragment is attached and are kept when it is recreated, so
         * onCreate can always read the author from them.
         */
        fun newInstance(bundle: Bundle): AuthorOptionsSheet {
            val fragment = AuthorOptionsSheet()
            fragment.arguments = bundle
            return fragment
        }
    }
}
