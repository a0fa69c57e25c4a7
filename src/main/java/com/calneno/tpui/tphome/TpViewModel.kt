/*
 * Fetches the server's list of connection files, compares its version with the stored one, and
 * downloads every listed file when they differ, reporting progress through loader, toast and
 * refresh LiveData. checkVersionStatus checks the version through a Retrofit callback, and
 * getOVPNFiles fetches the list through the repository as an Rx stream. Both retry by calling
 * themselves with a higher counter, and both end in downloadUsingRx. That method downloads the
 * files concurrently and stores the version and file list only once all of them succeed, then
 * posts refreshData so observers reload. Each Rx subscription is handed to addDisposable.
 */
package com.calneno.tpui.tphome

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.calneno.app.BuildConfig
import com.calneno.app.R
import com.calneno.core.AppViewModel
import com.calneno.repository.FileRepository
import com.calneno.repository.FileRepositoryImpl
import com.calneno.util.FileUtil
import com.calneno.util.SharedPrefUtil
import com.calneno.webservice.ApiClient
import com.calneno.webservice.response.OVPNFileResponse
import com.calneno.webservice.response.OVPNFilesResponse

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TpViewModel : AppViewModel() {
    /**
     * Declared var, so it can be reassigned; getOVPNFiles and every file download go through it,
     * while checkVersionStatus calls ApiClient directly.
     */
    var fileRepository: FileRepository = FileRepositoryImpl()

    /**
     * Posted true only after every file in a list has downloaded and the list has been saved.
     */
    val refreshData: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    /**
     * Reset to -1 when checkVersionStatus sees a new version; nothing else in this class reads it.
     */
    var prevConnectedPosition = -1

    /**
     * callCounter counts the attempts made so far, starting at 1; the retries stop once each base
     * URL has had two.
     */
    fun checkVersionStatus(context: Context, callCounter: Int) {
        val selectedUrl = SharedPrefUtil.getSelectedUrl(context)
        val call = ApiClient.getApiService(selectedUrl)?.getFiles()

        // The loader is cleared before the request, so an unchanged version leaves it hidden and
        // only a version change with files to download turns it back on.
        showLoader.postValue(false)
        // Each attempt rereads the selected URL. With two base URLs the limit is 4: attempts 1 and
        // 2 run, the failure of attempt 2 calls setUpBaseUrl, attempts 3 and 4 follow, and a
        // failure at 4 ends quietly with no toast.
        call?.enqueue(object : Callback<OVPNFilesResponse> {
            override fun onFailure(call: Call<OVPNFilesResponse>, t: Throwable) {
                // after every second attempt switch the base URL, and stop once each has had two
                if (callCounter >= 2 * BuildConfig.API_URLS.size) return
                val counter = if (callCounter % 2 == 0) {
                    setUpBaseUrl(context)
                    callCounter + 1
                } else {
                    callCounter + 1
                }
                checkVersionStatus(context, counter)
            }

            override fun onResponse(call: Call<OVPNFilesResponse>, response: Response<OVPNFilesResponse>) {
                val body: OVPNFilesResponse? = response.body()
                // A null body, such as from an error status, does nothing, so the loader stays
                // hidden.
                body?.let {
                    val version = SharedPrefUtil.getVersion(context)
                    if (it.version == version) {
                        showLoader.postValue(false)
                    } else {
                        prevConnectedPosition = -1
                        // The version is saved before the download finishes and cleared if it
                        // fails, so the next check downloads again.
                        SharedPrefUtil.putVersion(context, it.version)
                        proceedToDownload(context, body)
                        showLoader.postValue(!it.files.isNullOrEmpty())
                    }
                }
            }

        })
    }

    /**
     * FileUtil.deleteFiles runs before the list is checked, so it runs even when the new list is
     * empty or missing.
     */
    private fun proceedToDownload(context: Context, body: OVPNFilesResponse?) {
        FileUtil.deleteFiles(context)
        body?.files?.takeIf {
            it.isNotEmpty()
        }?.let {
            downloadUsingRx(it, body, context)
        }
    }

    fun getOVPNFiles(context: Context, callCounter: Int) {
        val selectedUrl = SharedPrefUtil.getSelectedUrl(context)
        addDisposable(
            fileRepository.getOVPNFiles(selectedUrl)
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    // Hidden again on final failure, on an empty file list, or when
                    // downloadUsingRx finishes either way.
                    showDownloadingLoader.postValue(true)
                }
                .subscribeOn(Schedulers.io())
                .subscribe({
                    it?.let { response ->
                        SharedPrefUtil.putVersion(context, response.version)
                        response.files?.takeIf {
                            it.isNotEmpty()
                        }?.let {
                            downloadUsingRx(it, response, context)
                        } ?: showDownloadingLoader.postValue(false)
                    }
                }, {
                    // after every second attempt switch the base URL, and stop once each has had two
                    if (callCounter >= 2 * BuildConfig.API_URLS.size) {
                        showDownloadingLoader.postValue(false)
                        toastMessage.postValue(context.getString(R.string.error_file_downloading))
                        return@subscribe
                    }
                    val counter = if (callCounter % 2 == 0) {
                        setUpBaseUrl(context)
                        callCounter + 1
                    } else {
                        callCounter + 1
                    }
                    getOVPNFiles(context, counter)
                })
        )
    }

    private fun downloadUsingRx(
        fileList: List<OVPNFileResponse>,
        body: OVPNFilesResponse,
        context: Context
    ) {
        // Read once, so every file in this batch comes from the same URL even if the selection
        // changes mid-download.
        val baseUrl = SharedPrefUtil.getSelectedUrl(context)
        addDisposable(
            Observable.fromIterable(fileList)
                .flatMapSingle { file -> fileRepository.downloadFile(baseUrl, file, context).subscribeOn(Schedulers.io()) }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .toList()
                .subscribe({
                    SharedPrefUtil.putVersion(context, body.version)
                    SharedPrefUtil.putFilesResponse(context, body)
                    showLoader.postValue(false)
                    showDownloadingLoader.postValue(false)
                    refreshData.postValue(true)
                }, {
                    SharedPrefUtil.putVersion(context, null)
                    showLoader.postValue(false)
                    showDownloadingLoader.postValue(false)
                    toastMessage.postValue(context.getString(R.string.error_file_downloading))
                })
        )
    }
}
