/*
 * Gives the home screen's code its log-out, refresh and settings views, found once by id when the
 * binding is built, plus a slot for its TpViewModel.
 */
package com.calneno.app.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.databinding.DataBindingComponent
import com.calneno.app.R
import com.calneno.tpui.tphome.TpViewModel

/**
 * The binding of layout/activity_calneno.
 */
class ActivityCalnenoBinding(bindingComponent: DataBindingComponent?, root: View) :
    LayoutBinding(bindingComponent, root) {
    /**
     * The lookups run in the constructor, and assigning to a non-null property throws if the
     * layout lacks the id.
     */
    val logOutImageView: ImageView = root.findViewById(R.id.logOutImageView)
    val refreshButton: Button = root.findViewById(R.id.refreshButton)
    val settingsImageView: ImageView = root.findViewById(R.id.settingsImageView)
    var viewModel: TpViewModel? = null
}
