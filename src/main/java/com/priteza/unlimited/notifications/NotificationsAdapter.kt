/*
 * Turns a list of Notification records into RecyclerView rows. Each row comes from
 * row_notification, and its title and message are built from the record's type and senderName. The
 * sender photo is loaded with Glide, and the stored date string is shown as is. Tapping a row
 * passes the view and its adapter position to an optional ItemClickListener that the caller sets.
 */
package com.priteza.unlimited.notifications

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Notification

/**
 * The list is held by reference, and getItemCount reads its size on each call.
 */
class NotificationsAdapter internal constructor(private val context: Context, private val mData: List<Notification>) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater
    private var mClickListener: ItemClickListener? = null

    // inflates the row_notification view
    // from xml layout when needed
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = mInflater.inflate(R.layout.row_notification, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the TextView in each cell
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Each known type builds its title from senderName. Only the rate, battlecomment and
        // comment types show the stored message.
        when (mData[position].type) {
            "battleRequest" -> {
                holder.tvNotificationTitle.text =
                    mData[position].senderName + " sent you a battle request"
                holder.tvNotificationMessage.text =
                    "\uFE0FCheck your battles to accept or decline"

            }
            "follow" -> {
                holder.tvNotificationTitle.text =
                    mData[position].senderName + " followed you"
                holder.tvNotificationMessage.text =
                    "\uFE0FView their profile!"
            }
            "like" -> {
                holder.tvNotificationTitle.text =
                    mData[position].senderName + " liked your photo"
                holder.tvNotificationMessage.text =
                    "\uD83D\uDD25\uFE0F"
            }
            "rate" -> {
                holder.tvNotificationTitle.text =
                    mData[position].senderName + " rated your post"
                holder.tvNotificationMessage.text =
                    mData[position].message
            }

            "battlecomment" -> {
                holder.tvNotificationTitle.text =
                    mData[position].senderName + " commented on your battle"
                // The comment text is wrapped in literal quotes, so a message of hi shows as "hi".
                holder.tvNotificationMessage.text =
                    "\"" + mData[position].message + "\""
            }

            "comment" -> {
                holder.tvNotificationTitle.text =
                    mData[position].senderName + " commented on your photo"
                holder.tvNotificationMessage.text =
                    "\"" + mData[position].message + "\""
            }
            "battleAccept" -> {
                holder.tvNotificationTitle.text =
                    mData[position].senderName + " accepted your battle request"
                holder.tvNotificationMessage.text =
                    "Users can now vote in the battle\uFE0F"
            }
            "battleVote" -> {
                holder.tvNotificationTitle.text =
                    mData[position].senderName + " voted for you in a battle"
                holder.tvNotificationMessage.text =
                    "\uFE0FCheck your battles for results"
            }
        }


        // The no_photo drawable shows while the URL loads. The image is center-cropped to fill the
        // view.
        Glide.with(context)
            .load(mData[position].senderPhotoUrl)
            .placeholder(R.drawable.no_photo)
            .centerCrop()
            .into(holder.ivSenderPhoto)

        holder.tvNotificationDate.text = mData[position].date
    }

    // total number of cells
    override fun getItemCount(): Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvNotificationMessage: TextView
        internal var tvNotificationTitle: TextView
        internal var ivSenderPhoto: ImageView
        internal var tvNotificationDate: TextView

        override fun onClick(view: View) {
            // Clicks are dropped until setClickListener has been called. The position passed on is
            // the holder's current adapter position.
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }

        init {
            // The message and title text views use the ids tvRewardDescription and tvRewardName,
            // which row_notification must define.
            tvNotificationMessage = itemView.findViewById(R.id.tvRewardDescription)
            tvNotificationTitle = itemView.findViewById(R.id.tvRewardName)
            ivSenderPhoto = itemView.findViewById(R.id.ivRewardPhoto)
            tvNotificationDate = itemView.findViewById(R.id.tvNotificationDate)
            itemView.setOnClickListener(this)
        }
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        // Only one listener is kept, and a later call replaces the earlier one.
        this.mClickListener = itemClickListener
    }

    // implemented to respond to click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    init {
        // The inflater is created once from the adapter's context and reused for every row that
        // onCreateViewHolder inflates.
        this.mInflater = LayoutInflater.from(context)
    }
}
