/*
 * Gson shapes for a book details response: Item pairs the Book found under the details key with a
 * thumbnail URL, and Book nests Author and Language objects.
 */
package com.dalbera.booklibrary.retrofit

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

@Keep
object BookModelOpenLibrary {
    @Keep
    data class Item(@SerializedName("details") val book: Book, @SerializedName("thumbnail_url") val imageLink: String?)

    /**
     * The isbn_10 and isbn_13 keys map to lists, so one record can hold several numbers of each
     * kind, or none.
     */
    @Keep
    data class Book(
            val title: String,
            val authors: List<Author>?,
            val publishers: List<String>?,
            @SerializedName("publish_date")
            val datePublished: String?,
            @SerializedName("number_of_pages")
            val pageCount: Int?,
            val description: String?,
            val languages: List<Language>?,
            val categories: List<String>?,
            val genres: List<String>?,
            val subjects: List<String>?,
            @SerializedName("isbn_10")
            val isbn10: ArrayList<String>?,
            @SerializedName("isbn_13")
            val isbn13: ArrayList<String>?)

    @Keep
    data class Language(val key: String?)

    /**
     * An author's name is non-null, while key may be absent.
     */
    @Keep
    data class Author(val name: String, val key: String?)

}
