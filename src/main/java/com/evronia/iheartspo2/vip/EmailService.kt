package com.evronia.iheartspo2.vip

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Sends a report mail through the notify server. The body must already hold JSON.
 */
interface EmailService {
    @Headers("Content-Type:application/json")
    @POST("Email/SendEmail")
    fun SendEmail(
        @Body info: RequestBody
    ): Call<ResponseBody>
}
