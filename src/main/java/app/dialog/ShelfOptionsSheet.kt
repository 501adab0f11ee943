/*
 * Shows a bottom sheet of actions for one shelf and reports the chosen action to the parent
 * fragment as a string. onCreate reads the shelf from the arguments, onCreateView inflates the
 * binding, and onViewCreated sets up the buttons. The delete button may be hidden there depending
 * on the shelf. The parent is held as listener from onAttach to onDetach. Each click dismisses the
 * sheet and then sends the shelf with "Organize", "Rename" or "Delete".
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.ShelvesSheetBinding
import app.booklibrary.dao.LabelItem
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ShelfOptionsSheet : BottomSheetDialogFragment() {

    /**
     * Null until onCreateView has inflated the layout.
     */
    private var binding: ShelvesSheetBinding? = null
    private var listener: ShelfItemClickListener? = null
    /**
     * Assigned in onCreate, before bindClickListeners reads its id.
     */
    private lateinit var shelf: LabelItem

    interface ShelfItemClickListener {
        fun onOptionSelected(action: String, item: LabelItem)
    }

    /**
     * Throws IllegalStateException when called before the layout exists.
     */
    private fun getBinding(): ShelvesSheetBinding = checkNotNull(binding)

    /**
     * Needs both the shelf from onCreate and the binding from onCreateView, so it can only run
     * from onViewCreated or later.
     */
    private fun bindClickListeners() {
        // An id of -1 marks a shelf that cannot be deleted
        if (shelf.id == -1) {
            getBinding().deleteButton.visibility = View.GONE
        }
        getBinding().organizeButton.setOnClickListener { onOrganizeClicked(it) }
        getBinding().renameButton.setOnClickListener { onRenameClicked(it) }
        // The delete handler is attached even when the button is hidden. A GONE view receives no
        // taps, so a shelf with id -1 never reaches onDeleteClicked.
        getBinding().deleteButton.setOnClickListener { onDeleteClicked(it) }
    }

    private fun onOrganizeClicked(view: View) {
        dismissAllowingStateLoss()
        listener?.onOptionSelected("Organize", shelf)
    }

    private fun onRenameClicked(view: View) {
        dismissAllowingStateLoss()
        listener?.onOptionSelected("Rename", shelf)
    }

    private fun onDeleteClicked(view: View) {
        dismissAllowingStateLoss()
        // A listener cleared by onDetach turns this into a plain dismiss.
        listener?.onOptionSelected("Delete", shelf)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the parent fragment is checked, so the host fragment must implement
        // ShelfItemClickListener or attaching throws.
        if (parentFragment !is ShelfItemClickListener) {
            throw RuntimeException("$parentFragment must implement ItemClickListener")
        }
        listener = parentFragment as ShelfItemClickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "shelf" argument must be a Parcelable LabelItem; a missing entry throws
        // NullPointerException.
        shelf = arguments?.getParcelable<LabelItem>("shelf")!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ShelvesSheetBinding.inflate(inflater, container, false)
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
         * The bundle becomes the arguments, which are kept across recreation and read again in
         * onCreate.
         */
        fun newInstance(bundle: Bundle): ShelfOptionsSheet {
            val fragment = ShelfOptionsSheet()
            fragment.arguments = bundle
            return fragment
        }
    }
}
