/*
 * Binds a list of VideoCategory entries to RecyclerView rows, each showing one image loaded
 * through Glide. The inflater is created once from the context passed in. Each ViewHolder
 * registers itself as its row's click listener and forwards the adapter position to an optional
 * ItemClickListener. The list is kept as passed in, so the row count follows its size each time it
 * is asked.
 */
package com.priteza.unlimited.providers.youtube

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valronix.waver.tools.VideoCategory
import com.priteza.unlimited.R

class VideoCategoryAdapter internal constructor(private val context: Context?, private var mData: List<VideoCategory>) :
    RecyclerView.Adapter<VideoCategoryAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Stays null until setClickListener is called. Taps made before then are ignored through the
     * safe call.
     */
    private var mClickListener: ItemClickListener? = null

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.row_video_category, parent, false)
        return ViewHolder(view)
    }

    // loads the category image into the ImageView of each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The image is requested only when both the URL and the context exist. thumbnail(0.1f)
        // first shows a copy at one tenth of the target size, and the placeholder drawable appears
        // while loading.
        if (mData[position].imageurl != null && this.context != null) {
            Glide.with(this.context)
                .load(mData[position].imageurl)
                .thumbnail(0.1f)
                .placeholder(R.drawable.placeholder).into(holder.ivVideoCategory)
        }
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var ivVideoCategory: ImageView = itemView.findViewById(R.id.ivVideoCategory)

        override fun onClick(view: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being removed.
            // The listener receives that value unchanged.
            mClickListener?.onItemClick(view, adapterPosition)
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    /**
     * The host implements this to learn which row was tapped, by its position in the data list.
     */
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
