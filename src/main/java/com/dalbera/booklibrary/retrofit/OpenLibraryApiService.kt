package com.dalbera.booklibrary.retrofit

import java.util.concurrent.TimeUnit
import m4.a0_2
import q6.a_2
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.q_2
import t2.g_2
import w2.e_2

interface OpenLibraryApiService {
    /**
     * bibKeys is sent as the bibkeys query.
     */
    @GET("books?jscmd=details&format=json")
    fun searchBook(
        @Query("bibkeys") bibKeys: String,
    ): e_2<Map<String, BookModelOpenLibrary.Item>>

    companion object OpenLibraryApiServiceCompanion {

        fun create(): OpenLibraryApiService {
            val client = a0_2.a_2()
                .G(4, TimeUnit.SECONDS)
                .b(4, TimeUnit.SECONDS)
                .a()

            val retrofit = q_2.b_2()
                .a(g_2.d())
                .b(a_2.f())
                .c("https://openlibrary.org/api/")
                .g(client)
                .e()

            return retrofit.b(OpenLibraryApiService::class.java)
        }
    }
}
