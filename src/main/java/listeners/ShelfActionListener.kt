/*
 * onAddButtonClick takes no argument, since the add row stands for no ShelfItem.
 */
package listeners

import com.dalbera.booklibrary.room.ShelfItem

/**
 * Callbacks of the shelf list: a tap, a long press, and the trailing add row.
 */
interface ShelfActionListener {
    fun onShelfClick(shelfItem: ShelfItem)
    fun onShelfLongClick(shelfItem: ShelfItem)
    fun onAddButtonClick()
}
