/*
 * Wraps one BookEntity together with its Author list so that both travel as a single Serializable
 * value. Most properties read and write entity fields directly, several under different names. A
 * few derived read-only values turn raw numbers into display codes or localized text via
 * Resources. Equality and hashing cover both the entity and the author list.
 */
package com.dalbera.booklibrary.room

import android.content.res.Resources
import androidx.annotation.Keep
import com.dalbera.booklibrary.R
import app.booklibrary.dao.Author
import app.booklibrary.dao.BookEntity
import java.io.Serializable
import java.util.Objects

/**
 * Wrapper containing BookEntity AND Authors.
 */
@Keep
class Book : Serializable {
    /**
     * All stored book data except authors lives here. The property accessors below are views onto
     * it.
     */
    var entity: BookEntity
    /**
     * Order matters, because equals compares this list element by element.
     */
    var authors: MutableList<Author>

    /**
     * Forwards the flag unchanged to BookEntity and starts with an empty author list.
     */
    constructor(isForTest: Boolean) {
        entity = BookEntity(isForTest)
        authors = ArrayList<Author>()
    }

    constructor() {
        entity = BookEntity()
        authors = ArrayList<Author>()
    }

    /**
     * Wraps the raw name in an Author and appends it. Duplicates are not filtered.
     */
    fun addAuthor(author: String) {
        authors.add(Author(author))
    }

    /**
     * Two books are equal only when both are exactly Book, their authors match in the same order,
     * and their entities are equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj == null || Book::class.java != obj.javaClass) {
            return false
        }
        val book = obj as Book
        return authors == book.authors && entity == book.entity
    }

    /**
     * Same checks as equals, except that the entity comparison is delegated to
     * BookEntity.equalsIgnoreRating.
     */
    fun equalsIgnoreRating(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj == null || Book::class.java != obj.javaClass) {
            return false
        }
        val book = obj as Book
        return authors == book.authors && entity.equalsIgnoreRating(book.entity)
    }

    override fun hashCode(): Int {
        // Objects.hash(x) equals 31 + x.hashCode(), so both parts are offset before they are
        // combined. It uses the same two fields as equals.
        return Objects.hash(entity) * 31 + Objects.hash(authors)
    }

    override fun toString(): String {
        // Renders the title and the joined authors inside brackets, for example [Dune] by [A, B].
        return "[${title}] by [$authorsString]"
    }

    /**
     * Joins the string form of each author with ", ". An empty list gives "".
     */
    val authorsString: String
        get() = authors.joinToString(", ")

    /**
     * This maps to entity.borrowedDeadline. Every var here writes straight to entity, with no
     * validation.
     */
    var borrowDeadline: String
        get() = entity.borrowedDeadline
        set(value) {
            entity.borrowedDeadline = value
        }

    var borrowedFrom: String
        get() = entity.borrowedFrom
        set(value) {
            entity.borrowedFrom = value
        }

    var description: String
        get() = entity.description
        set(value) {
            entity.description = value
        }

    var emailReminderActive: Int
        get() = entity.emailReminderActive
        set(value) {
            entity.emailReminderActive = value
        }

    // Negative read states are kept; otherwise -1 unread, -2 reading, -3 read
    val generalReadState: Int
        get() = if (readState < 0) {
            // A stored negative value, for example -2, is returned as is, without comparing it to
            // pageCount.
            readState
        } else if (pageCount <= 0 || readState == 0) {
            -1
        } else {
            // readState is compared with pageCount as a page position. With pageCount 300, a
            // readState of 120 gives -2, and 300 or 350 gives -3.
            if (readState < pageCount) -2 else -3
        }

    var genre: String
        get() = entity.genre
        set(value) {
            entity.genre = value
        }

    /**
     * Read-only. The id comes from entity.bookId.
     */
    val id: Long
        get() = entity.bookId

    var image: String
        get() = entity.imageLink
        set(value) {
            entity.imageLink = value
        }

    var galleryImage: ByteArray
        get() = entity.galleryImage
        set(value) {
            entity.galleryImage = value
        }

    var isbn: String
        get() = entity.isbn
        set(value) {
            entity.isbn = value
        }

    var language: String
        get() = entity.language
        set(value) {
            entity.language = value
        }

    var lentAtTime: String
        get() = entity.lentAtTime
        set(value) {
            entity.lentAtTime = value
        }

    /**
     * This maps to entity.returnDeadline.
     */
    var lentDeadline: String
        get() = entity.returnDeadline
        set(value) {
            entity.returnDeadline = value
        }

    var lentStatus: Int
        get() = entity.lentStatus
        set(value) {
            entity.lentStatus = value
        }

    var lentToMail: String
        get() = entity.lentToMail
        set(value) {
            entity.lentToMail = value
        }

    /**
     * This maps to entity.lentTo.
     */
    var lentToName: String
        get() = entity.lentTo
        set(value) {
            entity.lentTo = value
        }

    var lentToPlace: String
        get() = entity.lentToPlace
        set(value) {
            entity.lentToPlace = value
        }

    var notes: String
        get() = entity.notes
        set(value) {
            entity.notes = value
        }

    var pageCount: Int
        get() = entity.pageCount
        set(value) {
            entity.pageCount = value
        }

    /**
     * Only -1 becomes "". Any other value, including 0, is printed as a number.
     */
    val readablePageCount: String
        get() = if (pageCount == -1) "" else pageCount.toString()

    /**
     * This maps to entity.datePublished.
     */
    var publishedYear: String
        get() = entity.datePublished
        set(value) {
            entity.datePublished = value
        }

    var price: String
        get() = entity.price
        set(value) {
            entity.price = value
        }

    var rating: Float
        get() = entity.rating
        set(value) {
            entity.rating = value
        }

    var readState: Int
        get() = entity.readState
        set(value) {
            entity.readState = value
        }

    /**
     * Maps codes -1, -2 and -3 to string resources. Any other negative readState, for example -4,
     * yields "".
     */
    fun getReadableReadState(resources: Resources): String {
        return if (generalReadState == -1) {
            resources.getString(R.string.unread)
        } else if (generalReadState == -2) {
            resources.getString(R.string.reading)
        } else if (generalReadState == -3) {
            resources.getString(R.string.read)
        } else {
            ""
        }
    }

    /**
     * A lentStatus of 0 reads as owned and 1 as lent. Any other value yields "".
     */
    fun getReadableLentState(resources: Resources): String {
        return if (lentStatus == 0) {
            resources.getString(R.string.owned)
        } else if (lentStatus == 1) {
            resources.getString(R.string.lent)
        } else {
            ""
        }
    }

    /**
     * This maps to entity.shelf.
     */
    var shelfId: Int
        get() = entity.shelf
        set(value) {
            entity.shelf = value
        }

    var source: String
        get() = entity.source
        set(value) {
            entity.source = value
        }

    var timeCreated: String
        get() = entity.timeCreated
        set(value) {
            entity.timeCreated = value
        }

    var title: String
        get() = entity.title
        set(value) {
            entity.title = value
        }

    var productLink: String
        get() = entity.productLink
        set(value) {
            entity.productLink = value
        }

    /**
     * This maps to entity.wishlistStatus. Note the lowercase l in the entity field name.
     */
    var wishListStatus: Int
        get() = entity.wishlistStatus
        set(value) {
            entity.wishlistStatus = value
        }
}
