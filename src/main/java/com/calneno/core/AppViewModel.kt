/*
 * Builds the server list from a stored OVPN files response and keeps the chosen, connected and
 * expiry values in SharedPrefUtil. Two Retrofit calls, the PIN expiry check and logout, report
 * through the LiveData fields and through the loader and toast values of BaseViewModel. Both take
 * a callCounter that starts at 1 and retry on transport failure by calling themselves again,
 * moving to another base URL through setUpBaseUrl after every second attempt. A rejected PIN or a
 * confirmed logout deletes files through FileUtil and calls SharedPrefUtil.clear before the result
 * is posted.
 */
package com.calneno.core

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.calneno.app.BuildConfig
import com.calneno.app.model.Server
import com.calneno.util.FileUtil
import com.calneno.util.SharedPrefUtil
import com.calneno.util.hasInternetConnection
import com.calneno.webservice.ApiClient
import com.calneno.webservice.response.ApiCallback
import java.io.File
import org.spongycastle.util.encoders.Base64
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class AppViewModel : BaseViewModel() {
    /**
     * Each LiveData here is created lazily on first access and set with postValue from the
     * Retrofit callbacks, so observers receive the value on the main thread.
     */
    val logoutSuccess: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val expiryDate: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    val isExpired: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }

    val selectedServer: MutableLiveData<Server> by lazy {
        MutableLiveData<Server>()
    }

    /**
     * Files without credentials are skipped; for the rest the credentials are Base64 text of
     * username:password, and each Server points at cacheDir/resources/<profileName>. Returns an
     * empty list when nothing is stored.
     */
    fun getServerList(context: Context): ArrayList<Server> {
        val serverList = ArrayList<Server>()

        val ovpnFilesResponse = SharedPrefUtil.getOVPNFilesResponse(context)

        ovpnFilesResponse?.files?.forEach {
            val cacheFilePath =
                context.cacheDir.toString() + File.separator + "resources" + File.separator + it.profileName

            it.credentials?.let { credentials ->
                val byteArray = Base64.decode(credentials)
                // limit = 2 splits only at the first colon, so a decoded alice:pa:ss gives
                // username alice and password pa:ss.
                val credentialList = String(byteArray, Charsets.UTF_8).split(":", limit = 2)
                val username = credentialList[0]
                val password = credentialList[1]
                val server = Server(
                    it.fileName, it.flag, cacheFilePath, username, password
                )
                serverList.add(server)
            }
        }

        return serverList
    }

    fun getSavedServer(context: Context): Server? = SharedPrefUtil.getLastSelectedServer(context)

    fun saveLastSelectedServerToSharedPref(context: Context, server: Server?) {
        SharedPrefUtil.putLastSelectedServer(context, server)
    }

    fun saveConnectedServer(server: Server, context: Context) {
        SharedPrefUtil.putServer(context, server)
    }

    fun getConnectedServer(context: Context): Server? = SharedPrefUtil.getServer(context)

    fun clearSelectedServer(context: Context) = SharedPrefUtil.clearSelectedServer(context)

    fun getSavedExpiryDate(context: Context): String? = SharedPrefUtil.getExpiryDate(context)

    /**
     * Does nothing when offline or when no PIN is stored; callCounter counts the attempts made
     * so far, starting at 1.
     */
    fun checkPinExpiry(context: Context, server: Server?, callCounter: Int) {
        if (!checkNetwork(context))
            return
        val pin = SharedPrefUtil.getPin(context)
        if (pin != null) {
            // Read from preferences on each attempt rather than held across retries.
            val baseUrl = SharedPrefUtil.getSelectedUrl(context)
            val apiService = ApiClient.getApiService(baseUrl)
            // When getApiService yields null nothing is enqueued, so neither callback runs and no
            // retry follows.
            val call = apiService?.checkPinExpiry(pin)
            call?.enqueue(object : Callback<ApiCallback> {
                override fun onResponse(
                    call: Call<ApiCallback>,
                    response: Response<ApiCallback>
                ) {
                    // Only hides the loader; this method never shows it, so a caller that wants
                    // one visible must show it first.
                    showLoader.postValue(false)
                    // A non-2xx reply or one without data is ignored and not retried; only
                    // onFailure retries.
                    if (response.isSuccessful) {
                        response.body()?.let { it ->
                            if (it.data != null) {
                                val data = it.data!!

                                // Known rejection prefixes map to a user message; any other data
                                // is taken as the expiry date and the when yields null, so nothing
                                // is cleared.
                                val file = when {
                                    data.startsWith("Pin expired") -> {
                                        "Your PIN has expired"
                                    }

                                    data.startsWith("PIN is blocked") -> {
                                        "Your PIN is blocked"
                                    }

                                    data.startsWith("PIN not found") -> {
                                        "Your PIN not found"
                                    }
                                    data.startsWith("Reseller blocked") -> {
                                        "Your Reseller blocked"

                                    }
                                    data.startsWith("Parent reseller blocked") -> {
                                        "Your Parent reseller blocked"

                                    }
                                    data.startsWith("IMI blank") -> {
                                        "Your device ID Removed"
                                    }

                                    else -> {
                                        SharedPrefUtil.putExpiryDate(context, data)
                                        expiryDate.postValue(data)
                                        if (server != null) selectedServer.postValue(server)
                                        null
                                    }
                                }
                                // Files and preferences are cleared before isExpired is posted, so
                                // an observer reacting to it sees the cleared state; both the
                                // friendly message and the raw server text are toasted.
                                file?.let { msg ->
                                    toastMessage.postValue(msg)
                                    FileUtil.deleteFiles(context)
                                    SharedPrefUtil.clear(context)
                                    toastMessage.postValue(data)
                                    isExpired.postValue(true)
                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                    // Each base URL gets two tries: after every second one the next URL is
                    // chosen, and once every URL has had its two the retries stop.
                    val counter = when {
                        // With three API_URLS: a failure on attempt 1 retries as 2 on the same
                        // URL, a failure on 2 switches URL and retries as 3, and so on until a
                        // failure on attempt 6 stops.
                        callCounter >= 2 * BuildConfig.API_URLS.size -> return
                        callCounter % 2 == 0 -> {
                            setUpBaseUrl(context)
                            callCounter + 1
                        }

                        else -> callCounter + 1
                    }
                    // The retry is a fresh enqueue from inside the callback, so this recursion
                    // does not deepen the stack.
                    checkPinExpiry(context, server, counter)
                }

            })


        }
    }

    fun logout(context: Context, callCounter: Int) {
        if (!hasInternetConnection(context))
            return
        val pin = SharedPrefUtil.getPin(context)
        if (pin != null) {
            // Unlike checkPinExpiry, logout shows the loader itself; onResponse and the final
            // onFailure hide it.
            showLoader.postValue(true)
            val baseUrl = SharedPrefUtil.getSelectedUrl(context)
            val apiService = ApiClient.getApiService(baseUrl)
            val call = apiService?.logoutUser(pin)
            call?.enqueue(object : Callback<ApiCallback> {
                override fun onResponse(
                    call: Call<ApiCallback>,
                    response: Response<ApiCallback>
                ) {
                    showLoader.postValue(false)
                    if (response.isSuccessful) {
                        response.body()?.let {
                            // Success is only the exact text Logged out successfully; any other
                            // body leaves files, preferences and logoutSuccess untouched.
                            if (it.data == "Logged out successfully") {
                                FileUtil.deleteFiles(context)
                                SharedPrefUtil.clear(context)
                                toastMessage.postValue(it.data)
                                logoutSuccess.postValue(true)
                                return
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<ApiCallback>, t: Throwable) {
                    // Same retries as checkPinExpiry; when they stop, the loader is hidden.
                    val counter = when {
                        callCounter >= 2 * BuildConfig.API_URLS.size -> {
                            showLoader.postValue(false)
                            return
                        }
                        callCounter % 2 == 0 -> {
                            setUpBaseUrl(context)
                            callCounter + 1
                        }

                        else -> callCounter + 1
                    }
                    logout(context, counter)
                }

            })
        }
    }
}
