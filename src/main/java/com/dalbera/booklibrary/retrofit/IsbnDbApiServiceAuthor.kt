/*
 * Declares a Retrofit endpoint that looks up books by author on the ISBNdb base URL from the app
 * settings. create() builds a fresh OkHttp client with 4-second connect and read timeouts and
 * wires Gson and RxJava2 adapters. The reply is parsed into the multi-book
 * BooksModelIsbnDb.Result.
 */
package com.dalbera.booklibrary.retrofit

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

interface IsbnDbApiServiceAuthor {
    /**
     * Both headers go on every request. The authorization value is a literal here, not the
     * ISBN_API_KEY constant used by the other ISBNdb services, so it has to be edited separately.
     */
    @Headers(
        "Content-Type: application/json",
        "Authorization: YOUR_ISBNDB_API_KEY"
    )
    /**
     * The author is placed into the path as one segment, which Retrofit URL-encodes, so "Jane Doe"
     * is sent as Jane%20Doe. Up to 30 results are requested.
     */
    @GET("author/{author}?pageSize=30")
    fun searchBook(
        @Path("author") author: String,
    ): Single<BooksModelIsbnDb.Result>

    companion object IsbnDbApiServiceAuthorCompanion {

        fun create(): IsbnDbApiServiceAuthor {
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

            return retrofit.create(IsbnDbApiServiceAuthor::class.java)
        }
    }
}
