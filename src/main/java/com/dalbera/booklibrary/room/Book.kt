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
     * Because Book is Serializable, BookEntity and Author must be serializable too, or writing a
     * Book fails at runtime.
     */
    var entity: BookEntity
    var authors: MutableList<Author>

    /**
     * The flag is handed on to BookEntity, and authors always start empty.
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
     * Wraps the name in a new Author and appends it, even if that name is already listed.
     */
    fun addAuthor(author: String) {
        authors.add(Author(author))
    }

    /**
     * Two books are equal when the entities are equal and the authors match in the same order. The
     * class must match exactly.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj == null || Book::class.java != obj.javaClass) {
            return false
        }
        val book = obj as Book?
        return authors == book!!.authors && entity == book.entity
    }

    /**
     * Same checks as equals, but the entity comparison skips the rating.
     */
    fun equalsIgnoreRating(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj == null || Book::class.java != obj.javaClass) {
            return false
        }
        val book = obj as Book?
        return authors == book!!.authors && entity.equalsIgnoreRating(book.entity)
    }

    /**
     * This equals (31 + entity hash) * 31 + (31 + authors hash). Both parts are mutable, so the
     * hash changes if either is edited while the Book sits in a hash set.
     */
    override fun hashCode(): Int {
        return Objects.hash(entity) * 31 + Objects.hash(authors)
    }

    /**
     * Example: "[Dune] by [A, B]".
     */
    override fun toString(): String {
        return "[${getTitle()}] by [${getAuthorsString()}]"
    }

    /**
     * Uses each Author's toString, and no authors gives an empty string.
     */
    fun getAuthorsString(): String {
        return authors.joinToString(", ")
    }

    fun getBorrowDeadline(): String {
        return entity.returnDeadlineBorrow
    }

    fun getBorrowedFrom(): String {
        return entity.borrowedFrom
    }

    fun getDescription(): String {
        return entity.description
    }

    fun getEmailReminderActive(): Int {
        return entity.emailReminderActive
    }

    // Negative read states are kept; otherwise -1 unread, -2 reading, -3 read
    val generalReadState: Int
        get() = if (getReadState() < 0) {
            getReadState()
        } else if (getPageCount() <= 0 || getReadState() == 0) {
            -1
        } else {
            // Example with 300 pages: readState 120 gives -2, and 300 or more gives -3. readState
            // 0, or a page count of 0 or -1, gives -1.
            if (getReadState() < getPageCount()) -2 else -3
        }

    fun getGenre(): String {
        return entity.genre
    }

    fun getId(): Long {
        return entity.id
    }

    fun getImage(): String {
        return entity.image
    }

    fun getImage2(): ByteArray {
        return entity.image2
    }

    fun getIsbn(): String {
        return entity.isbn
    }

    fun getLanguage(): String {
        return entity.language
    }

    fun getLentAtTime(): String {
        return entity.lentAtTime
    }

    fun getLentDeadline(): String {
        return entity.returnDeadline
    }

    fun getLentStatus(): Int {
        return entity.lentStatus
    }

    fun getLentToMail(): String {
        return entity.lentToMail
    }

    fun getLentToName(): String {
        return entity.lentToName
    }

    fun getLentToPlace(): String {
        return entity.lentToPlace
    }

    fun getNotes(): String {
        return entity.notes
    }

    fun getPageCount(): Int {
        return entity.pageCount
    }

    /**
     * Only -1 maps to an empty string. 0 and other negative counts are shown as numbers.
     */
    val readablePageCount: String
        get() = if (getPageCount() == -1) "" else getPageCount().toString()

    fun getPublishedYear(): String {
        return entity.publishedDate
    }

    fun getPrice(): String {
        return entity.price
    }

    fun getRating(): Float {
        return entity.rating
    }

    fun getReadState(): Int {
        return entity.readState
    }

    /**
     * Negative read states outside -1 to -3 give an empty string.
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
     * Only status 0 and 1 have labels, and any other value gives an empty string.
     */
    fun getReadableLentState(resources: Resources): String {
        return if (getLentStatus() == 0) {
            resources.getString(R.string.owned)
        } else if (getLentStatus() == 1) {
            resources.getString(R.string.lent)
        } else {
            ""
        }
    }

    fun getShelfId(): Int {
        return entity.shelfId
    }

    fun getSource(): String {
        return entity.source
    }

    fun getTimeCreated(): String {
        return entity.timeCreated
    }

    fun getTitle(): String {
        return entity.title
    }

    fun getProductLink(): String {
        return entity.productLink
    }

    fun getWishListStatus(): Int {
        return entity.wishListStatus
    }

    fun setBorrowDeadline(returnDeadlineBorrow: String) {
        entity.returnDeadlineBorrow = returnDeadlineBorrow
    }

    fun setBorrowedFrom(borrowedFrom: String) {
        entity.borrowedFrom = borrowedFrom
    }

    fun setDescription(description: String) {
        entity.description = description
    }

    fun setEmailReminderActive(emailReminderActive: Int) {
        entity.emailReminderActive = emailReminderActive
    }

    fun setGenre(genre: String) {
        entity.genre = genre
    }

    fun setImage(image: String) {
        entity.image = image
    }

    fun setImage2(image2: ByteArray) {
        entity.image2 = image2
    }

    fun setIsbn(isbn: String) {
        entity.isbn = isbn
    }

    fun setLanguage(language: String) {
        entity.language = language
    }

    fun setLentAtTime(lentAtTime: String) {
        entity.lentAtTime = lentAtTime
    }

    fun setLentDeadline(returnDeadline: String) {
        entity.returnDeadline = returnDeadline
    }

    fun setLentStatus(lentStatus: Int) {
        entity.lentStatus = lentStatus
    }

    fun setLentToMail(lentToMail: String) {
        entity.lentToMail = lentToMail
    }

    fun setLentToName(lentToName: String) {
        entity.lentToName = lentToName
    }

    fun setLentToPlace(lentToPlace: String) {
        entity.lentToPlace = lentToPlace
    }

    fun setNotes(notes: String) {
        entity.notes = notes
    }

    fun setPageCount(pageCount: Int) {
        entity.pageCount = pageCount
    }

    fun setPublishedYear(publishedDate: String) {
        entity.publishedDate = publishedDate
    }

    fun setPrice(price: String) {
        entity.price = price
    }

    fun setRating(rating: Float) {
        entity.rating = rating
    }

    fun setReadState(readState: Int) {
        entity.readState = readState
    }

    fun setShelfId(shelfId: Int) {
        entity.shelfId = shelfId
    }

    fun setSource(source: String) {
        entity.source = source
    }

    fun setTimeCreated(timeCreated: String) {
        entity.timeCreated = timeCreated
    }

    fun setTitle(title: String) {
        entity.title = title
    }

    fun setProductLink(productLink: String) {
        entity.productLink = productLink
    }

    fun setWishListStatus(wishListStatus: Int) {
        entity.wishListStatus = wishListStatus
    }
}
