/*
 * Shows a bottom sheet of three actions for one genre and sends the chosen action to the parent
 * fragment as a string. The genre comes from the arguments in onCreate. The binding is inflated in
 * onCreateView, and the buttons are bound in onViewCreated. The parent is kept as listener only
 * between onAttach and onDetach. Every click dismisses the sheet first and then passes the genre
 * with "Merge", "Edit" or "Delete".
 */
package app.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.GenresSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dalbera.booklibrary.room.GenreItem

class GenreOptionsSheet : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView and read only through getBinding.
     */
    private var binding: GenresSheetBinding? = null
    private var listener: GenreItemClickListener? = null
    private lateinit var genre: GenreItem

    interface GenreItemClickListener {
        fun onOptionSelected(action: String, item: GenreItem)
    }

    /**
     * checkNotNull throws IllegalStateException if no layout has been inflated.
     */
    private fun getBinding(): GenresSheetBinding = checkNotNull(binding)

    private fun bindClickListeners() {
        getBinding().lendButton.setOnClickListener { onMergeClicked(it) }
        getBinding().editButton.setOnClickListener { onEditClicked(it) }
        getBinding().deleteButton.setOnClickListener { onDeleteClicked(it) }
    }

    private fun onMergeClicked(view: View) {
        dismissAllowingStateLoss()
        // The safe call means nothing is reported once onDetach has cleared the listener.
        listener?.onOptionSelected("Merge", genre)
    }

    private fun onEditClicked(view: View) {
        dismissAllowingStateLoss()
        listener?.onOptionSelected("Edit", genre)
    }

    private fun onDeleteClicked(view: View) {
        dismissAllowingStateLoss()
        listener?.onOptionSelected("Delete", genre)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // An activity that implements the interface is not enough: only the parent fragment is
        // accepted.
        if (parentFragment !is GenreItemClickListener) {
            throw RuntimeException("$parentFragment must implement ItemClickListener")
        }
        listener = parentFragment as GenreItemClickListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing "genre" entry throw NullPointerException at the !!. A
        // value of another type throws ClassCastException.
        genre = (arguments?.getSerializable("genre") as GenreItem?)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = GenresSheetBinding.inflate(inflater, container, false)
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
         * Arguments attached here persist across recreation, which lets onCreate read the genre
         * again. The genre must be a Serializable GenreItem under "genre".
         */
        fun newInstance(bundle: Bundle): GenreOptionsSheet {
            val fragment = GenreOptionsSheet()
            fragment.arguments = bundle
            return fragment
        }
    }
}
