/*
 * Comparator whose order follows a mutable field, Name by default; setSortField changes it before
 * the next sort.
 */
package utils

import com.dalbera.booklibrary.room.GenreItem

/**
 * Orders genres by name or by book count, most first.
 */
class GenreComparator : Comparator<GenreItem> {
    enum class SortField { Name, Count }

    private var sortField = SortField.Name

    fun setSortField(field: SortField) {
        sortField = field
    }

    override fun compare(a: GenreItem, b: GenreItem): Int = when (sortField) {
        // Compares through getName, so a NULL genre compares as "" and sorts before every other
        // name.
        SortField.Name -> a.name.compareTo(b.name, ignoreCase = true)
        // The arguments are swapped to put the highest count first; equal counts give 0 and keep
        // the order the sort leaves them in.
        SortField.Count -> b.count.compareTo(a.count)
    }
}
