/*
 * Binds a list of Swim items to image-only grid cells and reports cell clicks through the optional
 * clickListener. Each bind loads the item's imageurl with Glide, center-cropped into the cell.
 * Glide shows the placeholder first, then a thumbnail at a tenth of full size, then the full
 * image. The adapter holds the caller's list itself, and positions passed to the listener index
 * into that list.
 */
package com.priteza.unlimited.swim

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.priteza.unlimited.R

class SwimAdapter(private val context: Context?, private val items: ArrayList<Swim>) :
    RecyclerView.Adapter<SwimAdapter.ViewHolder>() {

    var clickListener: ItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_swim, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // With a null context nothing is loaded, and a recycled cell keeps the image it last
        // showed.
        if (context != null) {
            Glide.with(context)
                .load(item.imageurl)
                .thumbnail(0.1f)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(holder.ivSwimImage)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val ivSwimImage: ImageView = itemView.findViewById(R.id.ivSwimImage)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // A click during a layout change can find no position; it is dropped instead of
            // passing NO_POSITION (-1) to the listener.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                clickListener?.onItemClick(view, adapterPosition)
            }
        }
    }

    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
