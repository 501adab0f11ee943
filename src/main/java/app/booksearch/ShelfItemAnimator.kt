package app.booksearch

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * The item animator of the card grids.
 */
class ShelfItemAnimator : DefaultItemAnimator()
