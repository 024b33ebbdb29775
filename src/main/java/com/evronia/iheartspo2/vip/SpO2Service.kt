/*
 * Declares Retrofit endpoints for the SpO2 web API. Each method returns an unexecuted Call of raw
 * ResponseBody, which callers run and parse themselves. GET methods send their arguments as URL
 * query parameters. The two POST methods send a caller-built RequestBody that their header marks
 * as JSON.
 */
package com.evronia.iheartspo2.vip

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface SpO2Service {
    @GET("Spo2/GetLastData")
    fun GetLastData(
        @Query("idno") idno:String
    ):Call<ResponseBody>


    @GET("Spo2/GetSpO2ById")
    fun GetSpO2ById(
        @Query("idno") idno:String,
        @Query("dt") dt:String,
        @Query("lang") lang:String,
        @Query("from") from:String
    ):Call<ResponseBody>

    @GET("Spo2/GetUserCount")
    fun GetUserCount(
        @Query("idno") idno:String
    ):Call<ResponseBody>



    @GET("Spo2/GetLastData2")
    fun GetLastData2(
        @Query("first") first:String,
        @Query("last") last:String
    ):Call<ResponseBody>


    /**
     * The header only labels the body, so the caller must supply JSON content.
     */
    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateSpow1")
    fun CreateSpow1(
        @Body info: RequestBody
    ): Call<ResponseBody>

    @Headers("Content-Type:application/json")
    @POST("Spo2/CreateUserCount")
    fun CreateUserCount(
        @Body info: RequestBody
    ): Call<ResponseBody>
}
