/*
 * Shows a fixed list of Comment objects in a RecyclerView, one activity_comments_row per comment.
 * onCreateViewHolder inflates a row into a CommentsViewHolder. onBindViewHolder fills in the
 * comment text and username, makes the avatar open ProfileActivity, and sets the avatar image. The
 * image comes from the comment's URL through Glide, or is a drawable built from the username's
 * initial. The adapter only reads the list by index and size.
 */
package com.priteza.unlimited.comments

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.priteza.unlimited.R
import com.priteza.unlimited.profile.ProfileActivity
import com.priteza.unlimited.util.DefaultAvatarDrawable
import com.priteza.unlimited.util.EveryWaverColorUtils

class PostCommentsAdapter(val context: Context, val items: List<Comment>) : RecyclerView.Adapter<CommentsViewHolder>() {
    override fun onBindViewHolder(holder: CommentsViewHolder, position: Int) {
        val comment = items[position]

        holder.tvComment?.text = comment.text
        holder.tvUsername?.text = comment.username
        // The listener is replaced on every bind because holders are recycled. It reads items at
        // the position captured when the row was bound and passes that comment's profileId as the
        // "profile_id" extra.
        holder.ivProfilePhoto.setOnClickListener {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("profile_id", items[position].profileId)
            context.startActivity(intent)
        }
        // Each branch sets an image, because a recycled holder may still show another comment's
        // avatar.
        if (comment.profileImageUrl.isNotEmpty()) {
            Glide.with(context)
                    .load(comment.profileImageUrl)
                    .placeholder(R.drawable.no_photo)
                    .centerCrop()
                    .into(holder.ivProfilePhoto)
        } else {
            // No photo: draw the username's initial on a gradient derived from the username
            val color =
                    EveryWaverColorUtils.colorFromString(comment.username)
            // The same base color, with factors 0.9 and 1.1, gives the two ends of the avatar
            // gradient.
            val gradientColor1 = EveryWaverColorUtils.changeColorBrightness(color, 0.9)
            val gradientColor2 = EveryWaverColorUtils.changeColorBrightness(color, 1.1)
            // Only the first character is shown, upper-cased. A null or empty username shows "?".
            val initial =
                    if (!comment.username.isNullOrEmpty()) {
                        comment.username!!.substring(0, 1).uppercase()
                    } else {
                        "?"
                    }
            val phDrawable =
                    DefaultAvatarDrawable(
                            context,
                            initial,
                            gradientColor1,
                            gradientColor2
                    )
            holder.ivProfilePhoto.setImageDrawable(phDrawable)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentsViewHolder {
        // attachToRoot is false, so RecyclerView adds the row itself, while parent still supplies
        // the row's layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.activity_comments_row, parent, false)
        return CommentsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
