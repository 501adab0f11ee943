/*
 * Builds the action back to the book list, which takes no arguments.
 */
package app.navargs

import com.dalbera.booklibrary.R

object FilterFragmentDirections {
    @JvmStatic
    fun actionFilterFragmentToBooksFragment() = NavAction(R.id.action_filterFragment_to_booksFragment)
}
