/*
 * Binds a list of posts into feed rows and handles the taps on each row. Each row shows caption,
 * author, date, like count, average rating and tag, plus either a photo or a looping video. A like
 * or a rating writes to the user's own waver document and to the post document. After those writes
 * succeed, it stores a notification document, looks up the receiver's token and calls the
 * "sendNotification" callable function. The shared `likes` and `ratings` lists hold the ids of
 * posts this user already liked or rated, and later binds read them to disable those buttons. The
 * `token` field is written by the lookup and then read by the push builders, so a push is only
 * built inside the lookup's success callback.
 */
package com.priteza.unlimited.profile

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.priteza.unlimited.R
import com.priteza.unlimited.battle.CreateBattleActivity
import com.priteza.unlimited.comments.AddCommentActivity
import com.priteza.unlimited.main.App
import com.priteza.unlimited.main.MainActivity
import com.priteza.unlimited.model.Post
import com.priteza.unlimited.onboarding.OnboardingActivity
import com.priteza.unlimited.swim.SwimActivity
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * Takes the post list, the liked-post ids, the rated-post ids and a context for inflating, dialogs
 * and starting activities. userLikes and userRatings are the same list objects as likes and
 * ratings, so ids added here are visible to whoever passed them in.
 */
class PostsAdapter (
    val items: ArrayList<Post>,
    val likes: ArrayList<String>,
    val ratings: ArrayList<String>,
    val context: Context
) : RecyclerView.Adapter<PostsViewHolder>()
{
    /**
     * Read once when the adapter is built, so the owner check in onBindViewHolder uses the uid
     * signed in at that time.
     */
    val currentUserId: String? = FirebaseAuth.getInstance().currentUser?.uid
    val userLikes = likes
    val userRatings = ratings
    var functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    /**
     * Empty until getToken or getRateToken sets it; each finished lookup overwrites it, so it
     * always holds the receiver of the latest lookup.
     */
    var token = ""
    /**
     * Written by every getPostTag call and returned from it.
     */
    var postTag = ""
    /**
     * Loaded once and reused for both the like and the rate button.
     */
    var pop: Animation = AnimationUtils.loadAnimation(context, R.anim.pop)

    /**
     * Every row uses the same layout; viewType is not read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostsViewHolder
    {
        val layoutFBInsta = R.layout.fragment_fb_insta_row

        val itemView = LayoutInflater.from(context).inflate(layoutFBInsta, parent, false)
        return PostsViewHolder(itemView)
    }

    /**
     * Holders are recycled, so every visibility, icon, color and listener a row can change is set
     * again on each bind rather than only when it differs from the default.
     */
    override fun onBindViewHolder(holder: PostsViewHolder, position: Int)
    {
        val post = items[position]

        holder.tvCaption?.text = post.caption
        holder.tvUserName?.text = post.userName
        holder.tvDate.text = post.date
        holder.likeCount.text = "${post.likes}"

        // Captured by the three listeners that open the comment screen, so they carry the liked
        // and rated state as it stood at bind time.
        var hasLikedPost = false
        var hasRatedPost = false

        // The average is the plain mean of the stored ratings; for example [2.0, 2.0, 3.0] sums to
        // 7.0, 7.0 / 3 = 2.333…, and CEILING formatting with "#.00" shows "2.34" in the 2.0 to 3.0
        // band.
        if(post.ratings.isNotEmpty())
        {
            var sum = 0.0
            var amount = post.ratings.size

            for(number in post.ratings)
            {
                sum += number.toDouble()
            }

            val df = DecimalFormat("#.00")
            df.roundingMode = RoundingMode.CEILING

            val average = sum / amount
            // Copying the like count's colors undoes the grey that a recycled "No ratings" row may
            // still have.
            holder.tvRatings.setTextColor(holder.likeCount.textColors)

            // Bands are checked top down, so an average of exactly 2.0 lands in the 2.0 to 3.0
            // branch even though the last test also accepts it.
            if(average >= 4.5)
            {
                holder.tvRatings.text = "💎 ${df.format(average)}"
            }
            else if(average >= 3.0 && average < 4.5)
            {
                holder.tvRatings.text = "🔥 ${df.format(average)}"
            }
            else if(average >= 2.0 && average < 3.0)
            {
                holder.tvRatings.text = "🌊 ${df.format(average)}"
            }
            else if(average >= 1.0 && average <= 2.0)
            {
                holder.tvRatings.text = "💧${df.format(average)}"
            }
        }
        else
        {
            holder.tvRatings.text = "No ratings"
            holder.tvRatings.setTextColor(ContextCompat.getColor(context, R.color.grey))
        }

        // An empty tag hides the label; both branches set visibility so a recycled row doesn't
        // keep the previous post's tag.
        if(post.tag != "")
        {
            holder.tvTag.visibility = View.VISIBLE
            holder.tvTag.text = "#${post.tag}"
        }
        else holder.tvTag.visibility = View.GONE

        // Opens SwimActivity for this tag and pauses the row's video so it doesn't keep playing
        // behind the new screen.
        holder.tvTag.setOnClickListener {

            val intent = Intent(context, SwimActivity::class.java)
            intent.putExtra("TAG", items[position].tag)
            context.startActivity(intent)

            holder.vvVideo.player?.pause()
        }

        // Only the post's author sees the options icon, and its only action is the delete
        // confirmation.
        if(post.profile == currentUserId)
        {
            holder.ivPostOptions.visibility = View.VISIBLE

            holder.ivPostOptions.setOnClickListener {

                confirmDeletePost(post.id)
            }
        }
        else holder.ivPostOptions.visibility = View.GONE

        // The 0.1f thumbnail loads a tenth-size version first, so something shows before the full
        // image arrives.
        Glide.with(context)
            .load(post.profileImageUrl)
            .thumbnail(0.1f)
            .centerCrop()
            .into(holder.ivProfilePhoto)
        holder.ivProfilePhoto.visibility = View.VISIBLE

        // Only the exact type "photo" gets the image path; any other type value, including empty,
        // is treated as a video.
        if(post.type == "photo")
        {
            holder.vvVideo.visibility = View.GONE
            holder.ivPostPhoto.visibility = View.VISIBLE
            holder.ivMute.visibility = View.GONE
            // override(200, 200) has Glide decode at 200 by 200 pixels before centerCrop, keeping
            // memory low for feed images.
            Glide.with(context)
                .load(post.imageUrl)
                .thumbnail(0.1f)
                .override(200, 200)
                .centerCrop()
                .into(holder.ivPostPhoto)
        }
        else
        {
            holder.ivPostPhoto.visibility = View.GONE
            holder.vvVideo.visibility = View.VISIBLE
            holder.ivMute.visibility = View.VISIBLE

            holder.ivMute.setOnClickListener {

                holder.toggleVideoVolume()
            }

            // For video posts imageUrl holds the media address, which ExoPlayer loads from the
            // parsed URI.
            val uri = Uri.parse(post.imageUrl)
            val mediaItem = MediaItem.fromUri(uri)
            // Each bind of a video row builds a new player for that row, releasing the one it built
            // before. REPEAT_MODE_ONE loops the clip.
            holder.releasePlayer()
            holder.player = SimpleExoPlayer.Builder(context).build()
            holder.player.setMediaItem(mediaItem)
            holder.player.repeatMode = Player.REPEAT_MODE_ONE
            holder.vvVideo.player = holder.player
            // With the controller hidden, a tap on the surface (see below) is the only way to
            // start or pause the clip.
            holder.vvVideo.useController = false
            // prepare() only loads and buffers; playWhenReady keeps its default of false, so
            // nothing plays until the surface is tapped.
            holder.player.prepare()
        }

        // Toggles on the player's current state; photo rows hide the video view, so this only
        // matters for video rows.
        holder.vvVideo.videoSurfaceView?.setOnClickListener {

            //if playing
            if(holder.vvVideo.player?.isPlaying == true)
            {
                holder.vvVideo.player?.pause()
            }
            else
            {
                holder.vvVideo.player?.play()
            }
        }

        // Signed-in users open the author's profile with their id and the video pauses; others get
        // the account dialog.
        holder.ivProfilePhoto.setOnClickListener {

            val auth = FirebaseAuth.getInstance()

            if(auth.currentUser != null)
            {
                val intent = Intent(context, ProfileActivity::class.java)
                intent.putExtra ("profile_id", items[position].profile)
                context.startActivity(intent)
                holder.vvVideo.player?.pause()
            }
            else
            {
                // The dialog can't be dismissed by tapping outside; OK starts onboarding and Not
                // Now just closes it.
                val alert = AlertDialog.Builder(context)
                alert.setMessage("Log in or sign up to view waver profiles")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK"
                    ) { dialog, id -> // on click of the OK option
                        val updateActivity = Intent(context, OnboardingActivity::class.java)
                        context.startActivity(updateActivity)
                    }
                    .setNegativeButton("Not Now"
                    ) { dialog, id ->
                        // on click of not now
                    }

                var alertDialog = alert.create()
                alertDialog.show()
            }
        }

        // Rating needs an account; the rating sheet gets this row's rate icon so it can mark it as
        // rated when a value is chosen.
        holder.ivRatePost.setOnClickListener {

            val auth = FirebaseAuth.getInstance()

            if(auth.currentUser != null)
            {
                ratePost(items[position], holder.ivRatePost)
            }
            else
            {
                val alert = AlertDialog.Builder(context)
                // getPostTag turns the tag into a noun for the message, for example "cuts" becomes
                // "hair cut".
                alert.setMessage("Log in or sign up to rate ${items[position].userName}'s ${getPostTag(items[position])}")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK"
                    ) { dialog, id -> // on click of the OK option
                        val updateActivity = Intent(context, OnboardingActivity::class.java)
                        context.startActivity(updateActivity)
                    }
                    .setNegativeButton("Not Now"
                    ) { dialog, id ->
                        // on click of not now
                    }

                var alertDialog = alert.create()
                alertDialog.show()
            }
        }

        // A post id found in the shared likes list shows the filled, tinted heart and disables it,
        // so the like can't be sent twice from this row.
        if(userLikes.contains(items[position].id))
        {
            holder.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite_filled))
            holder.ivLikePost.setColorFilter(ContextCompat.getColor(context, R.color.fave), PorterDuff.Mode.SRC_IN)
            holder.ivLikePost.isEnabled = false
            hasLikedPost = true
        }
        else
        {
            holder.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite))
            holder.ivLikePost.clearColorFilter()
            holder.ivLikePost.isEnabled = true
        }

        // Same rule for ratings: a post id in the shared ratings list locks the rate button.
        if(userRatings.contains(items[position].id))
        {
            holder.ivRatePost.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            holder.ivRatePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            holder.ivRatePost.isEnabled = false
            hasRatedPost = true
        }
        else
        {
            holder.ivRatePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate))
            holder.ivRatePost.clearColorFilter()
            holder.ivRatePost.isEnabled = true
        }

        holder.ivLikePost.setOnClickListener {

            val auth = FirebaseAuth.getInstance()

            if(auth.currentUser != null)
            {
                // The icon changes and the button is disabled before either write finishes, so the
                // UI shows a like even if both writes fail, and the like is sent once.
                holder.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite_filled))
                holder.ivLikePost.setColorFilter(ContextCompat.getColor(context, R.color.fave), PorterDuff.Mode.SRC_IN)
                holder.ivLikePost.isEnabled = false
                // Adding the id to the shared list keeps the button filled and disabled when this
                // row is rebound after scrolling.
                userLikes.add(items[position].id)
                it.startAnimation(pop)
                App.playLikeSound(context)

                // Adds this post's id to the user's "likes" array; arrayUnion keeps it unique, and
                // only a successful write adds one session point.
                val userRef = FirebaseFirestore.getInstance().collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)

                userRef.update("likes", FieldValue.arrayUnion(items[position].id))
                    .addOnSuccessListener {
                        MainActivity.sessionPoints += 1
                    }

                // Adds the user's uid to the post's likes_array; the notification chain only
                // starts once this write succeeds.
                val postRef = FirebaseFirestore.getInstance().collection("post").document(post.id)

                postRef.update("likes_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser!!.uid))
                    .addOnSuccessListener {

                        sendNotification(items[position])
                    }
            }
            else
            {
                val alert = AlertDialog.Builder(context)
                alert.setMessage("Log in or sign up to like posts and interact with other wavers")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK"
                    ) { dialog, id -> // on click of the OK option
                        val updateActivity = Intent(context, OnboardingActivity::class.java)
                        context.startActivity(updateActivity)
                    }
                    .setNegativeButton("Not Now"
                    ) { dialog, id ->
                        // on click of not now
                    }

                var alertDialog = alert.create()
                alertDialog.show()
            }
        }

        // Opens the options sheet for signed-in users; signed-out users get the same account
        // dialog as the like button.
        holder.ivMoreOptions.setOnClickListener {

            val auth = FirebaseAuth.getInstance()

            if(auth.currentUser != null)
            {
                showMoreOptions(items[position])
            }
            else
            {
                val alert = AlertDialog.Builder(context)
                alert.setMessage("Log in or sign up to like posts and interact with other wavers")
                    .setTitle("Account Required")
                    .setCancelable(false)
                    .setPositiveButton("OK"
                    ) { dialog, id -> // on click of the OK option
                        val updateActivity = Intent(context, OnboardingActivity::class.java)
                        context.startActivity(updateActivity)
                    }
                    .setNegativeButton("Not Now"
                    ) { dialog, id ->
                        // on click of not now
                    }

                var alertDialog = alert.create()
                alertDialog.show()
            }
        }

        // The whole row, the photo and the comment icon open the comment screen with the same
        // three extras, and each pauses this row's video first.
        holder.itemView.setOnClickListener {

            val intent = Intent(context, AddCommentActivity::class.java)
            intent.putExtra("post", items[position])
            intent.putExtra("hasRatedPost", hasRatedPost)
            intent.putExtra("hasLikedPost", hasLikedPost)
            context.startActivity(intent)

            holder.vvVideo.player?.pause()
        }

        holder.ivPostPhoto.setOnClickListener {

            val intent = Intent(context, AddCommentActivity::class.java)
            intent.putExtra("post", items[position])
            intent.putExtra("hasRatedPost", hasRatedPost)
            intent.putExtra("hasLikedPost", hasLikedPost)
            context.startActivity(intent)

            holder.vvVideo.player?.pause()
        }

        holder.ivPostComment.setOnClickListener {

            val intent = Intent(context, AddCommentActivity::class.java)
            intent.putExtra("post", items[position])
            intent.putExtra("hasRatedPost", hasRatedPost)
            intent.putExtra("hasLikedPost", hasLikedPost)
            context.startActivity(intent)

            holder.vvVideo.player?.pause()
        }

        // Pauses the video whenever the row leaves the window, so scrolled-off rows stop playing.
        holder.itemView.addOnAttachStateChangeListener(object: View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {

            }

            override fun onViewDetachedFromWindow(v: View) {

                holder.vvVideo.player?.pause()
            }
        })
    }

    /**
     * Called from the rating sheet with one of 1.0, 2.0, 3.0, 3.5, 4.0, 4.5 or 5.0.
     */
    private fun submitRating(rating: Double, post: Post)
    {
        // The rating is appended to the local copy for this row's average, and the post counts as
        // rated here, so a rebind keeps the rate button disabled.
        post.ratings.add(rating)
        userRatings.add(post.id)

        // Adds the post id to the user's "ratings" array; a successful write adds two session
        // points.
        val userRef = FirebaseFirestore.getInstance().collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)

        userRef.update("ratings", FieldValue.arrayUnion(post.id))
            .addOnSuccessListener {
                MainActivity.sessionPoints += 2
            }

        val postRef = FirebaseFirestore.getInstance().collection("post").document(post.id)

        // rates_array uses arrayUnion, so a user's uid appears at most once even if they rate
        // again. rates_array_integers gets one entry per submission, appended to the list as
        // stored now, so ratings others made since this post loaded are kept and equal values
        // each count.
        postRef.get().addOnSuccessListener { stored ->
            val ratings = ArrayList((stored.get("rates_array_integers") as? List<Number>).orEmpty())
            ratings.add(rating)
            postRef.update(
                "rates_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                "rates_array_integers", ratings)
                .addOnSuccessListener {

                    // The rate notification and the App.ratings entry happen only after the post
                    // update succeeds.
                    sendRateNotification(post, rating)

                    App.ratings.add(post.id)
                }
        }
    }

    /**
     * Maps a tag to the noun used in messages and sheet headings: "products" becomes "product",
     * "cuts" becomes "hair cut", the other known tags stay as they are, and an empty or unknown
     * tag gives "post".
     */
    fun getPostTag(post: Post): String
    {
        when(post.tag)
        {
            "braids" -> postTag = "braids"
            "dreads" -> postTag = "dreads"
            "products" -> postTag = "product"
            "cuts" -> postTag = "hair cut"
            "curls" -> postTag = "curls"
            "waves" -> postTag = "waves"
            else -> postTag = "post"
        }
        return postTag
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Deletes the post document and, on success, asks the home screen to refresh; this adapter's
     * own items list is not changed here.
     */
    private fun deletePost(postId: String)
    {
        val firestore = FirebaseFirestore.getInstance()
        firestore.collection("post").document(postId)
            .delete()
            .addOnSuccessListener {

                MainActivity.homeRefreshListener.onReadyToRefresh()
            }
    }

    /**
     * The post is deleted only through the DELETE button; KEEP POST and back do nothing.
     */
    private fun confirmDeletePost(postId: String)
    {
        var alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle("Delete this post?")
        alertDialogBuilder.setMessage("You won't be able to get it back if you do!")
        alertDialogBuilder.setPositiveButton("DELETE"){ dialog, id ->

            deletePost(postId)
        }
        alertDialogBuilder.setNegativeButton("KEEP POST"){ dialog, id ->
            //cancel
        }

        var alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    /**
     * Builds the like notification document from this user's saved name and photo in the
     * "EveryWaver" preferences, falling back to "Someone" and an empty photo URL. notificationDate
     * is set by the server. The push is only attempted after the document is stored.
     */
    fun sendNotification(post: Post)
    {
        var prefs: SharedPreferences = context.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE
        )

        val notification = hashMapOf<String, Any>(
            "postId" to post.id,
            "senderId" to FirebaseAuth.getInstance().currentUser!!.uid,
            "receiverId" to post.profile,
            "senderName" to prefs.getString("user_name", "Someone").toString(),
            "message" to "",
            "profileImageUrl" to prefs.getString("profile_photo_url", "").toString(),
            "type" to "like",
            "notificationDate" to FieldValue.serverTimestamp(),
            "receiverToken" to post.receiverToken,
            "postMediaUrl" to post.imageUrl
        )

        val firestore = FirebaseFirestore.getInstance()

        firestore.collection("notifications")
            .add(notification)
            .addOnSuccessListener {

                getToken(post)
            }
    }

    /**
     * Same as the like notification, but with type "rate" and the message "<rating>/5", for
     * example 3.5 gives "3.5/5" and 5.0 gives "5.0/5".
     */
    private fun sendRateNotification(post: Post, rating: Double)
    {
        var prefs: SharedPreferences = context.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE
        )

        val notification = hashMapOf<String, Any>(
            "postId" to post.id,
            "senderId" to FirebaseAuth.getInstance().currentUser!!.uid,
            "receiverId" to post.profile,
            "senderName" to prefs.getString("user_name", "Someone").toString(),
            "message" to "${rating}/5",
            "profileImageUrl" to prefs.getString("profile_photo_url", "").toString(),
            "type" to "rate",
            "notificationDate" to FieldValue.serverTimestamp(),
            "receiverToken" to post.receiverToken,
            "postMediaUrl" to post.imageUrl
        )

        val firestore = FirebaseFirestore.getInstance()

        firestore.collection("notifications")
            .add(notification)
            .addOnSuccessListener {

                getRateToken(post, rating)
            }
    }

    /**
     * Reads the shared token field, so it is called only from getToken after the lookup has set
     * it. continueWith casts the callable's returned data to a String.
     */
    private fun sendPushNotification(post: Post, comment: String): Task<String>
    {
        var prefs: SharedPreferences = context.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE
        )

        var data = hashMapOf(
            "postid" to post.id,
            "token" to token,
            "title" to prefs.getString("user_name", "Someone").toString() + " liked your post",
            "body" to "\uD83D\uDD25\uFE0F"
        )

        return functions.getHttpsCallable("sendNotification")
            .call(data)
            .continueWith { task ->

                task.result?.data as String
            }
    }

    private fun sendPushRateNotification(post: Post, rating: Double): Task<String>
    {
        var prefs: SharedPreferences = context.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE
        )

        // Matching is on exact Double values; all seven values the rating sheet can send have an
        // entry, and any other value gives an empty body.
        var rating_emoji = when(rating)
        {
            5.0 -> "\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F"
            4.5 -> "\u2B50\uFE0F\u2B50\uFE0F\u2B50\u2B50\uFE0F\u2728"
            4.0 -> "\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F"
            3.5 -> "\u2B50\uFE0F\u2B50\uFE0F\u2B50\u2728\uFE0F"
            3.0 -> "\u2B50\uFE0F\u2B50\uFE0F\u2B50\uFE0F"
            2.0 -> "\u2B50\uFE0F\u2B50\uFE0F"
            1.0 -> "\u2B50\uFE0F"
            else -> ""
        }

        // The title names the sender and the post kind, for example "<name> rated your hair cut"
        // for a "cuts" post.
        var data = hashMapOf(
            "postid" to post.id,
            "token" to token,
            "title" to prefs.getString("user_name", "Someone").toString() + " rated your " + getPostTag(post),
            "body" to rating_emoji
        )

        return functions.getHttpsCallable("sendNotification")
            .call(data)
            .continueWith { task ->

                task.result?.data as String
            }
    }

    /**
     * Opens the battle screen addressed to the given profile id and user name.
     */
    fun startBattle(profileId: String, userName: String)
    {
        val intent = Intent(context, CreateBattleActivity::class.java)
        intent.putExtra("RECEIVER_ID", profileId)
        intent.putExtra("RECEIVER_NAME", userName)
        context.startActivity(intent)
    }

    /**
     * Each view lookup uses !!, so the sheet layout must contain all three ids or this throws.
     */
    fun showMoreOptions(post: Post)
    {
        val bottomSheetDialog = BottomSheetDialog(context)
        bottomSheetDialog.setContentView(R.layout.layout_more_options_sheet)

        val tvHeading: TextView = bottomSheetDialog.findViewById(R.id.tv_bottom_sheet_heading)!!
        tvHeading.text = post.userName

        val btnBattle: TextView = bottomSheetDialog.findViewById(R.id.btnBattle)!!
        val btnCancel: TextView = bottomSheetDialog.findViewById(R.id.btnCancel)!!

        btnBattle.setOnClickListener {
            // The battle only starts when the post has a user name; the sheet closes either way.
            post.userName?.let { userName -> startBattle(post.profile, userName) }
            bottomSheetDialog.dismiss()
        }

        btnCancel.setOnClickListener {

            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()
    }

    /**
     * Every rating button does the same steps: it submits the value, fills and tints the passed
     * icon, disables it, closes the sheet, plays the pop animation and the rate sound. The button
     * does this before the writes finish, so the icon shows the rating even if they fail.
     */
    fun ratePost(post: Post, image: ImageView)
    {
        val bottomSheetDialog = BottomSheetDialog(context)
        bottomSheetDialog.setContentView(R.layout.layout_rating_sheet)

        val tvHeading: TextView = bottomSheetDialog.findViewById(R.id.tv_bottom_sheet_heading)!!
        tvHeading.text = "Rate " + post.userName + "'s " + getPostTag(post)

        val btnRate1: TextView = bottomSheetDialog.findViewById(R.id.btnRate1)!!
        val btnRate2: TextView = bottomSheetDialog.findViewById(R.id.btnRate2)!!
        val btnRate3: TextView = bottomSheetDialog.findViewById(R.id.btnRate3)!!
        val btnRate35: TextView = bottomSheetDialog.findViewById(R.id.btnRate35)!!
        val btnRate4: TextView = bottomSheetDialog.findViewById(R.id.btnRate4)!!
        val btnRate45: TextView = bottomSheetDialog.findViewById(R.id.btnRate45)!!
        val btnRate5: TextView = bottomSheetDialog.findViewById(R.id.btnRate5)!!
        val btnCancel: TextView = bottomSheetDialog.findViewById(R.id.btnCancel)!!

        btnRate1.setOnClickListener {

            submitRating(1.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate2.setOnClickListener {

            submitRating(2.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate3.setOnClickListener {

            submitRating(3.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate35.setOnClickListener {

            submitRating(3.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate4.setOnClickListener {

            submitRating(4.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate45.setOnClickListener {

            submitRating(4.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnRate5.setOnClickListener {

            submitRating(5.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), PorterDuff.Mode.SRC_IN)
            image.isEnabled = false
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(context)
        }

        btnCancel.setOnClickListener {

            bottomSheetDialog.dismiss()
        }

        // The sheet is built for every post but shown only when the post isn't the current user's
        // own, so tapping rate on your own post shows nothing.
        if(post.profile != FirebaseAuth.getInstance().currentUser?.uid) bottomSheetDialog.show()
    }

    /**
     * Reads the receiver's waver document and uses its "token" field, falling back to the token
     * stored on the post. The like push is then sent from inside the success callback, after the
     * token is set. The returned value is read when the call returns, before that callback runs.
     */
    private fun getToken(post: Post): String
    {
        FirebaseFirestore.getInstance().collection("wavers").document(post.profile)
            .get()
            .addOnSuccessListener { waver ->

                if(waver.getString("token") != null)
                {
                    token = waver.get("token") as String
                }
                else
                {
                    token = post.receiverToken
                }

                sendPushNotification(post,"")
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            val e = task.exception
                            if (e is FirebaseFunctionsException) {
                                e.message
                            }
                        }
                    }
            }

        return token
    }

    /**
     * The rating counterpart of getToken: same lookup and fallback, then it sends the rating push
     * with the chosen value.
     */
    private fun getRateToken(post: Post, rating: Double): String
    {
        FirebaseFirestore.getInstance().collection("wavers").document(post.profile)
            .get()
            .addOnSuccessListener { waver ->

                if(waver.getString("token") != null)
                {
                    token = waver.get("token") as String
                }
                else
                {
                    token = post.receiverToken
                }

                sendPushRateNotification(post, rating)
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            val e = task.exception
                            if (e is FirebaseFunctionsException) {
                                e.message
                            }
                        }
                    }
            }

        return token
    }
}
