/*
 * Declares the server calls for VPN profiles: listing them as an Observable, and downloading one
 * into the cache as a Single of the saved file.
 */
package com.calneno.repository

import android.content.Context
import com.calneno.webservice.response.OVPNFileResponse
import com.calneno.webservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File

interface FileRepository {
    fun getOVPNFiles(url: String): Observable<OVPNFilesResponse>

    /**
     * Saves the profile to cacheDir/resources/<profileName>.
     */
    fun downloadFile(baseUrl: String, file: OVPNFileResponse, context: Context): Single<File>
}
