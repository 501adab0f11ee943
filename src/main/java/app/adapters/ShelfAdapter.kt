/*
 * Lists shelves with their book counts and ends with an add-button entry that each submitList call
 * appends. getItemViewType treats the last position as that entry, so onCreateViewHolder inflates
 * the add-button layout for it and onBindViewHolder only wires its click. Shelf clicks, long
 * clicks and the add button are forwarded to the ShelfActionListener.
 */
package app.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.booklibrary.dao.LabelItem
import com.dalbera.booklibrary.R
import com.dalbera.booklibrary.room.ShelfItem
import listeners.ShelfActionListener

class ShelfAdapter(
    private val callback: ShelfActionListener,
    private var context: Context
) : ListAdapter<ShelfItem, RecyclerView.ViewHolder>(diffCallback) {
    init {
        setHasStableIds(true)
    }

    /**
     * Appends the entry to the passed list itself, so the caller must pass a non-null ArrayList.
     * The adapter keeps a copy made by toList, so later changes to the caller's list do not reach
     * it.
     */
    override fun submitList(list: List<ShelfItem>?) {
        val addButtonShelf = LabelItem("")
        addButtonShelf.id = -2   // id of the trailing add-button entry
        (list as ArrayList<ShelfItem>).add(ShelfItem(addButtonShelf, -1))
        super.submitList(list.toList())
    }

    /**
     * The stable id is shelf.id, which gives the add-button entry -2.
     */
    override fun getItemId(position: Int): Long = getItem(position).shelf.id.toLong()
    override fun getItemViewType(position: Int): Int {
        // Type 1 marks the last position as the add button, and every other position is a shelf.
        return if (position == currentList.size -1) 1 else 0
    }



    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentViewHolder = holder as ShelfViewHolder
        val item: ShelfItem = getItem(position)


        if(position == currentList.size-1) currentViewHolder.container.setOnClickListener { v -> onAddButtonClick(this, v) }
        else {
            currentViewHolder.nameView?.text = item.shelf.name
            // A count of exactly 1 takes R.string.book, and any other count, such as 0 or 3, takes
            // R.string._books.
            if (item.count == 1) currentViewHolder.countView?.text = item.count.toString() + " " + context.resources.getString(R.string.book)
            else currentViewHolder.countView?.text = item.count.toString() + " " + context.resources.getString(R.string._books)
            currentViewHolder.container.setOnClickListener { v -> onShelfClick(this, item, v) }
            currentViewHolder.container.setOnLongClickListener { v -> onShelfLongClick(this, item, v) }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = viewGroup.context
        val view: View = LayoutInflater
            .from(context)
            .inflate(
                if(viewType == 1) R.layout.list_item_shelf_add_button else R.layout.list_item_shelf,
                viewGroup,
                false)
        return ShelfViewHolder(view, viewType)
    }

    inner class ShelfViewHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view){
        /**
         * Nullable, so a layout without these ids leaves them null, and binding writes to them
         * through ?.
         */
        val nameView: TextView? = view.findViewById(R.id.tv_shelf_name)
        val countView: TextView? = view.findViewById(R.id.tv_shelf_book_count)
        val container: ViewGroup = view.findViewById(R.id.cv_shelf)
    }

    private fun onShelfClick(shelfAdapter: ShelfAdapter, shelfItem: ShelfItem, v: View?) {
        shelfAdapter.callback.onShelfClick(shelfItem)
    }
    private fun onShelfLongClick(shelfAdapter: ShelfAdapter, shelfItem: ShelfItem, v: View): Boolean {
        shelfAdapter.callback.onShelfLongClick(shelfItem)
        // Returning true consumes the long click, so the plain click listener does not also fire.
        return true
    }
    private fun onAddButtonClick(shelfAdapter: ShelfAdapter, v: View) {
        shelfAdapter.callback.onAddButtonClick()
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<ShelfItem>() {
            override fun areItemsTheSame(oldItem: ShelfItem, newItem: ShelfItem): Boolean {
                // Matched by shelf id, the same value getItemId returns, so the add entry with id
                // -2 stays the same item across submissions.
                return oldItem.shelf.id == newItem.shelf.id
            }
            override fun areContentsTheSame(oldItem: ShelfItem, newItem: ShelfItem): Boolean {
                // Only the name and count are compared, so other shelf fields can change without a
                // rebind. The add entry's name and count never change, so content changes never
                // rebind it.
                return (oldItem.shelf.name == newItem.shelf.name && oldItem.count == newItem.count)
            }
        }
    }
}
