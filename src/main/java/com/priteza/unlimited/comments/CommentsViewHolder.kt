/*
 * Holds the three views of one comment row, looked up once when the holder is created so
 * PostCommentsAdapter can fill them on every bind.
 */
package com.priteza.unlimited.comments

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.priteza.unlimited.R

import de.hdodenhof.circleimageview.CircleImageView

class CommentsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val ivProfilePhoto: ImageView = view.findViewById<CircleImageView>(R.id.ivRewardPhoto)
    val tvUsername: TextView = view.findViewById(R.id.tvUsername)
    val tvComment: TextView = view.findViewById(R.id.tvComment)
}
