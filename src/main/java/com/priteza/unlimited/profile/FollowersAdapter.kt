package com.priteza.unlimited.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Waver

/**
 * Rows follow the given list by index, and holders report adapterPosition, so the click listener
 * can index into the same list.
 */
class FollowersAdapter(context: Context, mData: List<Waver>) : RecyclerView.Adapter<FollowersAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater
    private var mData: List<Waver>
    private var mClickListener: ItemClickListener? = null
    private val context: Context

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.row_waver, parent, false)
        return ViewHolder(view)
    }

    // binds the data to TextViews in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (mData[position].username != null) {
            holder.tvUsername.text = mData[position].username
        } else holder.tvUsername.text = ""
        // The full name appears only when both parts exist, joined by one space: "A" and "B" give
        // "A B".
        if (mData[position].firstName != null && mData[position].lastName != null) {
            holder.tvFullname.text = mData[position].firstName + " " + mData[position].lastName
        } else holder.tvFullname.text = ""
        if (mData[position].accountType != null) {
            var badge = ""
            // Matching ignores case, so "Elite" and "ELITE" both get the diamond; any other type
            // sets an empty badge.
            when (mData[position].accountType!!.toLowerCase()) {
                "elite" -> badge = "💎"
                "spin" -> badge = "\uD83C\uDF0A"
            }
            holder.tvAccountType.text = badge
        } else holder.tvAccountType.text = ""
        // The placeholder shows until the image loads; with no URL, the row's earlier load is
        // cleared, so a recycled row shows no other waver's photo.
        if (mData[position].imageUrl != null) {
            Glide.with(context).load(mData[position].imageUrl)
                    .placeholder(R.drawable.no_photo)
                    .centerCrop()
                    .into(holder.ivWaverPhoto)
        } else Glide.with(context).clear(holder.ivWaverPhoto)
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvUsername: TextView
        internal var tvFullname: TextView
        internal var ivWaverPhoto: ImageView
        internal var tvAccountType: TextView
        override fun onClick(view: View) {
            if (mClickListener != null) {
                mClickListener!!.onItemClick(view, adapterPosition)
            }
        }

        init {
            tvUsername = itemView.findViewById(R.id.tvUsername)
            tvFullname = itemView.findViewById(R.id.tvFullName)
            ivWaverPhoto = itemView.findViewById(R.id.ivRewardPhoto)
            tvAccountType = itemView.findViewById(R.id.tvAccountType)
            // The whole row is the click target, not just one child view.
            itemView.setOnClickListener(this)
        }
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    // the host implements this method to respond to click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    // data is passed into the constructor
    init {
        mInflater = LayoutInflater.from(context)
        // Kept for Glide.with, which ties image loads to this context.
        this.context = context
        this.mData = mData
    }
}
