package app.booksearch

import androidx.recyclerview.widget.DefaultItemAnimator

/**
 * The item animator of the shelf and book-selection lists: RecyclerView's default animations.
 */
class ShelfItemAnimator : DefaultItemAnimator()
