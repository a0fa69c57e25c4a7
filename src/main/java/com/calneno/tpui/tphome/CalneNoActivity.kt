/*
 * Hosts the home fragment and wires the toolbar buttons, the view-model observers and a bus
 * subscription that resets the fragment. onCreate reads the from-login flag and puts a new
 * CalneNoFragment in the container. When no VPN connection is reported, it also starts startup
 * checks that depend on whether the cached resources directory exists. Logout stops the fragment's
 * VPN and asks the view model to log out; the logoutSuccess observer then opens login. The bus
 * subscription is keyed to this activity and released in onDestroy.
 */
package com.calneno.tpui.tphome

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.michaelflisar.rxbus2.RxBusBuilder
import com.michaelflisar.rxbus2.rx.RxDisposableManager
import com.calneno.app.R
import com.calneno.app.databinding.ActivityCalnenoBinding
import com.calneno.core.BaseActivity
import com.calneno.events.UrlSelectedEvent
import com.calneno.tpui.login.LoginActivity
import com.calneno.tpui.urlpickerdialog.UrlPickerDialog

import java.io.File

class CalneNoActivity : BaseActivity() {

  /**
   * Stays null until onCreate creates the fragment after the listeners are attached, so the
   * callbacks use safe calls.
   */
  private var fragment: CalneNoFragment? = null
  private lateinit var viewModel: TpViewModel

  companion object {

    private const val EXTRA_IS_FROM_LOGIN = "is_from_login"

    @JvmStatic
    fun newIntent(context: Context, isFromLogin: Boolean): Intent {
      return Intent(context, CalneNoActivity::class.java).apply {
        putExtra(EXTRA_IS_FROM_LOGIN, isFromLogin)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val binding: ActivityCalnenoBinding =
      DataBindingUtil.setContentView(activity, R.layout.activity_calneno)
    viewModel = ViewModelProviders.of(activity).get(TpViewModel::class.java)
    binding.viewModel = viewModel
    setUpObservers()
    // A missing extra reads as false, the same value the splash route passes.
    val isFromLogin = intent.getBooleanExtra(EXTRA_IS_FROM_LOGIN, false)
    binding.run {
      logOutImageView.setOnClickListener {
        showLogoutAlert()
      }
      refreshButton.setOnClickListener {
        fragment?.restoreInitialState()
      }
      settingsImageView.setOnClickListener {
        // If getInstance returns null, the settings tap does nothing.
        UrlPickerDialog.getInstance()?.run {
          isCancelable = true
          show(supportFragmentManager, UrlPickerDialog.TAG)
        }
      }
    }
    // Each UrlSelectedEvent resets the fragment the same way the refresh button does.
    RxDisposableManager.addDisposable(this, RxBusBuilder.create(UrlSelectedEvent::class.java).subscribe {
      fragment?.restoreInitialState()
    })
    fragment = CalneNoFragment.newInstance(isFromLogin)
    // replace removes whatever fragment the container held, including one restored by the system,
    // so the field matches the fragment on screen.
    supportFragmentManager.beginTransaction().replace(R.id.container, fragment!!, CalneNoFragment.TAG)
      .commit()
    // With no VPN, the pin-expiry check always runs. A missing resources directory adds
    // getOVPNFiles, and an existing one adds checkVersionStatus instead. With a VPN connected,
    // none of these run.
    if (!isConnectedWithVPN()) viewModel.checkPinExpiry(this, null, 1)
    if (!isDirectoryExists() && !isConnectedWithVPN()) viewModel.getOVPNFiles(this, 1)
    if (isDirectoryExists() && !isConnectedWithVPN()) viewModel.checkVersionStatus(this, 1)
  }

  private fun isDirectoryExists(): Boolean {
    val path =
      cacheDir.toString() + File.separator + "resources"
    // Only a directory counts; a plain file named resources gives false.
    return File(path).isDirectory
  }

  private fun initToolBar(toolbar: Toolbar, title: String) {
    setSupportActionBar(toolbar)
    supportActionBar?.run { setTitle(title) }
  }

  private fun showLogoutAlert() {
    AlertDialog.Builder(this).apply {
      setTitle(R.string.alert)
      setMessage(R.string.logout_message)
      setIcon(R.drawable.ic_warning)
      setPositiveButton("Yes") { dialog, which ->
        fragment?.stopVpn()
        viewModel.logout(context, 1)
      }
      setNegativeButton("No") { dialog, which ->
      }
      // Not cancelable, so the user must pick Yes or No.
      create().apply { setCancelable(false) }.show()
    }
  }

  private fun setUpObservers() {
    viewModel.toastMessage.observe(activity,
      Observer<String> { msg -> showToast(msg) })
    viewModel.showLoader.observe(activity,
      Observer<Boolean> { if (it) showLoader() else hideLoader() })
    viewModel.logoutSuccess.observe(activity, Observer<Boolean> {
      // Only true navigates; false leaves the user on this screen.
      if (it) navigateToLogin()
    })
    viewModel.showDownloadingLoader.observe(activity,
      Observer<Boolean> { if (it) showDownloadingLoader() else hideDownloadingLoader() })
  }

  private fun navigateToLogin() {
    startActivity(LoginActivity.newIntent(context))
    // Finishing keeps the home screen off the back stack behind login.
    finish()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Releases the bus subscription registered against this activity in onCreate.
    RxDisposableManager.unsubscribe(this)
  }

}
