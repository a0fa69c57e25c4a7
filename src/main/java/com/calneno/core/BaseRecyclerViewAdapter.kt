/*
 * Generic RecyclerView adapter base keeping items in one list, counting them for the view and
 * giving subclasses an optional click listener.
 */
package com.calneno.core

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerViewAdapter<T> : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    protected var itemClickListener: OnItemClickListener? = null

    protected var list: ArrayList<T> = ArrayList()

    fun addItems(items: ArrayList<T>) {
        list.addAll(items)
        reload()
    }

    /**
     * Does not reload; a later addItems or clear refreshes the view.
     */
    fun addItem(item: T) {
        list.add(item)
    }

    fun getItems() = list

    open fun clear() {
        list.clear()
        reload()
    }

    fun getItem(position: Int): T? = list[position]


    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.itemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int = list.size

    protected fun reload() {
        // Posted to the main looper, so reload may be called from any thread.
        Handler(Looper.getMainLooper()).post {
            notifyDataSetChanged()
        }
    }
}
