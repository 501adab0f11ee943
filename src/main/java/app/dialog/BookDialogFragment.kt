/*
 * Holds the book from its arguments and uses the parent fragment as listener. A button press goes
 * through select, which closes the sheet and then calls the listener once.
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.WbooksSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalbera.booklibrary.room.Book

/**
 * Bottom sheet of actions for one wishlist book. Each choice closes the sheet and reports "Edit",
 * "Received" or "Delete" with the book to the parent fragment.
 */
class BookDialogFragment : BottomSheetDialogFragment() {
    private var binding: WbooksSheetBinding? = null
    private var listener: BookDialogListener? = null
    private lateinit var book: Book

    interface BookDialogListener {
        fun onBookMenuItemSelected(item: String, book: Book)
    }

    /**
     * Dismissing with state loss allowed stops a press after the state is saved from throwing. The
     * listener is still set here, since only onDetach clears it.
     */
    private fun select(item: String) {
        dismissAllowingStateLoss()
        listener?.onBookMenuItemSelected(item, book)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Precondition: the sheet must be shown from a fragment that implements
        // BookDialogListener, otherwise this cast throws.
        listener = parentFragment as BookDialogListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must carry a Book under "book", as passed to newInstance; without one the
        // cast throws.
        book = arguments?.getSerializable("book") as Book
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = WbooksSheetBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.editButton.setOnClickListener { select("Edit") }
        binding!!.receivedButton.setOnClickListener { select("Received") }
        binding!!.deleteButton.setOnClickListener { select("Delete") }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle) = BookDialogFragment().apply { arguments = bundle }
    }
}
