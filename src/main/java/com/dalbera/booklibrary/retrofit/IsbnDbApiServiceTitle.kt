/*
 * Declares a Retrofit endpoint that searches ISBNdb by title, with up to 30 results, against the
 * base URL from the app settings. create() builds a dedicated OkHttp client with 4-second timeouts
 * and registers Gson and RxJava2 adapters. Results arrive as a BooksModelIsbnDb.Result whose books
 * list may be null.
 */
package com.dalbera.booklibrary.retrofit

import androidx.annotation.Keep
import java.util.concurrent.TimeUnit
import io.reactivex.Single
import com.dalbera.booklibrary.MyApp
import okhttp3.OkHttpClient
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

@Keep
interface IsbnDbApiServiceTitle {
    /**
     * The authorization header takes its value from this interface's own ISBN_API_KEY, not from
     * the one in IsbnDbApiServiceIsbn.
     */
    @Headers(
        "Content-Type: application/json",
        "Authorization: $ISBN_API_KEY"
    )
    /**
     * The title becomes a URL-encoded path segment under books/, the plural route, unlike the
     * book/ route used for ISBN lookup.
     */
    @GET("books/{title}?pageSize=30")
    fun searchBook(
        @Path("title") title: String,
    ): Single<BooksModelIsbnDb.Result>

    @Keep
    companion object {

        // This is a const val so that it can be interpolated into the @Headers annotation above.
        const val ISBN_API_KEY = "YOUR_ISBNDB_API_KEY"
        fun create(): IsbnDbApiServiceTitle {
            val client = OkHttpClient.Builder()
                .readTimeout(4, TimeUnit.SECONDS)
                .connectTimeout(4, TimeUnit.SECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(MyApp.requireSettings().isbnDbUrl)
                .client(client)
                .build()

            return retrofit.create(IsbnDbApiServiceTitle::class.java)
        }
    }
}
