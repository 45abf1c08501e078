/*
 * Binds a list of Waver rankings to RecyclerView rows, each showing a username, a photo, a
 * position label and one metric picked by sortType. tempData keeps the constructor list and mData
 * holds what is displayed; the filter always searches tempData and then swaps the result into
 * mData. A row's background is reset to transparent on recycle and set to a highlight colour
 * during bind when the row's id equals the signed-in Firebase user's uid. Row clicks reach the
 * registered ItemClickListener only when someone is signed in; otherwise a dialog offers to open
 * OnboardingActivity.
 */
package com.priteza.unlimited.tools.rankings

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Waver
import com.priteza.unlimited.onboarding.OnboardingActivity
import java.math.RoundingMode
import java.text.DecimalFormat

class RankingsAdapter(val context: Context?, private var mData: List<Waver>, private var sortType: String) : RecyclerView.Adapter<RankingsAdapter.ViewHolder>(), Filterable {

    private var mClickListener: ItemClickListener? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Filters always start from this snapshot, so mData can shrink and then grow back to the full
     * list.
     */
    private val tempData: List<Waver> = mData

    /**
     * "#.00" always prints two decimals and drops a leading zero: 4.5 prints "4.50" and 0.75
     * prints ".75".
     */
    private val df = DecimalFormat("#.00")

    /**
     * Bind only ever sets the highlight and never clears it, so this reset keeps a reused row from
     * staying highlighted for a different waver.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)

        context?.let {
            val backgroundColor = ContextCompat.getColor(it, android.R.color.transparent)
            holder.layout.setBackgroundColor(backgroundColor)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.row_ranking, parent, false))
    }

    /**
     * Position indexes mData, the filtered list, so the id belongs to the visible row.
     */
    fun getID(position: Int): String {
        return mData[position].id.toString()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // A null username leaves the text that the reused row already had.
        if (mData[position].username != null){
            holder.tvUsername.text = mData[position].username
        }

        if (mData[position].firstName == null || mData[position].lastName == null){
            // intentionally blank
        } else {
            // df is shared by every row, so once a waver with both names is bound, CEILING stays
            // in effect for all later rows: 4.501 then shows "4.51" rather than "4.50".
            df.roundingMode = RoundingMode.CEILING
        }

        // sortType is fixed at construction, and a value other than these four leaves
        // tvAccountType unset.
        if (sortType == "top"){
            holder.tvAccountType.text = df.format(mData[position].rateAverage)
        }

        if (sortType == "most"){
            holder.tvAccountType.text = mData[position].numberOfRatings.toString()
        }

        if (sortType == "total"){

            holder.tvAccountType.text = mData[position].rateTotal.toInt().toString()
        }

        if (sortType == "points"){
            holder.tvAccountType.text = mData[position].points.toString()
        }

        if (mData[position].imageUrl != null){
            context?.let {
                Glide.with(it)
                    .load(mData[position].imageUrl)
                    .thumbnail(0.1f)
                    .centerCrop()
                    .into(holder.ivWaverPhoto)
            }
        } else {
            // A recycled row must not keep the photo of the waver it showed before.
            context?.let { Glide.with(it).clear(holder.ivWaverPhoto) }
        }

        // Checking currentUser first means that when nobody is signed in, a waver with a null id
        // does not match the null uid.
        if (FirebaseAuth.getInstance().currentUser != null && mData[position].id == FirebaseAuth.getInstance().currentUser?.uid) {
            context?.let {
                val backgroundColor = ContextCompat.getColor(it, R.color.green_my_ranking)
                holder.layout.setBackgroundColor(backgroundColor)
            }
        }

        // Positions 0 to 2 get fixed symbol strings; from index 3 the label is one-based, so
        // position 3 shows "4". Numbering follows mData, so after filtering the ranks restart from
        // 1.
        when (position) {
            0 -> holder.tvPosition.text = "\uD83E\uDD47"
            1 -> holder.tvPosition.text = "\uD83E\uDD48"
            2 -> holder.tvPosition.text = "\uD83E\uDD49"
            else -> holder.tvPosition.text = (position + 1).toString()
        }
        
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        internal var tvUsername: TextView
        internal var ivWaverPhoto: ImageView
        internal var tvAccountType: TextView
        internal var tvPosition: TextView
        internal var layout: RelativeLayout

        init {
            tvUsername = itemView.findViewById(R.id.tvUsername)
            ivWaverPhoto = itemView.findViewById(R.id.ivRewardPhoto)
            tvAccountType = itemView.findViewById(R.id.tvAccountType)
            tvPosition = itemView.findViewById(R.id.tvPosition)
            layout = itemView.findViewById(R.id.layout)
            itemView.setOnClickListener(this)

        }

        override fun onClick(view: View) {
            if (FirebaseAuth.getInstance().currentUser != null){
                // adapterPosition is read at click time and is passed on to the listener
                // unchanged.
                if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
            } else {

                // With a null context the builder is null, and the safe calls turn the click into
                // a no-op.
                val builder = context?.let { AlertDialog.Builder(it) }

                builder?.setMessage("Log in or create an account to view this waver's profile")
                    ?.setTitle("Account Required")
                    ?.setCancelable(false)
                    ?.setPositiveButton("OK") { dialog, _ ->

                        val intent = Intent(context, OnboardingActivity::class.java)
                        // Only the positive button navigates; "Not Now" just dismisses the dialog.
                        context?.startActivity(intent)
                    }

                    // negative button text and action
                    ?.setNegativeButton("Not Now") { dialog, _ ->

                    }

                // create dialog box
                val alert = builder?.create()
                alert?.show()

            }

        }
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one.
     */
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }
    interface ItemClickListener {
        fun onItemClick(view: View?, position: Int)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                // The cast holds because performFiltering below always stores a List<Waver>.
                mData = results.values as List<Waver>
                notifyDataSetChanged()
            }

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // The query and the usernames are both lowercased, so matching ignores case.
                val query = constraint?.toString()?.toLowerCase()
                val filterResults = FilterResults()

                val lists = if (query != null) {
                    if (query.isNotEmpty()) {
                        // This filters the full list, so a shorter query brings rows back. A
                        // waver without a username matches no query.
                        tempData.filter { it.username?.toLowerCase()?.contains(query) == true }
                    } else {
                        tempData
                    }
                } else {
                    tempData
                }
                filterResults.values = lists
                return filterResults
            }
        }
    }
}
