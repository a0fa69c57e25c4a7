/*
 * Contract for screens that can show or hide a loader and show toast messages.
 */
package com.calneno.core

interface BaseCommunicator {

    fun showLoader()
    fun hideLoader()
    fun showToast(message: String)
}
