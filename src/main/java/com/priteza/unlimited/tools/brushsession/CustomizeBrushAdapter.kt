package com.priteza.unlimited.tools.brushsession

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Brush

/**
 * Context may be null; rows are then inflated from the parent's context and images are skipped,
 * but titles are still bound.
 */
class CustomizeBrushAdapter(
    private val context: Context?,
    private var mData: MutableList<Brush>) : RecyclerView.Adapter<CustomizeBrushAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater? = context?.let { LayoutInflater.from(it) }
    private var mClickListener: ItemClickListener? = null

    // inflates the cell layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = (mInflater ?: LayoutInflater.from(parent.context)).inflate(R.layout.row_brush, parent, false)
        return ViewHolder(view)
    }

    // binds the brush image and title to each cell
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The title is bound only when imageurl is non-null.
        if (mData[position].imageurl != null) {
            if (context != null) {
                Glide.with(context)
                    .load(mData[position].imageurl)
                    .thumbnail(0.1f)
                    .placeholder(R.drawable.placeholder)
                    .into(holder.ivBrush) // The ImageView object to load the image into
            }
            holder.tvBrushName.text = mData[position].title
        }
    }

    // total number of cells
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var ivBrush: ImageView = itemView.findViewById(R.id.ivVideoCategory)
        internal var tvBrushName: TextView = itemView.findViewById(R.id.tvBrushName)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition can be NO_POSITION (-1) during a layout change, and the listener
            // receives it unchanged.
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }


    // the listener implements this method to respond to click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
