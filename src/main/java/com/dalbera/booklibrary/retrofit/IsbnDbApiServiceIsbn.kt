/*
 * Declares a Retrofit endpoint that fetches a single book by ISBN from the ISBNdb base URL held in
 * the app settings. create() builds an OkHttp client with 4-second connect and read timeouts, plus
 * Gson and RxJava2 Single adapters. The reply is parsed into the single-book
 * BookModelIsbnDb.Result shape, not the list shape used by the title and author services.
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
interface IsbnDbApiServiceIsbn {
    /**
     * The header is built from ISBN_API_KEY at compile time, so every request carries that value.
     */
    @Headers(
        "Content-Type: application/json",
        "Authorization: $ISBN_API_KEY"
    )
    @GET("book/{isbn}")
    fun searchBook(
        @Path("isbn") isbn: String,
    ): Single<BookModelIsbnDb.Result>

    @Keep
    companion object {

        // It must stay a const val, because annotation arguments only accept compile-time
        // constants.
        const val ISBN_API_KEY = "YOUR_ISBNDB_API_KEY"
        fun create(): IsbnDbApiServiceIsbn {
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

            return retrofit.create(IsbnDbApiServiceIsbn::class.java)
        }
    }
}
