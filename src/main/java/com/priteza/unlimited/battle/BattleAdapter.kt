/*
 * Binds a list of Battle records to row_battle rows in a RecyclerView. onBindViewHolder builds
 * each row from one Battle: a versus title, a type label, two images loaded with Glide, a
 * votes-left count, and a leader or tie line computed from vote counts. When the signed-in
 * Firebase user takes part in a battle that is neither active nor accepted, it overwrites those
 * texts with the request status. Each ViewHolder catches row clicks and forwards the position to
 * the listener set through setClickListener, if there is one.
 */
package com.priteza.unlimited.battle

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Battle

/**
 * The context is used both to inflate rows and as the owner of the Glide requests.
 */
class BattleAdapter(private val context: Context, private val mData: List<Battle>) :
    RecyclerView.Adapter<BattleAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mClickListener: ItemClickListener? = null

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view = mInflater.inflate(R.layout.row_battle, parent, false)
        return ViewHolder(
            view
        )
    }

    // binds the data to the views in each row
    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {
        val  battle= mData[position]
        holder.tvVersus.text = battle.senderName + " vs " + battle.receiverName
        // A type string that is not recognised gives an empty label rather than failing.
        val battleType = when (mData[position].type) {
            "fourway" -> "Four Way Battle"
            "killshot" -> "Killshot Battle"
            "video" -> "Video Battle"
            else -> ""
        }
        holder.tvBattleType.text = battleType
        // Video battles show the participants' cover images, and every other type shows their
        // profile photos. thumbnail(0.1f) first shows the image at a tenth of its size while the
        // full image loads.
        if (battle.type != "video") {
            Glide.with(context)
                .load(mData[position].senderPhotoUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.ivSenderPhoto);
            Glide.with(context)
                .load(mData[position].receiverPhotoUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.ivReceiverPhoto);
        } else {
            Glide.with(context)
                .load(mData[position].senderCoverUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.ivSenderPhoto);
            Glide.with(context)
                .load(mData[position].receiverCoverUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.ivReceiverPhoto);
        }

        // An inactive battle clears the label. An active one below threshold shows the gap: a
        // threshold of 10 with 7 voters gives "3" above "Votes Left". At or above threshold the
        // text is left as it is.
        if (!battle.isActive) holder.tvVotesLeft.text =
            "" else if (battle.voters.size < battle.threshold) {
            holder.tvVotesLeft.text =
                (battle.threshold - battle.voters.size).toString() + "\nVotes Left"
        }

        var senderCtr = 0
        var receiverCtr = 0
        // without per-side vote lists, count the shared votes list
        if (battle.senderVotes.isEmpty() && battle.receiverVotes.isEmpty()) {
            for (vote in battle.votes) {
                // Each vote is matched against the two profile ids, and a vote equal to neither is
                // not counted.
                if (vote == battle.senderProfile) senderCtr += 1 else if (vote == battle.receiverProfile) receiverCtr += 1
            }
        } else {
            senderCtr = battle.senderVotes.size
            receiverCtr = battle.receiverVotes.size
        }

        val wonBy: String
        // complete starts the tie text, and wonBy joins the leader's name to the margin. Both
        // depend on whether the battle is still active.
        val complete = if (battle.isActive) {
            wonBy = " leads by "
            "Currently "
        } else {
            wonBy = " won by "
            "Battle "
        }
        // An active battle at 5 to 3 reads "<senderName> leads by 2", and an inactive one at 4 to
        // 4 reads "Battle tied at 4".
        if (senderCtr > receiverCtr) {
            holder.tvBattleLeader.text =
                battle.senderName + wonBy + (senderCtr - receiverCtr).toString()
        } else if (receiverCtr > senderCtr) {
            holder.tvBattleLeader.text =
                battle.receiverName + wonBy + (receiverCtr - senderCtr).toString()
        } else {
            holder.tvBattleLeader.text = "$complete" + "tied at $senderCtr"
        }
        // Rows are recycled, so the colour is reset to the type label's colours here. This undoes
        // the red set below for pending requests.
        holder.tvBattleLeader.setTextColor(holder.tvBattleType.textColors)

        // This applies only to a participant in a battle that is neither active nor accepted. The
        // sender sees they are waiting on the opponent, the receiver sees that their answer is
        // awaited, and the receiver's type label keeps its text.
        if (battle.senderProfile == FirebaseAuth.getInstance().currentUser?.uid || battle.receiverProfile == FirebaseAuth.getInstance().currentUser?.uid) {
            if (!battle.isActive) {
                holder.tvVotesLeft.text = ""
                if (!battle.isAccepted) {
                    holder.tvBattleLeader.setTextColor(Color.RED)
                    if(battle.senderProfile == FirebaseAuth.getInstance().currentUser?.uid){
                        holder.tvVersus.text = "You requested"
                        holder.tvBattleLeader.text = "Waiting for opponent"
                        holder.tvBattleType.text =  "$battleType with ${battle.receiverName}"

                    }
                    else{
                        holder.tvVersus.text = battle.senderName + " requested"
                        holder.tvBattleLeader.text = "Waiting for your response"

                    }
                }

            }

        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        internal var tvVersus: TextView = itemView.findViewById(R.id.tvVersus)
        internal var tvBattleLeader: TextView = itemView.findViewById<TextView>(R.id.tvBattleLeader)
        internal var tvVotesLeft: TextView = itemView.findViewById(R.id.tvVotesLeft)
        internal var ivSenderPhoto: ImageView = itemView.findViewById(R.id.ivSenderPhoto)
        internal var ivReceiverPhoto: ImageView = itemView.findViewById(R.id.ivReceiverPhoto)
        internal var tvBattleType: TextView = itemView.findViewById(R.id.tvBattleType)


        init
        {
            itemView.setOnClickListener(this)
        }
        override fun onClick(view: View) {
            // Clicks that happen before setClickListener is called are dropped.
            if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
        }
    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    // implemented to respond to row click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

}
