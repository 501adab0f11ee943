/*
 * Shows a bottom sheet of three actions for one book and reports the chosen action to the parent
 * fragment as a string. onCreate reads the book from the arguments, onCreateView inflates the
 * binding, and onViewCreated wires the buttons to it. The parent fragment is held as listener
 * between onAttach and onDetach. Each click closes the sheet and then passes the book to the
 * listener with "Lend", "Edit" or "Delete".
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.BooksSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalbera.booklibrary.room.Book

class BookOptionsSheet : BottomSheetDialogFragment() {

    /**
     * Null before onCreateView runs.
     */
    private var binding: BooksSheetBinding? = null
    private var listener: BookItemClickListener? = null
    private lateinit var book: Book

    interface BookItemClickListener {
        fun onOptionSelected(action: String, item: Book)
    }

    /**
     * Fails with IllegalStateException when no view has been inflated yet.
     */
    private fun getBinding(): BooksSheetBinding = checkNotNull(binding)

    private fun bindClickListeners() {
        getBinding().lendButton.setOnClickListener { onLendClicked(it) }
        getBinding().editButton.setOnClickListener { onEditClicked(it) }
        getBinding().deleteButton.setOnClickListener { onDeleteClicked(it) }
    }

    private fun onLendClicked(view: View) {
        dismissAllowingStateLoss()
        // The receiver must compare against these exact literals. A null listener after onDetach
        // skips the call.
        listener?.onOptionSelected("Lend", book)
    }

    private fun onEditClicked(view: View) {
        dismissAllowingStateLoss()
        listener?.onOptionSelected("Edit", book)
    }

    private fun onDeleteClicked(view: View) {
        dismissAllowingStateLoss()
        listener?.onOptionSelected("Delete", book)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The check uses parentFragment rather than the activity, so the sheet has to be shown by
        // a fragment that implements BookItemClickListener.
        if (parentFragment !is BookItemClickListener) {
            throw RuntimeException("$parentFragment must implement ItemClickListener")
        }
        listener = parentFragment as BookItemClickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws NullPointerException when the arguments or the "book" entry are missing, and
        // ClassCastException when the entry is not a Book.
        book = (arguments?.getSerializable("book") as Book?)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BooksSheetBinding.inflate(inflater, container, false)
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
         * The bundle is stored as the fragment arguments and survives recreation. It must hold a
         * Serializable Book under "book".
         */
        fun newInstance(bundle: Bundle): BookOptionsSheet {
            val fragment = BookOptionsSheet()
            fragment.arguments = bundle
            return fragment
        }
    }
}
