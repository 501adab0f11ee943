/*
 * Declares a Retrofit endpoint for book volume search. create() builds an OkHttp client with
 * 4-second connect and read timeouts, adds Gson parsing and RxJava2 Single adaptation, and sets
 * the base URL from the app settings. Each searchBook call then yields a Single that emits one
 * parsed SearchResult or an error.
 */
package com.dalbera.booklibrary.retrofit

import java.util.concurrent.TimeUnit
import io.reactivex.Single
import com.dalbera.booklibrary.MyApp
import okhttp3.OkHttpClient
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

interface GoogleBooksApiService {
    /**
     * The page size of 40 is fixed in the relative path, and the caller's text is sent as q.
     * Retrofit issues no request until the Single is subscribed.
     */
    @GET("volumes?maxResults=40")
    fun searchBook(
        @Query("q") query: String,
    ): Single<BookModelGoogleBook.SearchResult>

    companion object GoogleBooksApiServiceCompanion {

        fun create(): GoogleBooksApiService {
            val client = OkHttpClient.Builder()
                .readTimeout(4, TimeUnit.SECONDS)
                .connectTimeout(4, TimeUnit.SECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(MyApp.requireSettings().googleBooksUrl)
                .client(client)
                .build()

            return retrofit.create(GoogleBooksApiService::class.java)
        }
    }

}
