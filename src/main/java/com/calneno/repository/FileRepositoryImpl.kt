/*
 * Serves both calls with a new Retrofit service built for the given base URL, writing each
 * downloaded profile's bytes into the cache's resources directory.
 */
package com.calneno.repository

import android.content.Context
import com.calneno.webservice.ApiClient
import com.calneno.webservice.response.OVPNFileResponse
import java.io.File

class FileRepositoryImpl : FileRepository {
    override fun getOVPNFiles(url: String) = ApiClient.getApiService(url).getOVPNFiles()

    /**
     * A null profileName throws here, while the Single is being built, rather than arriving as a
     * Single error.
     */
    override fun downloadFile(baseUrl: String, file: OVPNFileResponse, context: Context) =
        ApiClient.getApiService(baseUrl).downloadFile(file.profileName!!).map { body ->
            val directory = File(context.cacheDir, "resources").apply { mkdirs() }
            // The whole body is read into memory, then written over any earlier file of the same
            // name.
            File(directory, file.profileName).apply { writeBytes(body.bytes()) }
        }
}
