/*
 * Lists images loaded with Glide and marks the item whose isSet is true with a check. Selection is
 * single-choice: a tap clears isSet on every item, sets it on the tapped one, reports the position
 * to the DialogListener and redraws the list. The Images objects are changed in place, so any
 * other holder of the same list sees the new selection.
 */
package com.mellador.tarixtest.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.mellador.tarixtest.R
import com.mellador.tarixtest.listener.DialogListener
import com.mellador.tarixtest.model.Images

class BottomDialogAdapter(private var imgList: List<Images>, private var listener: DialogListener) :
    RecyclerView.Adapter<BottomDialogAdapter.BottomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomViewHolder {
        return BottomViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_bottom_sheet, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return imgList.size
    }

    override fun onBindViewHolder(holder: BottomViewHolder, position: Int) {
        Glide.with(holder.itemView.context)
            .load(imgList[position].image)
            .into(holder.itemView.findViewById<ImageView>(R.id.imgFromGallery))

        // A selected item shows the check text at 0.6 alpha and the icon at full alpha; an
        // unselected item has both fully transparent.
        if (imgList[position].isSet) {
            holder.itemView.findViewById<TextView>(R.id.tvChecked).alpha = 0.6f
            holder.itemView.findViewById<ImageView>(R.id.imgChecked).alpha = 1f
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvChecked).alpha = 0f
            holder.itemView.findViewById<ImageView>(R.id.imgChecked).alpha = 0f
        }

        // The listener captures the bind position, and the full redraw rebinds every row, so each
        // position stays current.
        holder.itemView.findViewById<ImageView>(R.id.imgFromGallery).setOnClickListener {
            for (i in 0 until imgList.size) {
                imgList[i].isSet = false
            }
            imgList[position].isSet = true
            // The listener is told before the redraw, so it sees the flags already updated.
            listener.setCheckedItem(position)
            notifyDataSetChanged()
        }
    }

    class BottomViewHolder(v: View) : RecyclerView.ViewHolder(v)
}
