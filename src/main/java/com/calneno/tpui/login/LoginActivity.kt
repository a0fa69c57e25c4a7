/*
 * Runs the PIN login screen. A non-empty PIN is stored in the preferences and checked through
 * AppViewModel, whose LiveData drive the toasts, the loader and the move to the home screen.
 * onCreate registers the observers before it attaches the button listener, so no check can answer
 * before its observer is in place.
 */
package com.calneno.tpui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.calneno.app.R
import com.calneno.core.AppViewModel
import com.calneno.core.BaseActivity
import com.calneno.tpui.tphome.CalneNoActivity
import com.calneno.util.SharedPrefUtil

class LoginActivity : BaseActivity() {

  private lateinit var viewModel: AppViewModel

  companion object {

    @JvmStatic
    fun newIntent(context: Context): Intent = Intent(context, LoginActivity::class.java)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)
    viewModel = ViewModelProviders.of(activity).get(AppViewModel::class.java)
    setUpObservers()
    val pinEditText = findViewById<EditText>(R.id.pinEditText)
    findViewById<Button>(R.id.loginButton).setOnClickListener {
      // Trimming makes an all-space PIN count as empty, so it is refused on the field and never
      // saved.
      val pin = pinEditText.text.toString().trim()
      if (pin.isEmpty()) {
        pinEditText.error = getString(R.string.error_empty_pin)
      } else {
        // checkPinExpiry reads the PIN from the preferences; a rejected PIN is cleared with them.
        SharedPrefUtil.putPin(context, pin)
        // The PIN is saved before the check starts, because the check reads it from the
        // preferences and not from the field.
        viewModel.checkPinExpiry(context, null, 1)
      }
    }
  }

  private fun setUpObservers() {
    viewModel.toastMessage.observe(activity,
      Observer<String> { msg -> showToast(msg) })
    viewModel.showLoader.observe(activity,
      Observer<Boolean> { if (it) showLoader() else hideLoader() })
    // An expiry date is the server's answer to a valid PIN.
    viewModel.expiryDate.observe(activity, Observer<String> {
      // The flag is set before home starts, so the next launch can skip the login screen.
      SharedPrefUtil.putLoggedInStatus(context, true)
      startActivity(CalneNoActivity.newIntent(context, true))
      // finish takes the login screen off the back stack, so Back from home does not return to it.
      finish()
    })
  }
}
