/*
 * Shows a three-column grid that mixes tagged photo posts with explore entries, and opens a
 * matching screen when a cell is tapped. onViewCreated starts getPosts, which reads up to 100 of
 * the newest post documents and keeps photo posts whose tag equals the fragment's tag. Its success
 * callback then calls getCategories, which appends up to 100 explore documents to the same list.
 * Only after both loads is that shared list shuffled and bound to a new SwimAdapter, with this
 * fragment as click listener. onItemClick branches on each item's type to open the comment screen,
 * the YouTube player or an external viewer.
 */
package com.priteza.unlimited.swim

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.priteza.unlimited.BaseFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.priteza.unlimited.R
import com.priteza.unlimited.comments.AddCommentActivity
import com.priteza.unlimited.main.App
import com.priteza.unlimited.model.Post
import com.priteza.unlimited.providers.youtube.player.YouTubePlayerActivity
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import unnamed.GridSpacingItemDecoration

class SwimFragment : BaseFragment(), SwimAdapter.ItemClickListener {

    lateinit var swimRecyclerView: RecyclerView
    lateinit var pbLoading: ProgressBar


    /**
     * Holds posts and explore entries together. Positions passed to onItemClick index into this
     * list after shuffling, so it must stay the same instance the adapter was given.
     */
    var swimList : ArrayList<Swim> = ArrayList()
    lateinit var swimAdapter: SwimAdapter
    var playlist = ""
    /**
     * Set from the "TAG" argument when arguments exist, and otherwise stays empty.
     */
    var tags = ""


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getPosts starts before tags is read, but the tag match inside its success callback reads
        // tags only when the query completes.
        getPosts()
        if(arguments != null) {
            tags = arguments?.getString("TAG", "")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_swim, container, false) as RelativeLayout

        swimRecyclerView = view.findViewById(R.id.recyclerview_video_category)
        // The span count of 3 here matches the GridLayoutManager span set below.
        swimRecyclerView.addItemDecoration(
            GridSpacingItemDecoration(3,
                resources.getDimensionPixelSize(R.dimen.recycler_view_item_width), false)
        )

        // The adapter is attached later, in getCategories, not here.
        swimRecyclerView.layoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)
        pbLoading = view.findViewById(R.id.pbLoading)
        return view

    }

    private fun getPosts(){
        // Cleared first so that a recreated view does not append the items again.
        swimList.clear()
        val mFirebaseFirestore = FirebaseFirestore.getInstance()
        val reference = mFirebaseFirestore.collection("post")

        if(tags.isNotEmpty()) {
            // the filtered query is not used; posts are matched by tag below
            reference.whereEqualTo("tag", tags)
        }

        // Sorted newest first by postDate and capped at 100 documents, so the tag match only sees
        // these 100, and an older matching post beyond the cap never appears.
        reference.orderBy("postDate", Query.Direction.DESCENDING).limit(100)
            .get().addOnSuccessListener { queryDocumentSnapshots ->
                for (documentSnapshot in queryDocumentSnapshots) {
                    //set the post, if a post crashes continue to the next
                    try {
                        val post = Post()
                        // profileId and imageUrl are cast to String with no null fallback. The
                        // surrounding catch handles only NullPointerException, so only that
                        // failure skips a single document.
                        post.profile = documentSnapshot.getString("profileId") as String
                        if (post.profileImageUrl != null) {
                            post.profileImageUrl = documentSnapshot.getString("profileImageUrl")
                        } else post.profileImageUrl = ""
                        post.imageUrl = documentSnapshot.getString("imageUrl") as String
                        if (documentSnapshot.get("caption") != null) {
                            post.caption = documentSnapshot.getString("caption") as String
                        }
                        post.id = documentSnapshot.id
                        post.lastName = documentSnapshot.get("lastName") as String?
                        post.firstName = documentSnapshot.get("firstName") as String?
                        post.userName = documentSnapshot.get("userName") as String?

                        if (documentSnapshot.get("receiverToken") != null) {
                            val token = documentSnapshot.get("receiverToken") as String?
                            post.receiverToken = token!!
                        }

                        if (documentSnapshot.get("type") != null) {
                            // A missing type defaults to "photo", so untyped posts can still pass
                            // the photo filter below.
                            post.type = documentSnapshot.get("type") as String
                        } else post.type = "photo"

                        if (documentSnapshot.get("tag") != null) {
                            // A missing tag becomes "", which matches only when tags is also
                            // empty.
                            post.tag = documentSnapshot.get("tag") as String
                        } else post.tag = ""

                        if (documentSnapshot.get("rates_array_integers") != null) {
                            val ratings =
                                documentSnapshot.get("rates_array_integers") as ArrayList<Number>
                            post.ratings = ratings
                        }
                        // post.date is set only when postDate is a Timestamp; otherwise it keeps
                        // whatever Post starts with.
                        if (documentSnapshot.get("postDate") is Timestamp) {
                            //get the timestamp from the server, convert it to a date
                            val timeStampDate = documentSnapshot.get("postDate") as? Timestamp
                            if (timeStampDate == null) {
                                post.date = ""
                            } else {
                                // Gives the full month name, a two-digit day and a four-digit year
                                // in the device locale.
                                val sdf = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                try {
                                    val dateToReturn = timeStampDate.toDate()
                                    post.date = sdf.format(dateToReturn)
                                } catch (e: Exception) {
                                }
                            }
                        }



                        //skip posts whose image url points to an asset
                        if (!post.imageUrl.contains("asset")) {
                            val item = Swim()
                            // Example: with tags "swim", a photo post tagged "swim" is added,
                            // while one tagged "run" or a "video" post is dropped. With tags
                            // empty, only posts with no tag pass.
                            if (post.type == "photo" && post.tag == tags) {
                                item.id = post.id
                                item.imageurl = post.imageUrl
                                item.link = ""
                                // Type "post" routes a tap to the comment screen in onItemClick.
                                item.type = "post"
                                item.post = post
                                swimList.add(item)
                            }
                        }
                    } catch (e: NullPointerException) {

                    }
                }
                // Chained here so explore entries are appended after the post items and the
                // adapter is built once with both. If the post query fails, getCategories is not
                // called and no adapter is set.
                getCategories()
                pbLoading.visibility = View.GONE
            }.addOnFailureListener {
                pbLoading.visibility = View.GONE
            }

    }

    private fun getCategories(){
        // Reads up to 100 explore documents in no set order. Any missing field leaves that Swim
        // property at its default.
        FirebaseFirestore.getInstance().collection("explore").limit(100).get().addOnSuccessListener { querySnapshot ->
            for (snapshot in querySnapshot) {
                val category = Swim()
                if (snapshot.get("imageurl") != null) {
                    category.imageurl = snapshot.getString("imageurl") as String
                }
                if (snapshot.get("type") != null) {
                    category.type = snapshot.get("type") as String
                }
                if (snapshot.get("id") != null) {
                    category.id = snapshot.get("id") as String
                }
                if (snapshot.get("link") != null) {
                    category.link = snapshot.get("link") as String
                }
                swimList.add(category)
            }
            // Skips binding when the fragment is no longer attached by the time the query
            // completes.
            if(isAdded) {
                // Mixes posts and explore entries, so the grid order changes on each load.
                Collections.shuffle(swimList)
                // A new adapter is created on every load instead of updating an existing one.
                swimAdapter = SwimAdapter(context, swimList)
                swimRecyclerView.adapter = swimAdapter
                swimAdapter.clickListener = this
            }
            // Hidden on every success path, even when binding was skipped.
            pbLoading.visibility = View.GONE
        }.addOnFailureListener {
            pbLoading.visibility = View.GONE
        }
    }

    /**
     * Types other than "post", "video" and "link" do nothing on tap.
     */
    override fun onItemClick(view: View, position: Int) {
        if(swimList[position].type == "post") {
            val intent = Intent(context, AddCommentActivity::class.java)

            // An explore item of type "post" carries only the post id.
            intent.putExtra("post", swimList[position].post as Serializable?)
            intent.putExtra("post_id", swimList[position].id)
            // These two flags report whether the item's id is present in App.ratings and
            // App.likes.
            intent.putExtra("hasRatedPost", App.ratings.contains(swimList[position].id))
            intent.putExtra("hasLikedPost", App.likes.contains(swimList[position].id))

            lifecycleActivity?.startActivity(intent)
        }

        if(swimList[position].type == "video") {
            val intent = Intent(lifecycleActivity, YouTubePlayerActivity::class.java)
            intent.putExtra("video_id", swimList[position].id)
            // NO_HISTORY keeps the player out of the back stack once it is left.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
            startActivity(intent)
        }

        if(swimList[position].type == "link") {
            // Hands the parsed link to whatever app handles ACTION_VIEW for that URI.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(swimList[position].link)))
        }
    }
}
