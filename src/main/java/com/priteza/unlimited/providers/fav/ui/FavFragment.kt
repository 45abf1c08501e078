/*
 * Loads the signed-in user's liked posts from Firestore and lists them with PostsAdapter.
 * getSavedPosts reads the user's wavers document for its likes and ratings id lists. It then
 * fetches each liked post document in parallel, converts those that exist with toPost, and calls
 * showPosts. Every path, including no user or a failed read, ends in showPosts, so the empty
 * message can appear.
 */
package com.priteza.unlimited.providers.fav.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Post
import com.priteza.unlimited.profile.PostsAdapter
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The user's saved items: the posts they liked (the ids in wavers/{uid}.likes), latest like first.
 */
class FavFragment : BaseFragment() {
    private lateinit var rvPosts: RecyclerView
    private lateinit var tvEmpty: TextView
    private val postsList = ArrayList<Post>()
    /**
     * Replaced on each load and handed to the adapter together with postsList.
     */
    private var likesList = ArrayList<String>()
    private var ratingsList = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_fav, container, false)
        rvPosts = view.findViewById(R.id.rvPosts)
        rvPosts.layoutManager = LinearLayoutManager(context)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        getSavedPosts()
        return view
    }

    private fun getSavedPosts() {
        val user = FirebaseAuth.getInstance().currentUser
        // When signed out, shows the empty list and message without touching Firestore.
        if (user == null) {
            showPosts()
            return
        }
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection("wavers").document(user.uid).get()
            .addOnSuccessListener { waver ->
                likesList = (waver.get("likes") as? ArrayList<String>) ?: ArrayList()
                // Missing or non-list fields become empty lists; with no likes, whenAllComplete
                // over zero tasks completes at once and the empty message shows.
                ratingsList = (waver.get("ratings") as? ArrayList<String>) ?: ArrayList()
                // Reversed so the last id in the array is fetched and listed first; e.g. likes [a,
                // b, c] gives tasks for c, b, a.
                val tasks = likesList.reversed().map { firestore.collection("post").document(it).get() }
                // whenAllComplete waits for every fetch, failed ones included, so one bad post
                // does not abort the rest; results are read in task order, not completion order.
                Tasks.whenAllComplete(tasks).addOnSuccessListener {
                    postsList.clear()
                    for (task in tasks) {
                        // Posts deleted since they were liked are skipped.
                        if (task.isSuccessful && task.result!!.exists()) {
                            postsList.add(toPost(task.result!!))
                        }
                    }
                    showPosts()
                }
            }
            .addOnFailureListener { showPosts() }
    }

    private fun toPost(doc: DocumentSnapshot): Post {
        val post = Post()
        post.id = doc.id
        post.profile = "${doc.getString("profileId")}"
        post.profileImageUrl = doc.getString("profileImageUrl")
        post.imageUrl = "${doc.getString("imageUrl")}"
        post.caption = doc.getString("caption")
        post.firstName = doc.getString("firstName")
        post.lastName = doc.getString("lastName")
        post.userName = doc.getString("userName")
        post.type = doc.getString("type") ?: "photo"
        post.receiverToken = doc.getString("receiverToken") ?: ""
        post.tag = doc.getString("tag") ?: ""
        // Averages the stored ratings: [4, 5, 3] gives 12 / 3 = 4.0. An absent or empty array
        // leaves rating at 0.0 and avoids a division by zero.
        val ratings = doc.get("rates_array_integers") as? ArrayList<Number>
        if (ratings != null && ratings.isNotEmpty()) {
            post.ratings = ratings
            post.rating = ratings.sumOf { it.toDouble() } / ratings.size
        }
        val timestamp = doc.get("postDate") as? Timestamp
        if (timestamp != null) {
            // Formats with the full month name, a two-digit day and the year in the device locale;
            // a post without a postDate Timestamp keeps an empty date.
            post.date = SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault()).format(timestamp.toDate())
        }
        return post
    }

    private fun showPosts() {
        // Firestore callbacks can arrive after the fragment has left its activity; nothing is
        // shown then.
        if (!isAdded) return
        rvPosts.adapter = PostsAdapter(postsList, likesList, ratingsList, parentActivity)
        tvEmpty.visibility = if (postsList.isEmpty()) View.VISIBLE else View.GONE
    }
}
