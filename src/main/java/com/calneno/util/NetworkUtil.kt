/*
 * Reports whether the device's active network is connected; having no active network at all counts
 * as offline.
 */
package com.calneno.util

import android.content.Context
import android.net.ConnectivityManager

fun hasInternetConnection(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
