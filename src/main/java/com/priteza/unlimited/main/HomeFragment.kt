/*
 * Shows the home feed: a swipe-to-refresh list of recent posts from the Firestore "post"
 * collection, either all recent posts behind a shuffled row of top-rated photo posts or only posts
 * by followed authors. Each refresh first reads the signed-in user's "wavers" document for liked,
 * rated and followed ids, then runs the loader chosen by filterType, which rebuilds postsList and
 * installs a fresh adapter on the UI thread. In "all" mode the top wavers row pushes every post
 * one adapter position down, so the video autoplay and pause code adds or subtracts that offset
 * when mapping between adapter positions and postsList. Videos start on scroll settling or the
 * menu becoming visible, and pause when it is hidden or in onPause.
 */
package com.priteza.unlimited.main

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.comments.AddCommentActivity
import com.priteza.unlimited.model.Post
import com.priteza.unlimited.notifications.NotificationsActivity
import com.priteza.unlimited.profile.PostsAdapter
import com.priteza.unlimited.profile.PostsViewHolder
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Serves as the click target for top wavers items and as the refresh hook that MainActivity holds
 * in a static field once onCreateView has run.
 */
class HomeFragment : BaseFragment(), TopWaversAdapter.ItemClickListener ,HomeRefreshListener{

    lateinit var rvPosts: RecyclerView
    lateinit var layoutManager: LinearLayoutManager
    /**
     * The two adapters are only assigned when a load finishes, which is why the loaders check
     * isInitialized before notifying them.
     */
    lateinit var topWaversAdapter: TopWaversAdapter
    lateinit var postsAdapter: PostsAdapter
    lateinit var layout: SwipeRefreshLayout
    /**
     * Shared by reference with the current PostsAdapter; each loader clears it and notifies the
     * old adapter before the query returns, then refills it.
     */
    var postsList = ArrayList<Post>()
    /**
     * Either "all" or "following"; it persists across refreshes, so swipe refresh and
     * onReadyToRefresh reload whichever mode was last picked in the filter sheet.
     */
    var filterType = "all"
    /**
     * Filled only by getAllPosts and shuffled in place before its adapter is built, so positions
     * passed to onItemClick index the same order the row shows.
     */
    var topWaversList = ArrayList<Post>()
    /**
     * Flags whether the tapped post's id is in the ratings and likes lists as they stood after the
     * last user read.
     */
    override fun onItemClick(view: View?, position: Int) {
        val intent = Intent(context, AddCommentActivity::class.java)
        intent.putExtra("post", topWaversList[position])
        intent.putExtra("hasRatedPost", ratingsList.contains(topWaversList[position].id))
        intent.putExtra("hasLikedPost", likesList.contains(topWaversList[position].id))
        lifecycleActivity?.startActivity(intent)
    }

    /**
     * Author ids of posts that made the top wavers row; getPersonalizedPosts falls back to them.
     * Only onCreateView clears it, so ids from repeated "all" loads accumulate, duplicates
     * included.
     */
    var topWaverIds = ArrayList<String>()
    /**
     * getLikes empties the old list and then swaps in the one read from the user document;
     * adapters get the new object because the loaders build them after that read.
     */
    var likesList = ArrayList<String>()
    var ratingsList = ArrayList<String>()
    /**
     * Read from the same user document; if the field is absent the previous value stays, since
     * nothing clears this list.
     */
    var following = ArrayList<String>()

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_home, menu)

        var item = menu.findItem(R.id.menu_filter)
        val filterIcon =item.icon
        // mutate() gives the icon its own drawable state, so the SRC_IN tint does not spill onto
        // other users of the same drawable resource.
        filterIcon.mutate()
        filterIcon.setColorFilter(resources.getColor(R.color.appIconColor), PorterDuff.Mode.SRC_IN)

        item = menu.findItem(R.id.menu_notifications)
        val drawable =item.icon
        drawable.mutate()
        drawable.setColorFilter(resources.getColor(R.color.appIconColor), PorterDuff.Mode.SRC_IN)

    }

    /**
     * Returning true consumes the filter and notifications items; any other item goes to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_filter -> {
                showFilterOptions()
                return true
            }

            R.id.menu_notifications -> {
                showNotifications()
                return true
            }
        }

        return super.onOptionsItemSelected(item)

    }

    private fun showNotifications() {
        val intent = Intent(context,NotificationsActivity::class.java)
        lifecycleActivity?.startActivity(intent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val view =  inflater.inflate(R.layout.fragment_home_linear,container, false)

        // Without this the filter and notifications items would not be added to the menu.
        setHasOptionsMenu(true)

        rvPosts = view.findViewById(R.id.rvPosts)

        layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL,false)
        rvPosts.isNestedScrollingEnabled = false
        rvPosts.layoutManager = layoutManager
        // Autoplay: each scroll state change looks at the first fully visible item and starts its
        // player if it is a video post that is not already playing.
        rvPosts.addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // In "all" mode the top wavers row takes adapter position 0, so subtracting 1 turns
                // an adapter position into a postsList index.
                val offset = if (rvPosts.adapter is ConcatAdapter) 1 else 0
                // Example in "all" mode: adapter position 3 maps to postsList[2]. When nothing is
                // fully visible the call returns -1, the result is negative and playback is left
                // alone.
                val position = layoutManager.findFirstCompletelyVisibleItemPosition()-offset
                if(position >= 0){
                    try {
                        val post = postsList[position]
                        if(post.type == "video"){
                            // The offset is added back for the holder lookup; an unbound row or a
                            // holder of another type makes this throw, and the empty catch leaves
                            // playback as it was.
                            val viewHolder = rvPosts.findViewHolderForAdapterPosition(position + offset) as PostsViewHolder
                            if(!viewHolder.player.isPlaying){
                                viewHolder.player.play()
                            }
                        }
                    }catch (e: Exception){
                    }
                }
            }
        })
        layout = view.findViewById(R.id.swipeRefreshLayout)
        val accentColor = ContextCompat.getColor(parentActivity, R.color.myAccentColor)
        layout.setColorSchemeColors(accentColor,accentColor)
        layout.setOnRefreshListener {
            refreshHome()
        }
        // Overwritten on every onCreateView, so the fragment with the latest view receives
        // onReadyToRefresh.
        MainActivity.homeRefreshListener = this

        // Each new view starts from empty lists, including topWaverIds, which the loaders never
        // clear.
        topWaverIds.clear()
        topWaversList.clear()
        postsList.clear()
        refreshHome()

        return view
    }

    /**
     * Common entry for the first load, swipe refresh and onReadyToRefresh; the real work starts in
     * getLikes.
     */
    private fun refreshHome() {
        super.onResume()
        getLikes()
    }


    /**
     * Picking an option switches filterType and loads that mode at once without rereading the user
     * document, so likes, ratings and following from the last refresh are reused; Cancel changes
     * nothing.
     */
    private fun showFilterOptions() {
        val dialogView = BottomSheetDialog(parentActivity)
        dialogView.setContentView(R.layout.layout_filter_posts)
        val btnFilterAllPosts = dialogView.findViewById<TextView>(R.id.btnFilterAllPosts)!!
        val btnFilterFollowingPosts = dialogView.findViewById<TextView>(R.id.btnFilterFollowingPosts)!!
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancelFilter)!!
        btnFilterAllPosts.setOnClickListener {
            filterType = "all"
            getAllPosts()
            dialogView.dismiss()
        }
        btnFilterFollowingPosts.setOnClickListener {
            filterType = "following"
            getPersonalizedPosts()
            dialogView.dismiss()
        }
        btnCancel.setOnClickListener {
            dialogView.dismiss()
        }
        dialogView.show()
    }

    /**
     * Loads the 40 newest posts and filters by author on the device, so the feed can hold fewer
     * than 40 posts, or none.
     */
    private fun getPersonalizedPosts() {
        postsList.clear()
        if (::postsAdapter.isInitialized) postsAdapter.notifyDataSetChanged()
        val mAuth = FirebaseAuth.getInstance()
        // Followed profiles when signed in and following at least one, otherwise the top wavers'
        // authors; if no "all" load has filled topWaverIds since the view was created, no post
        // matches and the feed comes back empty.
        val itemsToPull :ArrayList<String> = if(mAuth.currentUser != null && following.size != 0){
                                            following
            }else {
                                            topWaverIds
            }

        FirebaseFirestore.getInstance()
            .collection("post")
            .orderBy("postDate", Query.Direction.DESCENDING)
            .limit(40)
            .get()
            .addOnSuccessListener {
                for (doc in it) {
                    try {
                        val post = Post()
                        // Casting to non-null String makes these fields required; the catch at the
                        // end of the loop only skips a document when building it raises a
                        // NullPointerException.
                        post.profile = doc.getString("profileId") as String
                        post.profileImageUrl = doc.getString("profileImageUrl") as String
                        post.imageUrl = doc.getString("imageUrl") as String
                        post.caption = doc.getString("caption") as String
                        post.id = doc.id
                        post.lastName = doc["lastName"] as String
                        post.firstName = doc["firstName"] as String
                        post.userName = doc["userName"] as String

                        if (doc["receiverToken"] != null) {
                            post.receiverToken = doc["receiverToken"] as String
                        }
                        if (doc["rates_array_integers"] != null) {
                            post.ratings = doc["rates_array_integers"] as ArrayList<Number>
                        }

                        if (doc["type"] != null) {
                            post.type = doc["type"] as String
                        }

                        // Any tag value is stored as its text; a missing tag becomes an empty
                        // string.
                        if (doc["tag"] != null) {
                            post.tag = "${doc["tag"]}"
                        } else post.tag = ""

                        if (doc["postDate"] is Timestamp) {

                            val timestamp = doc["postDate"] as? Timestamp
                            if (timestamp == null) {
                                post.date = ""
                            } else {

                                try {
                                    val date = timestamp.toDate()
                                    // Milliseconds divided by 1000 and truncated to whole seconds,
                                    // e.g. 12,345 ms gives 12; the display date uses the full
                                    // month name, two-digit day and four-digit year in the device
                                    // locale.
                                    post.rawDate = (date.time / 1000).toInt()
                                    val formatter =
                                        SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                    post.date = formatter.format(date)


                                }catch (e: Exception){

                                }

                            }
                        }

                        // Posts whose image URL contains "asset" never reach this feed; the rest
                        // must also be by an author in itemsToPull.
                        if (!post.imageUrl!!.contains("asset")) {
                            if (itemsToPull.contains(post.profile)){
                                postsList.add(post)
                            }
                        }

                    }catch (e : NullPointerException){

                    }
                }

                if(parentActivity != null){
                    parentActivity.runOnUiThread {
                        // Sorts by Post's own ordering and reverses, so the greatest posts by that
                        // ordering come first.
                        postsList.sort()
                        postsList.reverse()

                        // Set directly with no ConcatAdapter, so there is no top wavers row and
                        // the autoplay and pause code use an offset of 0.
                        postsAdapter = PostsAdapter(postsList, likesList, ratingsList, parentActivity)

                        rvPosts.adapter = postsAdapter

                        layout.isRefreshing = false
                    }
                }
            }
    }

    /**
     * Loads the 30 newest posts into the feed and picks top wavers from them in the same pass;
     * both adapters are rebuilt once every document is processed.
     */
    private fun getAllPosts() {
        postsList.clear()
        topWaversList.clear()
        if (::postsAdapter.isInitialized) postsAdapter.notifyDataSetChanged()
        if (::topWaversAdapter.isInitialized) topWaversAdapter.notifyDataSetChanged()
        FirebaseFirestore.getInstance()
            .collection("post")
            .orderBy("postDate", Query.Direction.DESCENDING)
            .limit(30)
            .get()
            .addOnSuccessListener {
                for (doc in it) {
                    val post = Post()
                    try {
                        // String templates turn a missing profileId or imageUrl into the text
                        // "null" instead of throwing, so the later contains check cannot meet a
                        // null; the name fields are cast to nullable types and may stay null.
                        post.profile = "${doc.getString("profileId")}"

                        post.profileImageUrl = doc.getString("profileImageUrl")

                        post.imageUrl = "${doc.getString("imageUrl")}"

                        post.caption = doc.getString("caption")

                        post.id = doc.id

                        post.lastName = doc["lastName"] as String?
                        post.firstName = doc["firstName"] as String?
                        post.userName = doc["userName"] as String?

                        if (doc["type"] != null) {
                            // Posts without a type count as photos, which keeps them eligible for
                            // the top wavers row.
                            post.type = doc["type"] as String
                        }else post.type = "photo"

                        if (doc["receiverToken"] != null) {
                            post.receiverToken = "${doc["receiverToken"]}"
                        }
                        if (doc["tag"] != null) {
                            post.tag = "${doc["tag"]}"
                        } else post.tag = ""

                        // Average of all ratings, e.g. [5, 4, 3] gives 12 / 3 = 4.0; an empty list
                        // gives NaN, which the size check further down keeps out of the top wavers
                        // row.
                        if (doc["rates_array_integers"] != null) {
                            post.ratings = doc["rates_array_integers"] as ArrayList<Number>
                            var sum = 0.0
                            val itemCount = post.ratings.size
                            for (rating in post.ratings) {
                                sum += rating.toDouble()
                            }
                            val df = DecimalFormat("#.00")
                            df.roundingMode = RoundingMode.CEILING
                            val average = sum / itemCount.toDouble()
                            post.rating = average
                        }
                    }catch (e: NullPointerException){
                        // A document whose fields raise a NullPointerException is left out of both
                        // lists.
                        continue
                    }

                    try {

                        if (doc["postDate"] is Timestamp) {
                            val timestamp = doc["postDate"] as? Timestamp
                            if (timestamp == null) {
                                post.date = ""
                            } else {
                                try {
                                    val date = timestamp.toDate()
                                    post.rawDate = (date.time / 1000).toInt()
                                    val formatter =
                                        SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                    post.date = formatter.format(date)
                                }catch (e: Exception){
                                }
                            }
                        }

                        // Every post without "asset" in its image URL joins the feed; the checks
                        // after this only decide whether it also joins the top wavers row.
                        if (!post.imageUrl.contains("asset")) {
                            postsList.add(post)

                            // A top waver needs at least 3 ratings, an average of 4.0 or more and
                            // type "photo"; with [5, 4, 3] the average of 4.0 passes.
                            if (doc["rates_array_integers"] == null)
                                continue
                            else{
                               if(!(post.ratings.size > 2)) continue
                            }

                            post.ratings = doc["rates_array_integers"] as ArrayList<Number>

                            if (post.rating < 4.0)
                                continue
                            // Adding is allowed while the list holds 0 to 10 entries, so the row
                            // can end up with 11 posts.
                            if (topWaversList.size > 10)
                                continue
                            if(post.type != "photo"){
                                continue
                            }
                            topWaversList.add(post)
                            topWaverIds.add(post.profile)
                        }
                    } catch (e: NullPointerException) {

                    }
                }

                if(parentActivity != null){
                    parentActivity.runOnUiThread {

                        // Must run first because it builds the topWaversAdapter that the
                        // ConcatAdapter wraps below.
                        setTopWaversAdapter()
                        postsAdapter =
                            PostsAdapter(postsList, likesList, ratingsList, parentActivity)

                        // Installing a ConcatAdapter is what makes the video code's "adapter is
                        // ConcatAdapter" test pick an offset of 1.
                        val concatAdapter = ConcatAdapter(
                            BaseGridConcatAdapter(parentActivity, topWaversAdapter),
                            postsAdapter
                        )

                        rvPosts.adapter = concatAdapter

                        layout.isRefreshing = false
                    }
                }
            }

    }

    /**
     * Reads the signed-in user's document before loading posts so the new adapters get current
     * likes and ratings; when signed out it goes straight to the loader with whatever lists
     * remain.
     */
    private fun getLikes() {
        // The spinner stays on until one of the post loaders, or a failed user read, sets
        // isRefreshing back to false.
        layout.isRefreshing = true

        val mAuth = FirebaseAuth.getInstance()
        if (mAuth.currentUser != null) {
            likesList.clear()
            ratingsList.clear()

            FirebaseFirestore.getInstance().collection("wavers")
                .document(mAuth.currentUser!!.uid)
                .get()
                .addOnSuccessListener {
                    if (it["ratings"] != null) {
                        // The lists from the document replace the fields and are also published to
                        // App.ratings and App.likes.
                        ratingsList = it["ratings"] as ArrayList<String>
                        App.ratings = ratingsList
                    }
                    if (it["following"] != null) {
                        following = it["following"] as ArrayList<String>
                    }
                    if (it["likes"] != null) {
                        likesList = it["likes"] as ArrayList<String>
                        App.likes = likesList

                    }
                    // The loader runs only after the user read succeeds, since "following" mode
                    // needs the following list.
                    if(filterType == "all"){
                        getAllPosts()
                    }else {
                        getPersonalizedPosts()
                    }
                }
                .addOnFailureListener { layout.isRefreshing = false }
        } else {
           if(filterType == "all"){
                getAllPosts()
            }else {
                getPersonalizedPosts()
            }
        }
    }

    /**
     * Shuffles the candidates in place so the row order changes per load, then builds the adapter
     * over that same list; with no parentActivity nothing is built and any earlier adapter stays.
     */
    internal fun setTopWaversAdapter() {
        if(parentActivity != null){
            topWaversList.shuffle()
            topWaversAdapter = TopWaversAdapter(parentActivity, topWaversList)
            //Bind the clickListener of type ItemClickListener to the Display Adapter so that the clicks are handled by this clickListener
            topWaversAdapter.setClickListener(this)
        }
    }

    /**
     * Pauses videos when the menu is hidden and posts are loaded; otherwise, menu shown or no
     * posts, it tries to resume the first fully visible item. Position 0, the top wavers row in
     * "all" mode, is excluded, and a holder of another type fails the cast and is ignored.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if(!menuVisible && postsList.size > 0){
            pauseAllVideoPlayback()
        }else{
            if(this::layoutManager.isInitialized){
                val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                if(position > 0){
                    try {
                        val viewHolder = rvPosts.findViewHolderForAdapterPosition(position) as PostsViewHolder?
                        viewHolder?.player?.play()
                    }catch (e: RuntimeException){

                    }
                }
            }
        }
    }

    /**
     * Pauses each bound video player; findViewHolderForAdapterPosition returns null for rows not
     * laid out, so only rows currently held by the RecyclerView are touched. With the top wavers
     * row, postsList[2] is at adapter position 3.
     */
    private fun pauseAllVideoPlayback() {
        val size = postsList.size
        for(i in 0 until size){
            if(postsList[i].type == "video"){
                try {
                    val index = if (rvPosts.adapter is ConcatAdapter) i + 1 else i // offset 1 for the top wavers row
                    val viewHolder = rvPosts.findViewHolderForAdapterPosition(index) as PostsViewHolder?
                    if(viewHolder != null && viewHolder.player != null && viewHolder.player.isPlaying){
                        viewHolder.player.pause()
                    }
                }catch (e: RuntimeException){

                }
            }
        }
    }

    /**
     * Stops any playing video as the fragment leaves the foreground, before the base class handles
     * the pause.
     */
    override fun onPause() {
        pauseAllVideoPlayback()
        super.onPause()
    }

    /**
     * Reruns the full refresh, user read included, by the same path as swipe refresh.
     */
    override fun onReadyToRefresh() {
        refreshHome()
    }


}
