/*
 * Sort choices stored as integer codes; fromCode throws on unknown codes.
 */
package com.dalbera.booklibrary.filter

enum class SortOrder(val code: Int) {
    DATE_CREATED(0),
    TITLE(1),
    AUTHOR(2);
    companion object {
        fun fromCode(code: Int) = values().first { it.code == code }
    }
}
