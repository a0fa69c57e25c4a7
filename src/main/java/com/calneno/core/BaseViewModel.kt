package com.calneno.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.calneno.app.BuildConfig
import com.calneno.app.R
import com.calneno.util.SharedPrefUtil
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * BaseViewModel is to be extended by all the view models in application
 *
 */
open class BaseViewModel : ViewModel() {

    /**
     * postValue is used on it from checkNetwork, so it can be set off the main thread; observers
     * see only the latest value.
     */
    val toastMessage: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val showLoader: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    val showDownloadingLoader: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    /**
     * Disposables added here are held together so they can be cleared as one group.
     */
    val compositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Method to add any disposable to composite disposable
     * @param disposable [Disposable] : It can be any disposable object from RxJava, null is ignored
     */
    protected fun addDisposable(disposable: Disposable?) {
        // A null disposable is skipped rather than added to the group.
        if (disposable != null) {
            compositeDisposable.add(disposable)
        }
    }

    /**
     * This is to check the network availability, posting a toast message when offline
     * @param context [Context] : value context
     * @return [Boolean] : it'll return true if the internet is available
     */
    protected fun checkNetwork(context: Context): Boolean {
        val isOnline = isNetworkAvailable(context)
        if (!isOnline) {
            toastMessage.postValue(context.getString(R.string.check_internet_connection))
        }
        return isOnline
    }

    /**
     * Picks the base url from BuildConfig.API_URLS that follows the saved index,
     * starting again with the first one once the saved index reaches the end,
     * and saves the chosen url together with its index.
     *
     * @return [String] : It's the base url, or empty if none was found
     */
    protected fun setUpBaseUrl(context: Context): String {

        val hostnameMap = BuildConfig.API_URLS
        val total = hostnameMap.size
        // Saved indexes are 1-based. One at or past the size has already been reset to -1 and
        // saved, so the rotation wraps.
        val savedIndex = getSelectedUrlIndex(total, context)

        // With -1 the first entry is chosen and stored as index 1. With an empty map nothing is
        // chosen and the empty string is returned.
        if (savedIndex == -1) {
            val iterator = hostnameMap.values.iterator()
            if (iterator.hasNext()) {
                val url = iterator.next()
                saveUrlWithIndex(context, 1, url)
                return url
            }
        } else {
            // This picks the entry at 1-based position savedIndex + 1 and saves that position. With
            // 3 urls, a saved 1 gives the second url and stores 2. A saved 3 was reset to -1 above,
            // giving the first url. A saved 0 also gives the first.
            var index = 1
            for (url in hostnameMap.values) {
                if (index > savedIndex) {
                    saveUrlWithIndex(context, index, url)
                    return url
                }
                index++
            }
        }

        return ""
    }

    private fun getUrl(withCounter: Boolean, selectedUrlIndex: Int, context: Context): String {
        val hostnameMap = BuildConfig.API_URLS
        var index = 1
        for (url in hostnameMap.values) {
            if (withCounter){
                if (index > selectedUrlIndex) {
                    saveUrlWithIndex(context, index, url)
                    return url
                }
                index++
            }else{
                saveUrlWithIndex(context, index, url)
                return url
            }

        }
        return ""
    }

    private fun saveUrlWithIndex(context: Context, index: Int, url: String) {
        // The url and its index are written together, so the next call advances from the url now
        // in use.
        SharedPrefUtil.putSelectedUrl(context, url)
        SharedPrefUtil.putSelectedUrlIndex(context, index)
    }

    private fun getSelectedUrlIndex(total: Int, context: Context): Int{
        var savedIndex = SharedPrefUtil.getSelectedUrlIndex(context)
        // An index at or past the map size means every url has been used, so it is stored as -1 to
        // restart from the first entry.
        if (savedIndex >= total){
            savedIndex =-1
            SharedPrefUtil.putSelectedUrlIndex(context, savedIndex)
        }
        return savedIndex
    }

    protected fun printMap() {
        val hostnameMap = BuildConfig.API_URLS
        val total = hostnameMap.size
        Log.d("Map_URL", "Size $total Count ${hostnameMap.size}")

        for ((key, url) in hostnameMap) {

            Log.d("Map_URL", "Key $key value $url")
        }
    }

    /**
     * This is a helper function for checkNetwork to check the network
     * @param appContext [Context] : value for APP context
     * @return [Boolean] : It'll return boolean value,  true will indicate the device is connected to internet
     */
    private fun isNetworkAvailable(appContext: Context): Boolean {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                // Only Wi-Fi or cellular transports count as online here. A network with any other
                // transport makes this return false.
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        return true
                    }
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        return true
                    }
                }
            }
        } else {
            // Before API level M, active network info is used, and a network that exists but is
            // not connected counts as offline.
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected) {
                return true
            }
        }
        return false
    }
}
