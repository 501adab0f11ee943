package com.dalbera.booklibrary.retrofit

import java.util.concurrent.TimeUnit
import m4.a0_2
import q6.a_2
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.q_2
import t2.g_2
import w2.e_2

interface IsbnDbApiServiceAuthor {
    /**
     * The key is a literal here, not the ISBN_API_KEY constant, so it has to be edited apart from
     * the other ISBNdb services.
     */
    @Headers(
        "Content-Type: application/json",
        "Authorization: YOUR_ISBNDB_API_KEY"
    )
    /**
     * At most 30 results per request.
     */
    @GET("author/{author}?pageSize=30")
    fun searchBook(
        @Path("author") author: String,
    ): e_2<BooksModelIsbnDb.Result>

    companion object IsbnDbApiServiceAuthorCompanion {

        fun create(): IsbnDbApiServiceAuthor {
            val client = a0_2.a_2()
                .G(4, TimeUnit.SECONDS)
                .b(4, TimeUnit.SECONDS)
                .a()

            val retrofit = q_2.b_2()
                .a(g_2.d())
                .b(a_2.f())
                .c("https://api2.isbndb.com/")
                .g(client)
                .e()

            return retrofit.b(IsbnDbApiServiceAuthor::class.java)
        }
    }
}
