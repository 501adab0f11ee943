/*
 * Gson data classes mirror the parts of a Google Books volume search response that the app reads:
 * SearchResult holds the items, and each Item pairs its volume details with optional sale info.
 * Nullable types mark fields the response may omit. Gson can still leave a non-null field such as
 * title null when that field is absent.
 */
package com.dalbera.booklibrary.retrofit

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
object BookModelGoogleBook {

    @Keep
    data class SearchResult(
            val items: List<Item>?
    )

    /**
     * The JSON object volumeInfo is exposed here under the name book.
     */
    @Keep
    data class Item(
            @SerializedName("volumeInfo")
            val book: Book,
            val saleInfo: SaleInfo?
    )

    @Keep
    data class Book(
            val title: String,
            val authors: List<String>?,
            val publisher: String?,
            val imageLinks: ImageLinks?,
            val subtitle: String?,
            @SerializedName("publishedDate")
            val datePublished: String?,
            val pageCount: Int?,
            @SerializedName("description")
            val description: String?,
            val language: String?,
            val industryIdentifiers: List<IndustryIdentifiers>?,
            val categories : List<String>?
    )

    @Keep
    data class SaleInfo(
            val listPrice: Price
    )

    @Keep
    data class Price(
            val amount: Double?,
            val currency: String?
    )

    @Keep
    data class IndustryIdentifiers(
            val type: String?,
            val identifier: String?
    )

    @Keep
    data class ImageLinks(
            val smallThumbnail: String?,
            val thumbnail: String?
    )
}
