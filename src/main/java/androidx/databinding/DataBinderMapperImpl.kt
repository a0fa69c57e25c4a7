package androidx.databinding

import android.view.View
import com.calneno.app.R
import com.calneno.app.databinding.ActivityCalnenoBinding
import com.calneno.app.databinding.ActivitySplashBinding

/**
 * Written by hand in place of the data binding compiler's output: DataBindingUtil creates it to
 * find the binding class of a layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    /**
     * Each layout id maps to its binding over the inflated root. Any other layout gets null, so a
     * new bound layout needs its own case here.
     */
    override fun getDataBinder(bindingComponent: DataBindingComponent?, view: View, layoutId: Int) =
        when (layoutId) {
            R.layout.activity_splash -> ActivitySplashBinding(bindingComponent, view)
            R.layout.activity_calneno -> ActivityCalnenoBinding(bindingComponent, view)
            else -> null
        }

    override fun getDataBinder(bindingComponent: DataBindingComponent?, views: Array<out View>, layoutId: Int) =
        null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(localId: Int) = null
}
