package com.dalbera.booklibrary.retrofit

import java.util.concurrent.TimeUnit
import m4.a0_2
import q6.a_2
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.q_2
import t2.g_2
import w2.e_2

interface GoogleBooksApiService {
    /**
     * The page size is fixed at 40 results per request.
     */
    @GET("volumes?maxResults=40")
    fun searchBook(
        @Query("q") title: String,
    ): e_2<BookModelGoogleBook.SearchResult>

    /**
     * Unlike the ISBNdb services, no Authorization header is sent here.
     */
    companion object GoogleBooksApiServiceCompanion {

        fun create(): GoogleBooksApiService {
            val client = a0_2.a_2()
                .G(4, TimeUnit.SECONDS)
                .b(4, TimeUnit.SECONDS)
                .a()

            val retrofit = q_2.b_2()
                .a(g_2.d())
                .b(a_2.f())
                .c("https://www.googleapis.com/books/v1/")
                .g(client)
                .e()

            return retrofit.b(GoogleBooksApiService::class.java)
        }
    }

}
