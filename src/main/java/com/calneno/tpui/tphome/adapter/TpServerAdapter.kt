/*
 * Shows a RecyclerView list of servers, each row with a country name, a Glide-loaded flag, and a
 * button and background that reflect whether the server is connected. The adapter inflates
 * item_server rows. onBindViewHolder passes the item at each position from the base adapter's
 * getItem to ServerViewHolder.setUpView. A tap anywhere on a row goes with its adapter position to
 * the base class's itemClickListener.
 */
package com.calneno.tpui.tphome.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.calneno.app.R
import com.calneno.app.model.Server
import com.calneno.core.BaseRecyclerViewAdapter

class TpServerAdapter: BaseRecyclerViewAdapter<Server>()  {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_server, parent, false)
        return ServerViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only ServerViewHolder is created by this adapter, so the check passes for every row.
        if(holder is ServerViewHolder) {
            holder.setUpView(getItem(position))
        }
    }

    inner class ServerViewHolder(itemView: View)
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val textView = itemView.findViewById<AppCompatTextView>(R.id.serverNameTextView)
        private val flagImage = itemView.findViewById<AppCompatImageView>(R.id.flagImage)
        private val itemContainerLayout = itemView.findViewById<ConstraintLayout>(R.id.itemContainerLayout)
        private val connectButton = itemView.findViewById<AppCompatImageButton>(R.id.connectButton)
        init {
            // Only itemView gets the listener; connectButton gets none here.
            itemView.setOnClickListener(this)
        }

        fun setUpView(item: Server?) {
            // A null item leaves the row as it was last bound, so a recycled row keeps its
            // previous server.
            item?.let {
                // Both branches set both the image and the background, so a recycled row never
                // keeps the look of its previous server.
                if(item.isConnected){
                    connectButton.setImageResource(R.drawable.button_disconnected)
                    itemContainerLayout.setBackgroundResource(R.drawable.connect_bg)
                }else{
                    connectButton.setImageResource(R.drawable.button_connected)
                    itemContainerLayout.setBackgroundResource(R.drawable.disconnect_bg)
                }
                textView.text = item.country
                // Glide shows ic_web until the flag loads and crops the flag to fill the view.
                Glide.with(flagImage.context)
                    .load(item.flagUrl)
                    .centerCrop()
                    .placeholder(R.drawable.ic_web)
                    .into(flagImage)
            }
        }

        override fun onClick(v: View) {
            // adapterPosition can be RecyclerView.NO_POSITION after the item is removed, and the
            // listener receives that value unchanged; with no listener set, the tap is ignored.
            itemClickListener?.onItemClick(adapterPosition, v)
        }
    }
}
