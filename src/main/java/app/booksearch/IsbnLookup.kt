/*
 * Sends five independent requests at once and appends each outcome to the LiveData's list as it
 * arrives, so results come in any order. When otherForm gives null, the same ISBN is asked twice
 * at Google Books and Open Library.
 */
package app.booksearch

import androidx.lifecycle.MutableLiveData
import com.dalbera.booklibrary.retrofit.BookModelIsbnDb
import com.dalbera.booklibrary.retrofit.GoogleBooksApiService
import com.dalbera.booklibrary.retrofit.IsbnDbApiServiceIsbn
import com.dalbera.booklibrary.retrofit.OpenLibraryApiService
import com.dalbera.booklibrary.room.Book
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * Looks an ISBN up at Google Books, ISBNdb and Open Library. Google Books and Open Library are
 * also asked for the ISBN's other form (ISBN-10 or ISBN-13), so each lookup adds five
 * SearchResults to the list, one per answer, on the main thread.
 */
object IsbnLookup {
    /**
     * Equals the number of requests built in search, and each request adds exactly one
     * SearchResult, error or not. So SOURCES new entries mean the lookup has fully answered.
     */
    const val SOURCES = 5

    @JvmStatic
    fun search(isbn: String, wishlist: Boolean, results: MutableLiveData<ArrayList<SearchResult>>) {
        val other = otherForm(isbn) ?: isbn
        val google = GoogleBooksApiService.create()
        val openLibrary = OpenLibraryApiService.create()
        val requests = listOf(
            google.searchBook("isbn:$isbn").map { r -> r.items?.firstOrNull()?.let { BookSearch.fromGoogleBook(it) } ?: NONE },
            google.searchBook("isbn:$other").map { r -> r.items?.firstOrNull()?.let { BookSearch.fromGoogleBook(it) } ?: NONE },
            IsbnDbApiServiceIsbn.create().searchBook(isbn).map { r -> (r.book as BookModelIsbnDb.Book?)?.let { BookSearch.fromIsbnDb(it) } ?: NONE },
            openLibrary.searchBook("ISBN:$isbn").map { r -> r.values.firstOrNull()?.let { BookSearch.fromOpenLibrary(it) } ?: NONE },
            openLibrary.searchBook("ISBN:$other").map { r -> r.values.firstOrNull()?.let { BookSearch.fromOpenLibrary(it) } ?: NONE }
        )
        for (request in requests) {
            request.map { book ->
                if (book === NONE) SearchResult(null)
                else SearchResult(book.apply { wishListStatus = if (wishlist) 1 else 0 })
            }
                // An HTTP error status (ISBNdb answers 404 for an unknown ISBN) means "not found";
                // only a failed connection counts as an error.
                .onErrorReturn { e -> SearchResult(null, e !is HttpException) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result ->
                    val list = results.value ?: ArrayList()
                    list.add(result)
                    results.value = list
                }
        }
    }

    /** Single cannot carry null: this stands for "no book". */
    private val NONE = Book()

    /** The ISBN-13 of an ISBN-10 and the ISBN-10 of a 978 ISBN-13; null for anything else. */
    @JvmStatic
    fun otherForm(isbn: String): String? {
        // ISBN-10 to ISBN-13 takes 978 plus the first nine characters, with digit weights 1, 3, 1,
        // 3 and so on. For example, "0306406152" sums to 93, and the check is (10 - 3) % 10 = 7,
        // giving "9780306406157". The given tenth character is never read.
        if (isbn.length == 10) {
            val core = "978" + isbn.substring(0, 9)
            if (!core.all { it.isDigit() }) return null
            val sum = core.mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 1 else 3 }.sum()
            return core + (10 - sum % 10) % 10
        }
        // ISBN-13 to ISBN-10 works only for the 978 prefix, weighting nine digits from 10 down to
        // 2. For example, "9780306406157" sums to 130, and 130 % 11 = 9. The check is (11 - 9) %
        // 11 = 2, giving "0306406152"; a check of 10 is written X.
        if (isbn.length == 13 && isbn.startsWith("978") && isbn.all { it.isDigit() }) {
            val core = isbn.substring(3, 12)
            val sum = core.mapIndexed { i, c -> (c - '0') * (10 - i) }.sum()
            val check = (11 - sum % 11) % 11
            return core + if (check == 10) "X" else check.toString()
        }
        return null
    }
}
