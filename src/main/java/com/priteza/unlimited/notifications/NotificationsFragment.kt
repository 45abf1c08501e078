/*
 * Shows the signed-in user's notifications from Firestore in a pull-to-refresh list and opens a
 * matching screen when one is tapped. Each fetch runs on resume or on swipe: it queries the
 * "notifications" collection for the current user, parses each document into a Notification, fills
 * the shared notificationsList and builds a new NotificationsAdapter over it. The options menu
 * clears the user's "hasNotifications" flag. Tapping an item picks the target activity from the
 * notification's type.
 */
package com.priteza.unlimited.notifications

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.battle.BattleActivity
import com.priteza.unlimited.battle.BattleCommentActivity
import com.priteza.unlimited.comments.AddCommentActivity
import com.priteza.unlimited.main.App
import com.priteza.unlimited.model.Notification
import com.priteza.unlimited.profile.ProfileActivity
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.KotlinNullPointerException

class NotificationsFragment : BaseFragment(), NotificationsAdapter.ItemClickListener {

    lateinit var rvNotifications: RecyclerView
    /**
     * Created once in onCreate and cleared on each fetch. The adapter receives this same list, and
     * onItemClick indexes it by adapter position.
     */
    lateinit var notificationsList: MutableList<Notification>
    lateinit var notificationsAdapter: NotificationsAdapter
    lateinit var tvNotificationsEmpty: TextView
    lateinit var notificationsLayout: SwipeRefreshLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationsList = ArrayList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val mView = inflater.inflate(R.layout.fragment_notifications, container, false)
        notificationsLayout = mView.findViewById(R.id.notificationsLayout)
        // A swipe runs the same fetch as onResume. Every path through getNotifications turns the
        // spinner off, except a callback that throws.
        notificationsLayout.setOnRefreshListener { getNotifications() }

        rvNotifications = mView.findViewById(R.id.rvNotifications)
        // context!! throws if the fragment is not attached when its view is built.
        rvNotifications.addItemDecoration(DividerItemDecoration(context!!,DividerItemDecoration.VERTICAL))
        rvNotifications.layoutManager = LinearLayoutManager(context)
        tvNotificationsEmpty = mView.findViewById(R.id.tvNotificationsEmpty)

        lifecycleActivity?.title = "Notifications"

        return mView
    }

    override fun onResume() {
        super.onResume()
        // Refetches every time the fragment returns to the foreground, so the list reflects
        // changes made on other screens.
        getNotifications()
    }

    private fun getNotifications() {
        // The list stays hidden until a fetch yields at least one item and parentActivity is
        // non-null.
        rvNotifications.visibility = View.GONE
        val mAuth = FirebaseAuth.getInstance()
        if (mAuth!!.currentUser != null) {
            // With no signed-in user the list is not cleared here. The else branch only shows the
            // empty text.
            notificationsList.clear()
            // Matches receiverId to the current uid and sorts newest first by notificationDate.
            FirebaseFirestore.getInstance()
                .collection("notifications")
                .whereEqualTo("receiverId", FirebaseAuth.getInstance().currentUser!!.uid)
                .orderBy("notificationDate", Query.Direction.DESCENDING)
                .get().addOnCompleteListener { task ->
                    if (!task.isSuccessful) { notificationsLayout.isRefreshing = false; return@addOnCompleteListener }
                    // Cleared again inside the callback. If a swipe and onResume overlap, each
                    // result replaces the list instead of appending to it, which would duplicate
                    // rows.
                    notificationsList.clear()
                    for (document in task.result!!) {
                        try {
                            // Each required field is cast to a non-null String. A document whose
                            // cast throws NullPointerException is dropped by the catch below, and
                            // the loop continues with the next document.
                            val notification = Notification()
                            notification.postId = document["postId"] as String
                            // The profile image is optional. When it is absent, senderPhotoUrl
                            // keeps the Notification default.
                            if (document["profileImageUrl"] != null) {
                                notification.senderPhotoUrl = document["profileImageUrl"] as String
                            }
                            notification.message = document["message"] as String
                            notification.type = document["type"] as String
                            notification.senderName = document["senderName"] as String
                            notification.receiverToken = document["receiverToken"] as String
                            notification.mediaUrl = document["postMediaUrl"] as String
                            notification.senderId = document["senderId"] as String
                            // Only notifications carrying a date are shown
                            if (document["notificationDate"] is Timestamp) {
                                val timestamp =
                                    document["notificationDate"] as? Timestamp
                                if (timestamp != null) {
                                    try {
                                        val date = timestamp.toDate()
                                        // The pattern gives the full month name in the device
                                        // locale, a two-digit day and a four-digit year.
                                        val sdf =
                                            SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())
                                        // If formatting throws, the date keeps its default and the
                                        // notification is still added.
                                        notification.date = sdf.format(date)
                                    } catch (e: Exception) {
                                    }
                                } else {
                                    notification.date = ""
                                }
                                // Documents with an empty type are skipped, so onItemClick never
                                // sees an empty type.
                                if (notification.type.isNotEmpty()) {
                                    notificationsList.add(notification)

                                }
                            }
                        } catch (e: NullPointerException) {
                        }
                    }
                    // With zero items only the empty text is shown. The list was already hidden at
                    // the start of the fetch.
                    if (notificationsList.size == 0) {
                        tvNotificationsEmpty.visibility = View.VISIBLE
                    } else {
                        if (parentActivity != null) {
                            // A fresh adapter is built on each successful fetch instead of
                            // notifying the old one. If parentActivity is null, nothing becomes
                            // visible, but the spinner still stops.
                            notificationsAdapter = NotificationsAdapter(parentActivity!!, notificationsList)
                            notificationsAdapter.setClickListener(this)
                            rvNotifications.adapter = notificationsAdapter
                            rvNotifications.visibility = View.VISIBLE
                            tvNotificationsEmpty.visibility = View.GONE
                        }
                    }
                    notificationsLayout.isRefreshing = false
                }
        } else {
            tvNotificationsEmpty.visibility = View.VISIBLE
            notificationsLayout.isRefreshing = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked for this fragment and the
        // mark-all-read item does not appear.
        setHasOptionsMenu(true)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Returning true consumes the click. Returning false lets the activity or other
            // fragments handle other items.
            R.id.menu_mark_all_read -> {
                setNotificationsRead()
                true
            }
            else -> false
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_notifications, menu)
    }


    /**
     * Clears only the user-level "hasNotifications" flag on the current user's document in
     * "wavers". Notification documents and the shown list are unchanged. currentUser!! throws if
     * no one is signed in. The toast appears only on success, and a failure is silent.
     */
    private fun setNotificationsRead() {
        val newUserData = hashMapOf<String, Any?>(
            "hasNotifications" to false
        )

        FirebaseFirestore.getInstance()
            .collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .update(newUserData).addOnSuccessListener {
                Toast.makeText(context, "All notifications marked as read", Toast.LENGTH_LONG)
                    .show()
            }
    }

    /**
     * Follow notifications open the sender's profile. The three battle types open BattleActivity
     * with no extras. Battle comments open that battle's comments. Any other type opens the
     * comments for postId.
     */
    override fun onItemClick(view: View, position: Int) {
        // Each branch reads the tapped row from notificationsList by position, so the list must
        // match what the adapter is showing.
        if (this.notificationsList[position].type == "follow") {
            val intent = Intent(lifecycleActivity, ProfileActivity::class.java)
            intent.putExtra("profile_id", this.notificationsList[position].senderId)
            startActivity(intent)
        } else if (this.notificationsList[position].type == "battleRequest" ||
            this.notificationsList[position].type == "battleAccept" ||
            this.notificationsList[position].type == "battleVote") {
            val intent = Intent(lifecycleActivity, BattleActivity::class.java)
            // Started through the host activity, so nothing runs if lifecycleActivity is null.
            lifecycleActivity?.startActivity(intent)
        } else if (this.notificationsList[position].type == "battlecomment") {
            val intent = Intent(lifecycleActivity, BattleCommentActivity::class.java)
            intent.putExtra("post_id", this.notificationsList[position].postId)
            startActivity(intent)
        } else {
            val intent = Intent(lifecycleActivity, AddCommentActivity::class.java)
            intent.putExtra("post_id", this.notificationsList[position].postId)
            // The receiver is the current user, not the sender. The extra is null if no one is
            // signed in.
            intent.putExtra("receiver_id", FirebaseAuth.getInstance().currentUser?.uid)
            intent.putExtra("receiver_token", this.notificationsList[position].receiverToken)
            intent.putExtra("post_media_url", this.notificationsList[position].mediaUrl)
            // Both flags come from membership of postId in the app-wide App.ratings and App.likes
            // collections. For example, a postId present in App.likes but not in App.ratings gives
            // hasLikedPost=true and hasRatedPost=false.
            intent.putExtra("hasRatedPost", App.ratings.contains(this.notificationsList[position].postId))
            intent.putExtra("hasLikedPost", App.likes.contains(this.notificationsList[position].postId))
            startActivity(intent)
        }
    }

    /**
     * Holds a single text value and returns it unchanged from toString, for example
     * Item("Likes").toString() yields "Likes".
     */
    class Item(text: String) {
        val text: String

        init {
            this.text = text
        }

        override fun toString(): String {
            return text
        }
    }
}
