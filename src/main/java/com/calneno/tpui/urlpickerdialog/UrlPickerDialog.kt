package com.calneno.tpui.urlpickerdialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.michaelflisar.rxbus2.RxBus
import com.calneno.app.BuildConfig
import com.calneno.app.R
import com.calneno.events.UrlSelectedEvent
import com.calneno.util.SharedPrefUtil

/**
 * Lists the names of BuildConfig.API_URLS with the selected one checked; a choice is saved with
 * its 1-based index, as BaseViewModel.setUpBaseUrl saves it, and announced with UrlSelectedEvent.
 */
class UrlPickerDialog : DialogFragment() {

  companion object {
    const val TAG = "UrlPickerDialog"

    @JvmStatic
    fun getInstance() = UrlPickerDialog()
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // Values and keys are read in the same map order, so position which picks the URL listed under
    // that name.
    val urls = BuildConfig.API_URLS.values.toList()
    // A saved URL no longer in the map gives -1, which checks no row.
    val selected = urls.indexOf(SharedPrefUtil.getSelectedUrl(requireContext()))
    return AlertDialog.Builder(requireContext())
      .setTitle(R.string.choose_api_url)
      .setSingleChoiceItems(BuildConfig.API_URLS.keys.toTypedArray(), selected) { dialog, which ->
        SharedPrefUtil.putSelectedUrl(requireContext(), urls[which])
        // Stored 1-based: which 0 is saved as 1.
        SharedPrefUtil.putSelectedUrlIndex(requireContext(), which + 1)
        // Sent after both values are saved, so listeners read the new URL.
        RxBus.get().send(UrlSelectedEvent())
        dialog.dismiss()
      }
      .create()
  }
}
