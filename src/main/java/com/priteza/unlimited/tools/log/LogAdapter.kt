/*
 * Turns a list of Event records into RecyclerView rows that show a type label and icon, a
 * description, a formatted date and an optional photo. onBindViewHolder does all the per-row work,
 * reading the event at the bound position. For free accounts, rows from index 100 on show only the
 * date and an upgrade icon. Each ViewHolder forwards taps on its row to the single listener set
 * through setClickListener, passing the adapter position.
 */
package com.priteza.unlimited.tools.log

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Event
import de.hdodenhof.circleimageview.CircleImageView
import java.text.SimpleDateFormat
import java.util.Date

/**
 * isFree decides whether the row cap in onBindViewHolder applies; context is used to inflate rows
 * and also to load images with Glide and drawables.
 */
class LogAdapter(
    private val context : Context,
    private val mData : List<Event>,
    val isFree: Boolean
) : RecyclerView.Adapter<LogAdapter.ViewHolder>() {
    private val mInflater : LayoutInflater
    private var mClickListener : ItemClickListener? = null
    /**
     * Scratch value shared by all binds; it is overwritten at the start of every onBindViewHolder
     * before it is shown, so no row displays another row's date.
     */
    private var dateString : String? = null

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : ViewHolder {
        val view = mInflater.inflate(R.layout.row_log, parent, false)
        return ViewHolder(view)
    }

    // binds the data to the TextView in each row
    override fun onBindViewHolder(holder : ViewHolder, position : Int) {

        if (mData[position].date == null) {
            dateString = "Date Unavailable"
        }
        else {
            // The date is read as epoch milliseconds and formatted in the device's default time
            // zone and locale, so a value of 0 shows as 01/01/1970 in UTC but as 12/31/1969 in
            // zones west of it.
            val sdf = SimpleDateFormat("MM/dd/yyyy")
            val netDate = Date(mData[position].date!!)
            dateString = sdf.format(netDate)
        }

        if (mData[position].imageUrl.isNotEmpty()) {
            // Glide first shows a copy at one tenth of the full size through thumbnail(0.1f), then
            // replaces it with the centre-cropped full image.
            Glide.with(context)
                .load(mData[position].imageUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.ivPhoto)
        } else {
            // A recycled row must not keep the photo of the event it showed before.
            Glide.with(context).clear(holder.ivPhoto)
        }

        // free accounts only see the details of the first 100 entries
        if (position >= 100 && isFree) {
            // Positions are zero-based, so index 99 is the last full row and index 100, the 101st
            // entry, is the first reduced one; when isFree is false this branch is never taken.
            holder.tvLogType.text = ""
            holder.tvLogDescription.text = ""
            holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_upgrade))
            holder.tvLogDate.text = dateString!!
        } else {
            // Only the eight listed type keys set a label and icon; the wolf and rag events each
            // use separate keys for their start and end.
            when (mData[position].type) {
                "haircut" -> {
                    holder.tvLogType.text = "Hair Cut"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_haircut))
                }
                "brush_session" -> {
                    holder.tvLogType.text = "Brush Session"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_brush_tools))
                }
                "growth" -> {
                    holder.tvLogType.text = "Growth"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_growth))
                }
                "wolf_start" -> {
                    holder.tvLogType.text = "Wolf Started"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wolf_start))
                }
                "wolf_end" -> {
                    holder.tvLogType.text = "Wolf Ended"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wolf_end))
                }
                "rag_up" -> {
                    holder.tvLogType.text = "Ragged Up"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_durag))
                }
                "unrag" -> {
                    holder.tvLogType.text = "Unragged"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_unrag))
                }
                "wash" -> {
                    holder.tvLogType.text = "Wash"
                    holder.ivIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_wash))
                }
            }
            holder.tvLogDescription.text = mData[position].description
            holder.tvLogDate.text = dateString!!
        }
    }

    // total number of rows
    override fun getItemCount() : Int {
        return mData.size
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        /**
         * The row_log ids tvRewardName and tvRewardDescription hold the event's type label and its
         * description.
         */
        internal var tvLogType : TextView = itemView.findViewById<View>(R.id.tvRewardName) as TextView
        internal var tvLogDescription : TextView = itemView.findViewById(R.id.tvRewardDescription)
        internal var ivIcon : ImageView = itemView.findViewById(R.id.ivEventIcon)
        internal var tvLogDate : TextView = itemView.findViewById(R.id.tvEventDate)
        internal var ivPhoto : CircleImageView = itemView.findViewById(R.id.ivEventPhoto)

        override fun onClick(view : View) {
            // Taps are ignored until setClickListener has been called; adapterPosition can be
            // RecyclerView.NO_POSITION when the row has been removed but the layout has not yet
            // updated.
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }

        init {
            // Each holder registers itself as the click handler, so the click wiring is done once
            // per inflated row rather than on every bind.
            itemView.setOnClickListener(this)
        }
    }

    // receives click events on rows
    interface ItemClickListener {
        fun onItemClick(view : View, position : Int)
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener : ItemClickListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        mClickListener = itemClickListener
    }

    init {
        // Runs after the constructor properties are set, so context is available for the inflater
        // that onCreateViewHolder uses.
        mInflater = LayoutInflater.from(context)
    }
}
