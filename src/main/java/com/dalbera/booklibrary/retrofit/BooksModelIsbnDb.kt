/*
 * Gson-mapped shapes for multi-book ISBNdb replies and price entries, kept from shrinking by
 * @Keep.
 */
package com.dalbera.booklibrary.retrofit

import androidx.annotation.Keep

@Keep
object BooksModelIsbnDb {
    @Keep
    data class Result(
        val books: List<BookModelIsbnDb.Book>?,
    )

    @Keep
    data class Price(
        val price: String?,
        val link: String?,
    )
}
