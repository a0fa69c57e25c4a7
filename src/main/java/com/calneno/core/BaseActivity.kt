/*
 * Base activity that answers BaseCommunicator with a long toast and a non-cancelable loader
 * dialog, adds a second dialog for downloads, and can test whether a VPN-style network interface
 * is up. Both dialogs are built on first use; show and hide run on the UI thread and check
 * isShowing first, so repeated or cross-thread calls are harmless.
 */
package com.calneno.core

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.calneno.app.R
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

open class BaseActivity : AppCompatActivity(), BaseCommunicator {

    /**
     * Inflated with the content view as parent for layout parameters but not attached (false),
     * because the builder adds the view to the dialog itself.
     */
    private val loaderDialog: AlertDialog by lazy {
        val builder = MaterialAlertDialogBuilder(
            this,
            R.style.LoaderDialog
        )
        builder.setView(
            LayoutInflater.from(applicationContext).inflate(
                R.layout.dialog_loader,
                findViewById<ViewGroup>(android.R.id.content),
                false
            )
        )
        builder.setCancelable(false)
        builder.create()
    }

    private val downloadingLoaderDialog: AlertDialog by lazy {
        val builder = MaterialAlertDialogBuilder(
            this,
            R.style.LoaderDialog
        )
        builder.setView(
            LayoutInflater.from(applicationContext).inflate(
                R.layout.dialog_download_loader,
                findViewById<ViewGroup>(android.R.id.content),
                false
            )
        )
        builder.setCancelable(false)
        builder.create()
    }

    /**
     * Let subclasses and helpers pass this activity wherever an AppCompatActivity or a Context is
     * asked for.
     */
    val activity: AppCompatActivity get() = this

    val context: Context get() = this

    override fun showToast(message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

    override fun showLoader() {
        runOnUiThread {
            if (!loaderDialog.isShowing)
                loaderDialog.show()
        }
    }

    override fun hideLoader() {
        runOnUiThread {
            if (loaderDialog.isShowing)
                loaderDialog.dismiss()
        }
    }

    fun showDownloadingLoader() {
        runOnUiThread {
            if (!downloadingLoaderDialog.isShowing)
                downloadingLoaderDialog.show()
        }
    }

    fun hideDownloadingLoader() {
        runOnUiThread {
            if (downloadingLoaderDialog.isShowing)
                downloadingLoaderDialog.dismiss()
        }
    }

    /**
     * iFace keeps the name of the latest interface that is up, so a down interface is tested under
     * the previous up name; names match by substring, so tun0 or ppp0 return true. A
     * SocketException, or no match, gives false.
     */
    protected fun isConnectedWithVPN(): Boolean {
        try {
            var iFace = ""
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp) {
                    iFace = ni.name
                }
                Log.d("HomeActivity", "IFACE NAME: $iFace")
                // Interface names used by VPN tunnels
                if (iFace.contains("tun") || iFace.contains("ppp") || iFace.contains("pptp")) {
                    return true
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return false
    }

}
