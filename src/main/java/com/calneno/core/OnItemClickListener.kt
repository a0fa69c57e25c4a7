/*
 * Callback interface for passing a clicked item's position and view to a handler.
 */
package com.calneno.core

import android.view.View

interface OnItemClickListener {
    fun onItemClick(position: Int, view: View)
}
