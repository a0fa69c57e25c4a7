/*
 * Gives the splash screen the stored login flag by reading it through SharedPrefUtil with the
 * caller's context.
 */
package com.calneno.tpui.splash

import android.content.Context

import com.calneno.core.BaseViewModel
import com.calneno.util.SharedPrefUtil

class SplashScreenViewModel : BaseViewModel() {
  fun isLoggedIn(context: Context): Boolean {
    return SharedPrefUtil.getLoggedInStatus(context)
  }
}
