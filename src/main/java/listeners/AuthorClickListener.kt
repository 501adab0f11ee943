/*
 * Both callbacks receive the AuthorItem of the card that was pressed.
 */
package listeners

import com.dalbera.booklibrary.room.AuthorItem

/**
 * Callbacks of the author cards.
 */
interface AuthorClickListener {
    fun onAuthorClick(author: AuthorItem)
    fun onAuthorLongClick(author: AuthorItem)
}
