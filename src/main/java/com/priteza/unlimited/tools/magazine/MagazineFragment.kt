/*
 * Shows a scrolling list of the magazines stored in Firestore and downloads one when its row is
 * tapped. After the view is built, getMagazines reads the whole collection once and turns each
 * document into a Magazine held in magazineList. It then hands that list to a fresh adapter and
 * hides the spinner. Each row binds the name, author and cover, and a tap on a row is passed back
 * to the fragment, which starts the download through Helper.
 */
package com.priteza.unlimited.tools.magazine

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Magazine
import com.priteza.unlimited.util.Helper

/**
 * The Library: lists the Firestore "magazines" collection (name, author, cover). Tapping a row
 * downloads that magazine's downloadUrl.
 */
class MagazineFragment : BaseFragment() {

    private lateinit var rvMagazines: RecyclerView
    private lateinit var pbLoading: ProgressBar
    private val magazineList = ArrayList<Magazine>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleActivity?.title = "Library"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout's root must be a RelativeLayout, or the cast throws.
        val view = inflater.inflate(R.layout.fragment_magazine, container, false) as RelativeLayout
        rvMagazines = view.findViewById(R.id.rvMagazines)
        rvMagazines.layoutManager = LinearLayoutManager(context)
        rvMagazines.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        pbLoading = view.findViewById(R.id.pbMagazinesLoading)
        // Runs on every view creation, so returning to the screen reloads the list.
        getMagazines()
        return view
    }

    private fun getMagazines() {
        // Emptied first so that a reload does not append the same magazines again.
        magazineList.clear()
        FirebaseFirestore.getInstance().collection("magazines")
            .get()
            .addOnSuccessListener { querySnapshot ->
                for (document in querySnapshot) {
                    // Missing text fields become empty strings and a missing group becomes 0. The
                    // group is read as a Long and narrowed to Int.
                    val magazine = Magazine(
                        document.id,
                        document.getString("name") ?: "",
                        document.getString("author") ?: "",
                        document.getString("downloadUrl") ?: "",
                        document.getString("imageUrl") ?: "",
                        (document.getLong("group") ?: 0L).toInt()
                    )
                    magazine.description = document.getString("description") ?: ""
                    magazineList.add(magazine)
                }
                // The reply can arrive after the fragment has left its activity, when
                // requireContext would throw, so the list is shown only while the fragment is
                // attached.
                if (isAdded) {
                    rvMagazines.adapter = MagazineAdapter(requireContext(), magazineList)
                    pbLoading.visibility = View.GONE
                }
            }
            .addOnFailureListener {
                // On failure the spinner goes away and the list stays empty.
                if (isAdded) pbLoading.visibility = View.GONE
            }
    }

    private fun onMagazineClick(magazine: Magazine) {
        // A magazine without a download address does nothing on tap.
        if (magazine.downloadUrl.isNotEmpty()) {
            Helper.download(lifecycleActivity, magazine.downloadUrl)
        }
    }

    /**
     * Inner so that row taps can reach the fragment's onMagazineClick.
     */
    private inner class MagazineAdapter(val context: Context, private val mData: List<Magazine>) :
        RecyclerView.Adapter<MagazineAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_magazine, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val magazine = mData[position]
            holder.tvName.text = magazine.name
            holder.tvAuthor.text = magazine.author
            // thumbnail(0.1f) first shows a tenth-size version of the cover while the full image
            // loads. centerCrop fills the view and cuts off what overflows.
            Glide.with(context)
                .load(magazine.imageUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(holder.ivCover)
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tvMagazineName)
            val tvAuthor: TextView = itemView.findViewById(R.id.tvMagazineAuthor)
            val ivCover: ImageView = itemView.findViewById(R.id.ivMagazineCover)

            init {
                itemView.setOnClickListener {
                    // adapterPosition is NO_POSITION while the row is being removed or rebound,
                    // and indexing with that value would fail.
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) onMagazineClick(mData[position])
                }
            }
        }
    }
}
