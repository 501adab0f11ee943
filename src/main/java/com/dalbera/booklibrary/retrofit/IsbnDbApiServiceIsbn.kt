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
interface IsbnDbApiServiceIsbn {
    /**
     * Annotation arguments must be compile-time constants, so ISBN_API_KEY has to stay a const val
     * for this header to compile.
     */
    @Headers(
        "Content-Type: application/json",
        "Authorization: $ISBN_API_KEY"
    )
    /**
     * The ISBN is placed into the path and URL-encoded by Retrofit.
     */
    @GET("book/{isbn}")
    fun searchBook(
        @Path("isbn") isbn: String,
    ): e_2<BookModelIsbnDb.Result>

    @Keep
    companion object {

        const val ISBN_API_KEY = "YOUR_ISBNDB_API_KEY"
        fun create(): IsbnDbApiServiceIsbn {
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

            return retrofit.b(IsbnDbApiServiceIsbn::class.java)
        }
    }
}
