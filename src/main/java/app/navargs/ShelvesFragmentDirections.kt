/*
 * Builds the actions to the book list and to book selection, neither of which takes arguments.
 */
package app.navargs

import com.dalbera.booklibrary.R

object ShelvesFragmentDirections {
    @JvmStatic
    fun actionToBooks() = NavAction(R.id.action_to_books)

    @JvmStatic
    fun actionToSelectBooks() = NavAction(R.id.action_to_selectBooks)
}
