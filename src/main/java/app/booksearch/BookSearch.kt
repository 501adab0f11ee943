/*
 * Maps one answer from each lookup service onto a new Book. Each mapper sets source first, then
 * fills only what the answer holds; the rest gets an empty string or -1 pages. The year helper
 * reduces the services' different date formats to a year.
 */
package app.booksearch

import com.dalbera.booklibrary.retrofit.BookModelGoogleBook
import com.dalbera.booklibrary.retrofit.BookModelIsbnDb
import com.dalbera.booklibrary.retrofit.BookModelOpenLibrary
import com.dalbera.booklibrary.room.Book

/**
 * Turns the models of the lookup services into Books. Gson may leave fields null that Kotlin
 * declares non-null, so every field is read as nullable.
 */
object BookSearch {
    /**
     * Takes the first run of four digits, so "2003-05-01" and "May 2003" both give "2003". A date
     * without four digits is kept whole, and null gives an empty string.
     */
    private fun year(date: String?): String =
        if (date == null) "" else Regex("\\d{4}").find(date)?.value ?: date

    @JvmStatic
    fun fromGoogleBook(item: BookModelGoogleBook.Item): Book {
        val book = Book()
        book.source = "Google Books"
        // An item without book data returns a Book with only its source set.
        val info: BookModelGoogleBook.Book = item.book ?: return book
        val title: String? = info.title
        // Title and subtitle are joined with ": ", so "Dune" and "Book One" give "Dune: Book One".
        // A missing part is dropped, and if both are missing the title is empty.
        book.title = listOfNotNull(title, info.subtitle).joinToString(": ")
        info.authors?.forEach { book.addAuthor(it) }
        book.image = info.imageLinks?.thumbnail ?: ""
        book.publishedYear = year(info.datePublished)
        book.pageCount = info.pageCount ?: -1
        book.description = info.description ?: ""
        book.language = info.language ?: ""
        val ids = info.industryIdentifiers ?: emptyList()
        // Prefers the ISBN_13 identifier, otherwise whichever comes first.
        book.isbn = (ids.firstOrNull { it.type == "ISBN_13" } ?: ids.firstOrNull())?.identifier ?: ""
        book.genre = info.categories?.firstOrNull() ?: ""
        val price: BookModelGoogleBook.Price? = item.saleInfo?.listPrice
        // An amount of 9.99 with currency "EUR" gives "9.99 EUR", and without a currency the trim
        // leaves "9.99". With no amount the price stays as Book sets it.
        if (price?.amount != null) book.price = "${price.amount} ${price.currency ?: ""}".trim()
        return book
    }

    @JvmStatic
    fun fromIsbnDb(result: BookModelIsbnDb.Book): Book {
        val book = Book()
        book.source = "ISBNdb"
        val title: String? = result.title
        book.title = title ?: result.titleLong ?: ""
        result.authors?.forEach { book.addAuthor(it) }
        book.image = result.image ?: ""
        book.publishedYear = year(result.datePublished ?: result.datePublishedAlt)
        book.pageCount = result.pageCount ?: -1
        book.isbn = result.isbn13 ?: result.isbn ?: ""
        book.description = result.description ?: result.descriptionAlt ?: result.descriptionAlt2 ?: ""
        book.language = result.language ?: ""
        result.prices?.firstOrNull()?.let {
            book.price = it.price ?: ""
            book.productLink = it.link ?: ""
        }
        book.genre = result.subjects?.firstOrNull() ?: ""
        return book
    }

    @JvmStatic
    fun fromOpenLibrary(item: BookModelOpenLibrary.Item): Book {
        val book = Book()
        book.source = "Open Library"
        val details: BookModelOpenLibrary.Book = item.book ?: return book
        val title: String? = details.title
        book.title = title ?: ""
        // Authors without a name are skipped.
        details.authors?.forEach { author -> (author.name as String?)?.let { book.addAuthor(it) } }
        book.image = item.imageLink ?: ""
        book.publishedYear = year(details.datePublished)
        book.pageCount = details.pageCount ?: -1
        book.description = details.description ?: ""
        // Language keys look like "/languages/eng".
        book.language = details.languages?.firstOrNull()?.key?.substringAfterLast('/') ?: ""
        // The first of these lists that is present is used even when it is empty, and then the
        // genre is empty.
        book.genre = (details.genres ?: details.categories ?: details.subjects)?.firstOrNull() ?: ""
        book.isbn = details.isbn13?.firstOrNull() ?: details.isbn10?.firstOrNull() ?: ""
        return book
    }
}
