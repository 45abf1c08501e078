package com.priteza.unlimited.profile

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.priteza.unlimited.R

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Holds the profile header row's views, each resolved once when the holder is created and handed
 * out through plain getters, so binding code never repeats the lookups.
 */
class ProfileHeaderViewHolder (v : View) : RecyclerView.ViewHolder(v) {

    private val tvFullname = v.findViewById<TextView>(R.id.profileFullname)
    private val ivProfilePhoto = v.findViewById<CircleImageView>(R.id.profilePhoto)
    private val tvPostCount = v.findViewById<TextView>(R.id.tvPostsCount)
    private val tvFollowersCount = v.findViewById<TextView>(R.id.tvFollowersCount)
    private val tvFollowingCount = v.findViewById<TextView>(R.id.tvFollowingCount)
    private val tvPattern = v.findViewById<TextView>(R.id.profilePatternType)
    private val btnFollow = v.findViewById<Button>(R.id.btnFollow)
    private val tvBattleRecord = v.findViewById<TextView>(R.id.tvBattleRecord)

    fun getTvFullname() : TextView = tvFullname
    fun getIvProfilePhoto() : CircleImageView = ivProfilePhoto
    fun getTvPostCount() : TextView = tvPostCount
    fun getTvFollowersCount() : TextView = tvFollowersCount
    fun getTvFollowingCount() : TextView = tvFollowingCount
    fun getTvPattern() : TextView = tvPattern
    fun getBtnFollow() : Button = btnFollow
    fun getTvBattleRecord() : TextView = tvBattleRecord
}
