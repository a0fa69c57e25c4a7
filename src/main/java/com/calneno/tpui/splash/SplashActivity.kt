/*
 * Decides the first screen once both the phone-state and call permissions are held. onCreate binds
 * the layout and view model, wires the toast and loader observers, then checks the permissions. If
 * either is missing, it requests both and waits for onRequestPermissionsResult. Once they are
 * granted, init reads the login flag and opens the home screen at once, or the login screen after
 * a delay, and finishes the splash either way.
 */
package com.calneno.tpui.splash

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.calneno.app.R
import com.calneno.app.databinding.ActivitySplashBinding
import com.calneno.core.BaseActivity
import com.calneno.tpui.login.LoginActivity
import com.calneno.tpui.tphome.CalneNoActivity

class SplashActivity : BaseActivity() {

  private lateinit var viewModel: SplashScreenViewModel
  /**
   * Bound to the main looper so the delayed login launch runs on the UI thread and can be
   * cancelled in onDestroy.
   */
  private val handler = Handler(Looper.getMainLooper())

  companion object {
    // Ties the request made in checkPermission to the matching branch in
    // onRequestPermissionsResult.
    const val PERMISSION_PHONE: Int = 234
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val binding: ActivitySplashBinding =
      DataBindingUtil.setContentView(activity, R.layout.activity_splash)
    viewModel = SplashScreenViewModel()
    binding.viewModel = viewModel
    setUpObservers()
    // Runs last because init may start another activity and finish this one.
    checkPermission()
  }

  private fun setUpObservers() {
    viewModel.toastMessage.observe(activity,
        Observer<String> { msg -> showToast(msg) })
    viewModel.showLoader.observe(activity,
        Observer<Boolean> { if (it) showLoader() else hideLoader() })
  }

  private fun checkPermission() {
    // init runs directly only when both permissions are already granted; otherwise both go into
    // one request.
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
        context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE,
          Manifest.permission.CALL_PHONE), PERMISSION_PHONE)
    } else {
      init()
    }
  }

  private fun init() {
    val isAnyAccountLoggedIn = viewModel.isLoggedIn(context)
    if (isAnyAccountLoggedIn) {
      // false marks this as the splash route rather than arrival from login.
      startActivity(CalneNoActivity.newIntent(context, false))
      finish()
    } else {
      // The login route waits 500 ms on the main looper before opening login and finishing; the
      // logged-in route does not wait. A splash closed sooner drops the wait in onDestroy.
      handler.postDelayed({
        navigateToLogin()
        finish()
      }, 500)
    }
  }

  override fun onDestroy() {
    // A null token matches every pending message, so a queued login launch cannot fire after the
    // splash is gone.
    handler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  private fun navigateToLogin() {
    startActivity(LoginActivity.newIntent(context))
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
      grantResults: IntArray) {
    when (requestCode) {
      PERMISSION_PHONE -> {
        // all returns true on an empty array, so an empty grantResults also reaches init.
        val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        if (allGranted) {
          init()
        } else {
          // Any refusal shows the error and closes the splash without navigating.
          Toast.makeText(this, getString(R.string.error_permission), Toast.LENGTH_LONG).show()
          finish()
        }
      }
    }
  }
}
