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

    /**
     * Each view is looked up once when the holder is created, so rebinding a recycled row needs no
     * further findViewById calls.
     */
    private val tvCaption = v.findViewById<TextView>(R.id.message)
    private val tvUserName = v.findViewById<TextView>(R.id.name)
    private val tvFullName = v.findViewById<TextView>(R.id.username)
    private val ivProfilePhoto = v.findViewById<CircleImageView>(R.id.profile_image)
    private val ivPostPhoto = v.findViewById<ImageView>(R.id.photo)
    private val ivPostComment = v.findViewById<ImageView>(R.id.ivComment)
    private val ivPostOptions = v.findViewById<ImageView>(R.id.ivEllipsis)
    private val ivLikePost = v.findViewById<ImageView>(R.id.ivLike)
    private val likeCount = v.findViewById<TextView>(R.id.like_count)
    private val ivRatePost = v.findViewById<ImageView>(R.id.ivRate)
    private val ivMoreOptions = v.findViewById<ImageView>(R.id.ivMoreOptions)
    private val tvRatings = v.findViewById<TextView>(R.id.tvRating)
    private val vvVideo = v.findViewById<PlayerView>(R.id.vvVideo)
    private val ivMute = v.findViewById<ImageView>(R.id.ivMute)
    private val tvTag = v.findViewById<TextView>(R.id.tvTags)

    fun getTvCaption() : TextView = tvCaption
    fun getTvUserName() : TextView = tvUserName
    fun getTvFullName() : TextView = tvFullName
    fun getIvProfilePhoto() : CircleImageView = ivProfilePhoto
    fun getIvPostPhoto() : ImageView = ivPostPhoto
    fun getIvPostComment() : ImageView = ivPostComment
    fun getIvPostOptions() : ImageView = ivPostOptions
    fun getIvLikePost() : ImageView = ivLikePost
    fun getLikeCount() : TextView = likeCount
    fun getIvRatePost() : ImageView = ivRatePost
    fun getIvMoreOptions() : ImageView = ivMoreOptions
    fun getTvRatings() : TextView = tvRatings
    fun getVvVideo(): PlayerView = vvVideo
    fun getIvMute(): ImageView = ivMute
    fun getTvTag(): TextView = tvTag

    /**
     * This must be assigned before toggleVideoVolume runs; reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    lateinit var player : SimpleExoPlayer

    /**
     * Volume has two states: exactly 0 goes to 1, and any other value, including a partial volume,
     * goes to 0. The icon is set to ic_volume_off after unmuting and ic_volume_on after muting.
     */
    fun toggleVideoVolume() {
        if (player.volume == 0f) {
            player.volume = 1f
            ivMute.setImageResource(R.drawable.ic_volume_off)
        } else {
            player.volume = 0f
            ivMute.setImageResource(R.drawable.ic_volume_on)
        }
    }
}
