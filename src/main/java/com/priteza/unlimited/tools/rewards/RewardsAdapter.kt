package com.priteza.unlimited.tools.rewards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Reward

/**
 * Shows each Reward as a row with its name, description and image. Row clicks go to an optional
 * ItemClickListener.
 */
class RewardsAdapter internal constructor(context: Context, mData: List<Reward>) :
    RecyclerView.Adapter<RewardsAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater
    private val mData: List<Reward>
    private var mClickListener: ItemClickListener? = null
    private val context: Context

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.row_reward, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the views in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reward: Reward = mData.get(position)
        holder.tvRewardName.setText(reward.name)
        holder.tvRewardDescription.setText(reward.description)
        // Glide first shows a thumbnail at 10% of the full size, then the full image,
        // center-cropped into the row.
        Glide.with(context)
            .load(mData.get(position).imageurl)
            .thumbnail(0.1f)
            .centerCrop()
            .into(holder.ivRewardPhoto)
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        internal var tvRewardName: TextView
        internal var tvRewardDescription: TextView
        internal var ivRewardPhoto: ImageView

        override fun onClick(view: View) {
            // With no listener set, clicks are ignored.
            if (mClickListener != null) {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and is passed on unchanged.
                mClickListener!!.onItemClick(view, adapterPosition)
            }
        }

        init {
            tvRewardName = itemView.findViewById(R.id.tvRewardName)
            tvRewardDescription = itemView.findViewById(R.id.tvRewardDescription)
            ivRewardPhoto = itemView.findViewById(R.id.ivRewardPhoto)
            itemView.setOnClickListener(this)
        }
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        this.mClickListener = itemClickListener
    }

    // implemented to respond to row click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    // data is passed into the constructor
    init {
        mInflater = LayoutInflater.from(context)
        this.context = context
        // The list is kept by reference. Later changes to it only show after a notify call on this
        // adapter.
        this.mData = mData
    }
}
