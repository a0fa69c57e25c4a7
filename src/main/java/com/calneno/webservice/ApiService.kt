/*
 * Declares the API's endpoints relative to the base URL: PIN check and logout, both with the PIN
 * as a query parameter, plus the file list and the profile download.
 */
package com.calneno.webservice

import com.calneno.webservice.response.ApiCallback
import com.calneno.webservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @GET("checkPin")
    fun checkPinExpiry(@Query("pin") pin: String): Call<ApiCallback>

    @GET("logout")
    fun logoutUser(@Query("pin") pin: String): Call<ApiCallback>

    /**
     * The files endpoint appears twice: once as a Call for callbacks and once as an Observable for
     * Rx chains.
     */
    @GET("files")
    fun getFiles(): Call<OVPNFilesResponse>

    @GET("files")
    fun getOVPNFiles(): Observable<OVPNFilesResponse>

    @GET("profiles/{profileName}")
    fun downloadFile(@Path("profileName") profileName: String): Single<ResponseBody>
}
