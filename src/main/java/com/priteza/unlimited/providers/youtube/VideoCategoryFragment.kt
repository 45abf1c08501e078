/*
 * Shows a two-column grid of video categories read from the Firestore collection
 * "videocategories", sorted by its "order" field. Tapping a tile opens YouTubeActivity with that
 * category's playlist and title. onCreate reads the arguments, onCreateView builds the grid, and
 * onViewCreated starts the query. The asynchronous success callback fills videoCategoryList and
 * only then creates the adapter and registers this fragment as its click listener. The same list
 * backs both the adapter and onItemClick, so a clicked position indexes the same data.
 */
package com.priteza.unlimited.providers.youtube

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.priteza.unlimited.BaseFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valronix.waver.tools.VideoCategory
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.priteza.unlimited.R
import com.priteza.unlimited.providers.youtube.ui.YouTubeActivity

class VideoCategoryFragment : BaseFragment(), VideoCategoryAdapter.ItemClickListener {
    /**
     * Filled by getCategories and shared by reference with the adapter.
     */
    var videoCategoryList: ArrayList<VideoCategory> = arrayListOf()
    var playlist: String = ""
    lateinit var videoCategoryAdapter: VideoCategoryAdapter
    lateinit var videoCategoryRecyclerView: RecyclerView

    /**
     * Tints the categories icon of the options menu
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        val categories: MenuItem = menu.findItem(R.id.categories)
        // mutate() makes the color filter apply only to this icon instance, not to other users of
        // the same drawable resource.
        categories.icon.mutate().setColorFilter(resources.getColor(R.color.appIconColor), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Sets the title and reads the playlist argument
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.lifecycleActivity?.title = "Playlists"

        val bundle = this.arguments
        // The built-in default is used when the arguments lack a "playlist" key.
        playlist = bundle?.getString("playlist", "PLguU3CGPFUwPNogz_DW-2f268mscxC4Cl").toString()
    }

    /**
     * Runs right after the view has been created
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set the adapter
        getCategories()
    }

    /**
     * Inflates the fragment and sets up the category grid
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val rootView: RelativeLayout = inflater.inflate(R.layout.fragment_video_category, container, false) as RelativeLayout
        videoCategoryRecyclerView = rootView.findViewById(R.id.recyclerview_video_category)
        // A span count of 2 lays the categories out two per row.
        videoCategoryRecyclerView.layoutManager = GridLayoutManager(context, 2)

        return rootView
    }

    /**
     * Runs when a category is clicked
     */
    override fun onItemClick(view: View, position: Int) {
        val intent = Intent(lifecycleActivity, YouTubeActivity::class.java)
        // The position comes from the adapter built on this same list, so it selects the tapped
        // category.
        intent.putExtra("playlist", videoCategoryList[position].playlist)
        intent.putExtra("title", videoCategoryList[position].title)
        lifecycleActivity?.startActivity(intent)
    }

    private fun getCategories() {
        // The list is emptied before the query so that a repeated call does not append duplicates.
        // Refilling happens later, in the callback.
        videoCategoryList.clear()
        FirebaseFirestore.getInstance().collection("videocategories").orderBy("order").get()
            .addOnSuccessListener { result: QuerySnapshot ->
                for (document in result) {
                    val videoCategory = VideoCategory()
                    // Each field is copied only when the document has it, so missing fields keep
                    // the VideoCategory defaults. title and playlist are read with an "as String"
                    // cast.
                    if (document.get("imageurl") != null) {
                        videoCategory.imageurl = document.getString("imageurl")!!
                    }
                    if (document.get("title") != null) {
                        videoCategory.title = document.get("title") as String
                    }
                    if (document.get("playlist") != null) {
                        videoCategory.playlist = document.get("playlist") as String
                    }

                    videoCategoryList.add(videoCategory)
                }

                // The callback can arrive after the fragment has been detached. In that case the
                // list is still filled, but no adapter is attached.
                if (isAdded) {
                    // Until this point the grid has no adapter and shows nothing. The click
                    // listener is set after the adapter is attached.
                    videoCategoryAdapter = VideoCategoryAdapter(context, videoCategoryList)
                    videoCategoryRecyclerView.adapter = videoCategoryAdapter
                    videoCategoryAdapter.setClickListener(this)
                }
            }


    }
}
