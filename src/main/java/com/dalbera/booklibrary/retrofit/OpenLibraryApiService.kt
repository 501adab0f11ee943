/*
 * Declares a Retrofit endpoint that asks Open Library for book details by bibkeys. create() builds
 * an OkHttp client with 4-second timeouts, Gson parsing and RxJava2 adaptation, and sets the base
 * URL from the app settings. The JSON object reply is decoded into a map from each requested key
 * to its item.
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

interface OpenLibraryApiService {
    /**
     * jscmd=details and format=json are fixed in the path. Only bibkeys varies per call.
     */
    @GET("books?jscmd=details&format=json")
    fun searchBook(
        @Query("bibkeys") bibKeys: String,
    ): Single<Map<String, BookModelOpenLibrary.Item>>

    companion object OpenLibraryApiServiceCompanion {

        fun create(): OpenLibraryApiService {
            val client = OkHttpClient.Builder()
                .readTimeout(4, TimeUnit.SECONDS)
                .connectTimeout(4, TimeUnit.SECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(MyApp.requireSettings().openLibraryUrl)
                .client(client)
                .build()

            return retrofit.create(OpenLibraryApiService::class.java)
        }
    }
}
