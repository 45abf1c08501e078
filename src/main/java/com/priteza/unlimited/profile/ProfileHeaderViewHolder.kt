package com.priteza.unlimited.profile

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.priteza.unlimited.R

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Holds the profile header row's views, each resolved once when the holder is created and handed
 * out as public properties, so binding code never repeats the lookups.
 */
class ProfileHeaderViewHolder (v : View) : RecyclerView.ViewHolder(v) {

    val tvFullname = v.findViewById<TextView>(R.id.profileFullname)
    val ivProfilePhoto = v.findViewById<CircleImageView>(R.id.profilePhoto)
    val tvPostCount = v.findViewById<TextView>(R.id.tvPostsCount)
    val tvFollowersCount = v.findViewById<TextView>(R.id.tvFollowersCount)
    val tvFollowingCount = v.findViewById<TextView>(R.id.tvFollowingCount)
    val tvRating = v.findViewById<TextView>(R.id.profilePatternType)
    val btnFollow = v.findViewById<Button>(R.id.btnFollow)
    val tvBattleRecord = v.findViewById<TextView>(R.id.tvBattleRecord)
}
