/*
 * Compares authors by the mode last set through setSortField, FirstName by default. The mode is
 * instance state, so set it before each sort.
 */
package app.booksearch

import com.dalbera.booklibrary.room.AuthorItem

/**
 * Orders authors by full name, by last name (the name's last word) or by book count, most first.
 */
class AuthorComparator : Comparator<AuthorItem> {
    enum class SortField { FirstName, LastName, Count }

    private var sortField = SortField.FirstName

    fun setSortField(field: SortField) {
        sortField = field
    }

    override fun compare(a: AuthorItem, b: AuthorItem): Int = when (sortField) {
        SortField.FirstName -> a.name.compareTo(b.name, ignoreCase = true)
        // A name with no space is compared whole. Equal last names fall back to the full name, so
        // "Ann Lee" comes before "Bob Lee".
        SortField.LastName -> a.name.substringAfterLast(' ').compareTo(b.name.substringAfterLast(' '), ignoreCase = true)
            .let { if (it != 0) it else a.name.compareTo(b.name, ignoreCase = true) }
        SortField.Count -> b.count.compareTo(a.count)
    }
}
