/*
 * Lists wavers as RecyclerView rows and narrows them by username as the user types. The list
 * handed to the constructor is kept as the full source, while the shown list is swapped for each
 * filter result. Binding, counting and getID all use positions in that shown list. Row taps reach
 * the host's ItemClickListener only when a user is signed in; otherwise the user is prompted to
 * sign up.
 */
package com.priteza.unlimited.tools.search

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Waver
import com.priteza.unlimited.onboarding.OnboardingActivity
import java.util.Locale

class SearchAdapter   // data is passed into the constructor
    (context: Context?, data: MutableList<Waver>) : RecyclerView.Adapter<SearchAdapter.ViewHolder>(), Filterable {
    private val mInflater: LayoutInflater
    // Rows currently shown. It starts as the same list object as tempData and is replaced by each
    // filter result.
    private var mData: MutableList<Waver>
    // Full list that every filter runs over. It is the caller's own list object, so changes the
    // caller makes to it later are seen here too.
    private val tempData: MutableList<Waver>
    private var mClickListener: ItemClickListener? = null
    val context: Context?

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.row_waver, parent, false)
        return ViewHolder(view)
    }

    // Reads from the shown list, so a position from a click made after filtering maps to the waver
    // actually tapped.
    fun getID(position: Int): String {
        return mData[position].id.toString()
    }

    // binds the data to the TextView in each row
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (mData[position].username != null) holder.tvUsername.setText(mData[position].username!!)
        // The full name is shown only when both parts exist: "Ann" and "Lee" give "Ann Lee". If
        // either part is missing, the field is blanked.
        if (mData[position].firstName != null && mData[position].lastName != null) holder.tvFullname.setText(mData[position].firstName!! + " " + mData[position].lastName!!)
        else holder.tvFullname.text = ""
        // The image loads only when a context exists. A thumbnail at 10% size appears first, then
        // the full image fills the view center-cropped.
        if (mData[position].imageUrl != null) context?.let {
            Glide.with(it)
                .load(mData[position].imageUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.ivWaverPhoto)
        }

    }

    // total number of rows
    override fun getItemCount(): Int {
        return mData.size
    }


    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        internal var tvUsername: TextView
        internal var tvFullname: TextView
        internal var ivWaverPhoto: ImageView
        internal var tvAccountType: TextView

        init {
            tvUsername = itemView.findViewById(R.id.tvUsername)
            tvFullname = itemView.findViewById(R.id.tvFullName)
            ivWaverPhoto = itemView.findViewById(R.id.ivRewardPhoto)
            tvAccountType = itemView.findViewById(R.id.tvAccountType)

            itemView.setOnClickListener(this)
        }

        /**
         * A signed-in user's tap goes to the listener with the row's adapter position. If no
         * listener is set, the tap is ignored.
         */
        override fun onClick(view: View) {
            if (FirebaseAuth.getInstance().currentUser != null) {
                if (mClickListener != null) mClickListener!!.onItemClick(view, adapterPosition)
            } else {
                // The dialog cannot be dismissed by tapping outside it. OK opens onboarding, and
                // Not Now just closes the dialog.
                if (context != null) {
                    AlertDialog.Builder(context)
                        .setMessage("Log in or create an account to view this waver's profile")
                        .setTitle("Account Required") //set title
                        .setCancelable(false)
                        .setPositiveButton("OK",
                            DialogInterface.OnClickListener { _, _ ->
                                val intent = Intent(context, OnboardingActivity::class.java)
                                context.startActivity(intent)
                            }) //open onboarding on ok
                        .setNegativeButton("Not Now",
                            DialogInterface.OnClickListener { _, _ -> //don't perform any thing
                               })
                        .create()
                        .show()
                }
            }
        }
    }

    // allows clicks events to be caught
    internal fun setClickListener(itemClickListener: ItemClickListener) {
        mClickListener = itemClickListener
    }

    // parent fragment will implement this method to respond to click events
    interface ItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    // data is passed into the constructor
    init {
        // mData and tempData start as the same list, so the full list is shown before any filter
        // runs.
        mInflater = LayoutInflater.from(context)
        mData = data
        tempData = data
        this.context = context
    }

    override fun getFilter(): Filter {
        return object : Filter() {

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
                // Runs on the main thread with the result of performFiltering. The whole list is
                // redrawn because rows may have been added or removed anywhere.
                mData = filterResults.values as MutableList<Waver>
                notifyDataSetChanged()
            }

            /**
             * Runs off the main thread. The query and each username are lowercased with the
             * default locale and matched as substrings, so "ann" matches "Joanna". A null or empty
             * query returns the full list.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val queryString = charSequence?.toString()?.lowercase(Locale.getDefault())

                val filterResults = FilterResults()
                // always filter the full list so shortening the query brings results back
                filterResults.values =
                    if (!queryString.isNullOrEmpty()) tempData.filter { it.username?.lowercase(Locale.getDefault())?.contains(queryString) == true } as MutableList<Waver?>? else tempData
                return filterResults
            }
        }
    }
}
