/*
 * Each row inflates item_device and shows one BleBindBean's name and MAC. Taps go to the single
 * listener set with setOnItemClick, which receives the tapped view and position; a later call
 * replaces the listener, and while none is set taps do nothing.
 */
package com.evronia.iheartspo2.vip.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evronia.iheartspo2.vip.R
import com.evronia.iheartspo2.vip.mvp.model.bean.BleBindBean

/**
 * Shows the very list it is given: callers change that list in place and call
 * notifyDataSetChanged.
 */
class DeviceAdapter(private val context: Context, private val list: ArrayList<BleBindBean>) :
    RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    private var onItemClick: ((view: View, position: Int) -> Unit)? = null

    fun setOnItemClick(listener: (view: View, position: Int) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_devicename.text = list[position].name
        holder.tv_mac.text = list[position].mac
        // The position is read from adapterPosition when the tap happens, not captured at bind
        // time, so a row shifted by later inserts or removals reports where it is now.
        holder.itemView.setOnClickListener { onItemClick?.invoke(it, holder.adapterPosition) }
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tv_devicename: TextView = view.findViewById(R.id.tv_devicename)
        val tv_mac: TextView = view.findViewById(R.id.tv_mac)
    }
}
