package com.calneno.app.databinding

import android.view.View
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding

/**
 * Written by hand in place of the data binding compiler's output: the app's layouts bind no
 * expressions, so a binding only exposes views and holds its view model.
 */
abstract class LayoutBinding(bindingComponent: DataBindingComponent?, root: View) :
    ViewDataBinding(bindingComponent, root, 0) {
    /**
     * False tells the caller no variable was set: layouts declare none, and viewModel is a plain
     * property.
     */
    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() {}

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun invalidateAll() {}

    /**
     * With no expressions there is never anything pending to execute.
     */
    override fun hasPendingBindings() = false
}
