/*
 * Caches one post row's views, each looked up once when the holder is built, and keeps the video
 * player bound to that row. The player is assigned from outside the holder. releasePlayer frees it
 * before a rebind replaces it. toggleVideoVolume switches that same player between silent and full
 * volume and swaps the mute icon to match.
 */
package com.priteza.unlimited.profile

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.priteza.unlimited.R

import de.hdodenhof.circleimageview.CircleImageView

/*
 * The view holder class to hold post views.
 */
class PostsViewHolder(v : View) : RecyclerView.ViewHolder(v) {

    val tvCaption = v.findViewById<TextView>(R.id.message)
    val tvUserName = v.findViewById<TextView>(R.id.name)
    val tvDate = v.findViewById<TextView>(R.id.username)
    val ivProfilePhoto = v.findViewById<CircleImageView>(R.id.profile_image)
    val ivPostPhoto = v.findViewById<ImageView>(R.id.photo)
    val ivPostComment = v.findViewById<ImageView>(R.id.ivComment)
    val ivPostOptions = v.findViewById<ImageView>(R.id.ivEllipsis)
    val ivLikePost = v.findViewById<ImageView>(R.id.ivLike)
    val likeCount = v.findViewById<TextView>(R.id.like_count)
    val ivRatePost = v.findViewById<ImageView>(R.id.ivRate)
    val ivMoreOptions = v.findViewById<ImageView>(R.id.ivMoreOptions)
    val tvRatings = v.findViewById<TextView>(R.id.tvRating)
    val vvVideo = v.findViewById<PlayerView>(R.id.vvVideo)
    val ivMute = v.findViewById<ImageView>(R.id.ivMute)
    val tvTag = v.findViewById<TextView>(R.id.tvTags)


    /**
     * Assigned from outside the holder, since no method here creates it, so it stays uninitialized
     * until binding code sets it.
     */
    lateinit var player : SimpleExoPlayer

    /**
     * Releases the player this holder built last, if any, so a rebind that builds the next one
     * leaves no player running behind it.
     */
    fun releasePlayer() {
        if (::player.isInitialized) player.release()
    }

    fun toggleVideoVolume() {
        // Only an exact 0f counts as muted: 0f becomes 1f and shows ic_volume_off, while any other
        // level, even 0.5f, drops to 0f and shows ic_volume_on.
        if (player.volume == 0f) {
            player.volume = 1f
            ivMute.setImageResource(R.drawable.ic_volume_off)
        } else {
            player.volume = 0f
            ivMute.setImageResource(R.drawable.ic_volume_on)
        }
    }
}
