package com.dalbera.booklibrary.retrofit

import androidx.annotation.Keep
import java.util.concurrent.TimeUnit
import m4.a0_2
import q6.a_2
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.q_2
import t2.g_2
import w2.e_2

@Keep
interface IsbnDbApiServiceTitle {
    /**
     * This header interpolation only compiles while ISBN_API_KEY remains a const val.
     */
    @Headers(
        "Content-Type: application/json",
        "Authorization: $ISBN_API_KEY"
    )
    /**
     * The title becomes a path segment that Retrofit URL-encodes, so spaces go out escaped. Each
     * request asks for at most 30 results.
     */
    @GET("books/{title}?pageSize=30")
    fun searchBook(
        @Path("title") title: String,
    ): e_2<BooksModelIsbnDb.Result>

    @Keep
    companion object {

        const val ISBN_API_KEY = "YOUR_ISBNDB_API_KEY"
        fun create(): IsbnDbApiServiceTitle {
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

            return retrofit.b(IsbnDbApiServiceTitle::class.java)
        }
    }
}
