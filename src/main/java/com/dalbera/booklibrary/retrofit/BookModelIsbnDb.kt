/*
 * Gson response shapes for an ISBN lookup: a Result wraps one Book, and each Book may carry a list
 * of Price entries; @Keep keeps these classes through code shrinking so reflection still matches
 * the field names.
 */
package com.dalbera.booklibrary.retrofit

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
object BookModelIsbnDb {
    @Keep
    data class Result(val book: Book)

    /**
     * Only title is non-null; the two date keys and the three description keys land in separate
     * fields, so readers must check each for a value.
     */
    @Keep
    data class Book(
            val title: String,
            @SerializedName("title_long")
            val titleLong: String?,
            val authors: List<String>?,
            val publisher: String?,
            val image: String?,
            @SerializedName("date_published")
            val datePublished: String?,
            @SerializedName("publish_date")
            val datePublishedAlt: String?,
            @SerializedName("pages")
            val pageCount: Int?,
            val isbn13: String?,
            val isbn: String?,
            @SerializedName("synopsys")
            val description: String?,
            @SerializedName("overview")
            val descriptionAlt: String?,
            @SerializedName("Synopsis")
            val descriptionAlt2: String?,
            val language: String?,
            val prices: List<Price>?,
            val subjects: List<String>?)

    @Keep
    data class Price(val price: String?, val link: String?)
}
