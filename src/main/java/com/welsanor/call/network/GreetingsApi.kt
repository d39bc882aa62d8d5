package com.welsanor.call.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Retrofit side of the voicemail API: the greeting upload, which Volley cannot send as multipart.
 * The lists, downloads and deletes go through VoiceMailRequest.
 */
interface GreetingsApi {

    /**
     * Uploads one greeting. The file part is named after the greeting type; the server answers
     * with "success" and, on failure, "msg".
     */
    @Multipart
    @POST("post/voicemail/greeting")
    suspend fun uploadFile(
        @Query("username") user: String,
        @Part file: MultipartBody.Part,
        @Part("username") username: RequestBody,
        @Part("sendUnikId") sendUnikId: RequestBody,
        @Part("sendUnikPwd") sendUnikPwd: RequestBody,
        @Part("directory") directory: RequestBody
    ): Response<JSONObject>
}
