/*
 * Binds the splash layout with no views exposed: it only holds a SplashScreenViewModel, null until
 * a caller sets it.
 */
package com.calneno.app.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import com.calneno.tpui.splash.SplashScreenViewModel

/**
 * The binding of layout/activity_splash.
 */
class ActivitySplashBinding(bindingComponent: DataBindingComponent?, root: View) :
    LayoutBinding(bindingComponent, root) {
    var viewModel: SplashScreenViewModel? = null
}
