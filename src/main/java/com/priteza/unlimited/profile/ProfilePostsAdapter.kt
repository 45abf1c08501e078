/*
 * Shows a profile's posts as RecyclerView rows. Each row has the caption, author, date, like count
 * and an average rating, plus either a Glide-loaded photo or a looping ExoPlayer video. Tapping
 * like or rate writes to the user's and the post's Firestore documents. It then adds a
 * notification document, looks up the receiver's token and calls the "sendNotification" HTTPS
 * callable function. The liked and rated post-id lists are shared by onBindViewHolder and the
 * click handlers, so a rebound row keeps its done state. Deleting and both bottom sheets cast the
 * context to ProfileActivity, so the adapter must be built with that activity.
 */
package com.priteza.unlimited.profile

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import com.priteza.unlimited.R
import com.priteza.unlimited.battle.CreateBattleActivity
import com.priteza.unlimited.comments.AddCommentActivity
import com.priteza.unlimited.main.App
import com.priteza.unlimited.main.MainActivity
import com.priteza.unlimited.model.Post
import com.priteza.unlimited.onboarding.OnboardingActivity
import java.math.RoundingMode
import java.text.DecimalFormat

/**
 * Adapter over items, with likes and ratings holding the ids of posts the current user has already
 * liked or rated. userLikes and userRatings are the same list objects as likes and ratings, not
 * copies. Ids added here after a like or rating are therefore also visible to whoever passed the
 * lists in.
 */
class ProfilePostsAdapter(val items:ArrayList<Post>, val likes: ArrayList<String>, val ratings: ArrayList<String>, val context :Context) : RecyclerView.Adapter<PostsViewHolder>(){
    /**
     * Read once when the adapter is built and used only for the owner check that shows the delete
     * option. The click handlers instead ask FirebaseAuth again on every click.
     */
    val currentUserId: String? = FirebaseAuth.getInstance().currentUser?.uid
    val userLikes:ArrayList<String> = likes

    val userRatings:ArrayList<String> = ratings

    /**
     * token is shared by both push paths. getToken or getRateToken writes it in a success callback
     * just before calling sendPushNotification or sendPushRateNotification, which put it in the
     * payload.
     */
    var functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    var token = ""

    /**
     * Loaded once and reused for the like button and the rating icon.
     */
    var pop: Animation = AnimationUtils.loadAnimation(context, R.anim.pop)

    /**
     * Inflates the row against parent so its layout params resolve, but with attachToRoot false,
     * because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): PostsViewHolder {
        return PostsViewHolder(LayoutInflater.from(context).inflate(R.layout.fragment_fb_insta_row,parent,false))
    }

    /**
     * Holders are recycled, so every view whose state differs between posts is set on both sides
     * of each branch. That covers visibility, icon, colour filter and enabled flag, so nothing
     * from the previous post remains.
     */
    override fun onBindViewHolder(holderPosts: PostsViewHolder, position: Int) {
        val post = items[position]
        holderPosts.tvCaption?.text = post.caption
        holderPosts.tvUserName?.text = post.userName
        holderPosts.tvDate.text = post.date
        holderPosts.likeCount.text = post.likes.toString()
        // A new player is built on every bind and replaces the holder's previous one, which is
        // released first. The video branch below configures this instance.
        holderPosts.releasePlayer()
        holderPosts.player = SimpleExoPlayer.Builder(context).build()
        // Set from userLikes and userRatings further down, then captured by the three listeners
        // that open AddCommentActivity. Those listeners pass the values as they stood at this
        // bind.
        var ratedPost: Boolean
        var likedPost:Boolean

        when {
            // The average is the sum over size, shown to two decimals and rounded up by CEILING.
            // For example, [4.0, 5.0] gives 9.0 / 2 = 4.5, which takes the first branch and prints
            // "4.50". [3.0, 3.0, 4.0] gives 10.0 / 3 = 3.333…, which CEILING prints as "3.34" in
            // the second branch.
            post.ratings.isNotEmpty() -> {
                var total = 0.0
                val size = post.ratings.size

                for (n in post.ratings) {
                    total += n.toDouble()

                }

                val decFormat = DecimalFormat("#.00")
                decFormat.roundingMode = RoundingMode.CEILING
                val average = total/size
                // Copies the like count's colour list, undoing the grey that the "No ratings"
                // branch may have left on a recycled holder.
                holderPosts.tvRatings.setTextColor(holderPosts.likeCount.textColors)
                when {
                    average >= 4.5 -> {
                        holderPosts.tvRatings.text = "\ud83d\udc8e ${decFormat.format(average)}"
                    }
                    average >= 3.0 && average < 4.5 -> {
                        holderPosts.tvRatings.text = "\ud83d\udd25 ${decFormat.format(average)}"
                    }
                    average >= 2.0 && average < 3.0 -> {
                        holderPosts.tvRatings.text = "\ud83c\udf0a ${decFormat.format(average)}"
                    }
                    average >= 1.0 && average <= 2.0 -> {
                        holderPosts.tvRatings.text = "\ud83d\udca7${decFormat.format(average)}"
                    }
                }
            }
            else ->{
                // An empty ratings list shows a grey placeholder instead of an average.
                holderPosts.tvRatings.text = "No ratings"
                holderPosts.tvRatings.setTextColor(ContextCompat.getColor(context, R.color.grey))
            }
        }

        // Only the author's own rows show the options icon, and its click asks for confirmation
        // before deleting.
        if (post.profile == currentUserId){
            holderPosts.ivPostOptions.visibility = View.VISIBLE

            holderPosts.ivPostOptions.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    confirmDeletePost(post.id)
                }

            })
        } else holderPosts.ivPostOptions.visibility = View.GONE

        // thumbnail(0.1f) loads a copy at a tenth of the size first, so the profile image appears
        // before the full one finishes.
        Glide.with(context)
            .load(post.profileImageUrl)
            .thumbnail(0.1f)
            .centerCrop()
            .into(holderPosts.ivProfilePhoto)

        holderPosts.ivProfilePhoto.visibility = View.VISIBLE

        // Any type other than "photo" is handled as a video. In that case imageUrl holds the
        // video's address.
        if (post.type == "photo"){
            holderPosts.vvVideo.visibility = View.GONE
            holderPosts.ivPostPhoto.visibility = View.VISIBLE
            holderPosts.ivMute.visibility = View.GONE

            // override(200,200) decodes the photo at 200x200 before centerCrop, which keeps the
            // memory per row small.
            Glide.with(context)
                .load(post.imageUrl)
                .thumbnail(0.1f)
                .override(200,200)
                .centerCrop()
                .into(holderPosts.ivPostPhoto)
        } else {
            holderPosts.ivPostPhoto.visibility = View.GONE
            holderPosts.vvVideo.visibility = View.VISIBLE
            holderPosts.ivMute.visibility = View.VISIBLE

            holderPosts.ivMute.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    holderPosts.toggleVideoVolume()
                }

            })

            // The player built above gets this row's media item. REPEAT_MODE_ONE loops it forever.
            val uri: Uri = Uri.parse(post.imageUrl)

            val mediaItem : MediaItem = MediaItem.fromUri(uri)
            holderPosts.player.setMediaItem(mediaItem)
            holderPosts.player.repeatMode = Player.REPEAT_MODE_ONE
            holderPosts.vvVideo.player = holderPosts.player

            // The built-in controls are hidden, so the surface click listener below is the only
            // way to start or pause. prepare() buffers the media but does not start playback, so a
            // video stays paused until tapped.
            holderPosts.vvVideo.useController =false
            holderPosts.player.prepare()
        }


        // videoSurfaceView may be null, hence the safe call. A tap pauses a playing video and
        // otherwise starts it.
        holderPosts.vvVideo.videoSurfaceView?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (holderPosts.vvVideo.player!= null && holderPosts.vvVideo.player!!.isPlaying){
                    holderPosts.vvVideo.player?.pause()

                } else {
                    holderPosts.vvVideo.player?.play()
                }
            }

        })

        // The sign-in check happens at click time, so a user who logs in later gets the profile
        // without a rebind. The video is paused because the new activity covers the row.
        holderPosts.ivProfilePhoto.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if(FirebaseAuth.getInstance().currentUser != null){
                    val intent = Intent(context, ProfileActivity::class.java)
                    intent.putExtra("profile_id", items[position].profile)
                    context.startActivity(intent)
                    holderPosts.vvVideo.player?.pause()
                } else {
                    // The dialog cannot be cancelled by tapping outside. OK sends the user to
                    // OnboardingActivity, and "Not Now" only closes the dialog, because
                    // AlertDialog buttons dismiss it themselves.
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Log in or sign up to view waver profiles")
                        .setTitle("Account Required")
                        .setCancelable(false)
                        .setPositiveButton("OK", object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                val intent = Intent(context, OnboardingActivity::class.java)
                                context.startActivity(intent)
                            }

                        })
                        .setNegativeButton("Not Now",object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                            }

                        })

                    val alertDialog = builder.create()
                    alertDialog.show()
                }


            }
        })

        // Signed-in users get the rating sheet, with the row's rating icon passed so the sheet can
        // mark it filled. Guests get the same account-required dialog as the profile photo.
        holderPosts.ivRatePost.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (FirebaseAuth.getInstance().currentUser != null){
                    ratePost(items[position], holderPosts.ivRatePost)

                } else {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Log in or sign up to rate ${items[position].userName}'s post")
                        .setTitle("Account Required")
                        .setCancelable(false)
                        .setPositiveButton("OK", object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                val intent = Intent(context, OnboardingActivity::class.java)
                                context.startActivity(intent)
                            }

                        })
                        .setNegativeButton("Not Now",object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                            }

                        })

                    val alertDialog = builder.create()
                    alertDialog.show()
                }
            }
        })

        // A post already in userLikes is drawn filled and its button disabled, so a user can like
        // a given post only once through this button.
        if(userLikes.contains(items[position].id)){
            holderPosts.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite_filled))
            holderPosts.ivLikePost.setColorFilter(ContextCompat.getColor(context, R.color.fave), android.graphics.PorterDuff.Mode.SRC_IN);
            holderPosts.ivLikePost.isEnabled = false
            likedPost = true
        } else {
            holderPosts.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite))
            holderPosts.ivLikePost.clearColorFilter()
            holderPosts.ivLikePost.isEnabled = true
            likedPost = false
        }

        // The same rule for ratings: an id in userRatings shows the filled yellow icon and blocks
        // a second rating.
        if(userRatings.contains(items[position].id)){
            holderPosts.ivRatePost.setColorFilter(ContextCompat.getColor(context, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
            holderPosts.ivRatePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
            holderPosts.ivRatePost.isEnabled = false
            ratedPost = true
        } else {
            holderPosts.ivRatePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate))
            holderPosts.ivRatePost.clearColorFilter()
            holderPosts.ivRatePost.isEnabled = true
            ratedPost = false
        }

        holderPosts.ivLikePost.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if(FirebaseAuth.getInstance().currentUser != null){
                    // The icon is filled and the button disabled before either write completes, so
                    // the like is sent once.
                    holderPosts.ivLikePost.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_favorite_filled))
                    holderPosts.ivLikePost.setColorFilter(ContextCompat.getColor(context, R.color.fave), android.graphics.PorterDuff.Mode.SRC_IN);
                    holderPosts.ivLikePost.isEnabled = false
                    // Recording the id locally keeps the button filled and disabled if the row is
                    // rebound before Firestore answers.
                    userLikes.add(items[position].id)
                    v?.startAnimation(pop)
                    App.playLikeSound(context)

                    // arrayUnion adds the post id to the user's likes only if it is not already
                    // there. Only after that write succeeds are the like notification sent and two
                    // session points added.
                    val userRef = FirebaseFirestore.getInstance().collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)
                    userRef.update("likes", FieldValue.arrayUnion(items[position].id)).addOnSuccessListener(object : OnSuccessListener<Void>{
                        override fun onSuccess(result: Void?) {
                            sendNotification(items[position])
                            MainActivity.sessionPoints += 2L
                        }

                    })


                    // Adds the user's uid to the post's likes_array as a separate write, with no
                    // listener and no link to the user-document write above.
                    FirebaseFirestore.getInstance().collection("post").document(post.id).update("likes_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser!!.uid))

                } else {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Log in or sign up to like posts and interact with other wavers")
                        .setTitle("Account Required")
                        .setCancelable(false)
                        .setPositiveButton("OK", object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                val intent = Intent(context, OnboardingActivity::class.java)
                                context.startActivity(intent)
                            }

                        })
                        .setNegativeButton("Not Now",object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                            }

                        })

                    val alertDialog = builder.create()
                    alertDialog.show()
                }

            }
        })

        // Signed-in users get the more-options sheet for this post. Guests get the
        // account-required dialog instead.
        holderPosts.ivMoreOptions.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (FirebaseAuth.getInstance().currentUser!= null){
                    showMoreOptions(items[position])
                } else {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage("Log in or sign up to like posts and interact with other wavers")
                        .setTitle("Account Required")
                        .setCancelable(false)
                        .setPositiveButton("OK", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                val intent = Intent(context, OnboardingActivity::class.java)
                                context.startActivity(intent)
                            }

                        })
                        .setNegativeButton("Not Now", object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {

                            }

                        })

                    val alertDialog = builder.create()
                    alertDialog.show()
                }
            }

        })

        // Tapping anywhere on the row opens the comments screen with the post and the liked and
        // rated flags captured at bind. The video is paused because the new activity covers the
        // row. putExtra with the post means Post is Serializable or Parcelable.
        holderPosts.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, AddCommentActivity::class.java)
                intent.putExtra("post", items[position])
                intent.putExtra("hasRatedPost", ratedPost)
                intent.putExtra("hasLikedPost", likedPost)
                context.startActivity(intent)
                holderPosts.vvVideo.player?.pause()
            }

        })

        // The photo has its own listener with the same effect as a row tap, because the image view
        // takes the click itself.
        holderPosts.ivPostPhoto.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, AddCommentActivity::class.java)
                intent.putExtra("post", items[position])
                intent.putExtra("hasRatedPost", ratedPost)
                intent.putExtra("hasLikedPost", likedPost)
                context.startActivity(intent)
                holderPosts.vvVideo.player?.pause()
            }

        })

        // The comment icon opens the same screen in the same way as a tap on the row or the photo.
        holderPosts.ivPostComment.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, AddCommentActivity::class.java)
                intent.putExtra("post", items[position])
                intent.putExtra("hasRatedPost", ratedPost)
                intent.putExtra("hasLikedPost", likedPost)

                context.startActivity(intent)
                holderPosts.vvVideo.player?.pause()

            }

        })

        // Pauses the video when the row leaves the window, for example when it scrolls off screen,
        // so videos out of view do not keep playing.
        holderPosts.itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener{
            override fun onViewAttachedToWindow(v: View?) {

            }

            override fun onViewDetachedFromWindow(v: View?) {
                holderPosts.vvVideo.player?.pause()
            }
        })
    }

    private fun submitRating(rating:Double, post: Post) {
        // The new rating is appended to the local copy, which feeds the average the next time
        // this row is bound. The post counts as rated here, so a rebind keeps rating disabled.
        post.ratings.add(rating)
        userRatings.add(post.id)

        // Adds the post id to the user's ratings with arrayUnion. Three session points are added
        // only when that write succeeds.
        val userRef = FirebaseFirestore.getInstance().collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)
        userRef.update("ratings", FieldValue.arrayUnion(post.id)).addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(result: Void?) {
                MainActivity.sessionPoints += 3L
            }
        })

        // rates_array_integers is written as the list stored now plus the new rating rather than
        // merged with arrayUnion. arrayUnion would drop equal values, so two users both giving 4.0
        // would count once. For example, [4.0] plus a new 4.0 is written as [4.0, 4.0]. Reading
        // the stored list first keeps the ratings others made since this post loaded.
        val postDoc = FirebaseFirestore.getInstance().collection("post").document(post.id)
        postDoc.get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot>{
            override fun onSuccess(stored: DocumentSnapshot?) {
                // A missing field, or one that is not a list, casts to null and becomes an empty
                // list. On the first rating, [] plus the new rating is written as [rating].
                val ratings = ArrayList((stored?.get("rates_array_integers") as? List<Number>).orEmpty())
                ratings.add(rating)
                // One update call writes both fields. rates_array gains the uid through
                // arrayUnion, and rates_array_integers is replaced by the list built above. The
                // rate notification and App.ratings follow only after both are stored.
                postDoc.update("rates_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid), "rates_array_integers", ratings).addOnSuccessListener(object : OnSuccessListener<Void>{
                    override fun onSuccess(result: Void?) {
                        sendRateNotification(post, rating)
                        App.ratings.add(post.id)
                    }
                })
            }
        })

    }


    /**
     * The row count is the size of items at the moment RecyclerView asks.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * postId must not be null, because the !! throws before any request is made. After the delete
     * succeeds, the hosting ProfileActivity's getProfile is called. The row is not removed from
     * items here.
     */
    private fun deletePost(postId: String?) {
        FirebaseFirestore.getInstance().collection("post").document(postId!!).delete().addOnSuccessListener(object : OnSuccessListener<Void>{
            override fun onSuccess(result: Void?) {
                (context as ProfileActivity).getProfile()
            }

        })
    }

    /**
     * Nothing is deleted until the user picks DELETE. KEEP POST only closes the dialog.
     */
    private fun confirmDeletePost(postId: String?) {


        val builder = AlertDialog.Builder(context)
        with (builder){
            setTitle("Delete this post?")
            setMessage("You won't be able to get it back if you do!")
            setPositiveButton("DELETE", object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    deletePost(postId)
                }

            })
            setNegativeButton("KEEP POST", object : DialogInterface.OnClickListener{
                override fun onClick(dialog: DialogInterface?, which: Int) {

                }

            })
            show()
        }
    }



    /**
     * Builds a like notification for the post's author. The sender's name and photo come from the
     * "EveryWaver" shared preferences, defaulting to "Someone" and an empty string.
     * notificationDate is filled in by the server. Only after the document is added does getToken
     * start the push step.
     */
    internal fun sendNotification(post:Post){
        val sp = context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        val notificationMap = HashMap<String, Any?>()

        notificationMap.put("postId", post.id)
        notificationMap.put("senderId", FirebaseAuth.getInstance().currentUser!!.uid)
        notificationMap.put("receiverId", post.profile)
        notificationMap.put("senderName", sp.getString("user_name", "Someone").toString())
        notificationMap.put("message", "")
        notificationMap.put("profileImageUrl", sp.getString("profile_photo_url", "").toString())
        notificationMap.put("type", "like")
        notificationMap.put("notificationDate", FieldValue.serverTimestamp())
        notificationMap.put("receiverToken", post.receiverToken)
        notificationMap.put("postMediaUrl", post.imageUrl)

        FirebaseFirestore.getInstance().collection("notifications").add(notificationMap).addOnSuccessListener(object : OnSuccessListener<DocumentReference>{
            override fun onSuccess(reference: DocumentReference?) {
                getToken(post)
            }
        })
    }

    /**
     * The same shape as sendNotification, with type "rate" and a message of the rating followed by
     * "/5". For example, 3.5 gives "3.5/5" and 4.0 gives "4.0/5". The push step runs through
     * getRateToken once the document is stored.
     */
    private fun sendRateNotification(post: Post, rating: Double){
        val sp = context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        val notificationMap = HashMap<String, Any?>()

        notificationMap.put("postId", post.id)
        notificationMap.put("senderId", FirebaseAuth.getInstance().currentUser!!.uid)
        notificationMap.put("receiverId", post.profile)
        notificationMap.put("senderName", sp.getString("user_name", "Someone").toString())
        notificationMap.put("message", rating.toString() + "/5")
        notificationMap.put("profileImageUrl", sp.getString("profile_photo_url", "").toString())
        notificationMap.put("type", "rate")
        notificationMap.put("notificationDate", FieldValue.serverTimestamp())
        notificationMap.put("receiverToken", post.receiverToken)
        notificationMap.put("postMediaUrl", post.imageUrl)

        FirebaseFirestore.getInstance().collection("notifications").add(notificationMap).addOnSuccessListener(object : OnSuccessListener<DocumentReference>{
            override fun onSuccess(reference: DocumentReference?) {
                getRateToken(post, rating)
            }
        })
    }

    /**
     * The payload carries the shared token field, so it relies on getToken having set it just
     * before this call. continueWith casts the function's returned data to String. If the call
     * failed or the data is not a String, the returned task fails with that exception.
     */
    private fun sendPushNotification(post: Post, comment:String): Task<String> {
        val sp = context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        val data = hashMapOf(
            "postid" to post.id,
            "token" to token,
            "title" to "${sp.getString("user_name", "Someone")} liked your post",
            "body" to "\ud83d\udd25\ufe0f"
        )

        return functions.getHttpsCallable("sendNotification").call(data).continueWith(object : Continuation<HttpsCallableResult, String>{
            override fun then(task: Task<HttpsCallableResult>): String {
                return task.result?.data as String
            }
        })
    }

    private fun sendPushRateNotification(post: Post, rating: Double): Task<String> {
        val sp = context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        // Each of the seven values the rating sheet offers (1, 2, 3, 3.5, 4, 4.5, 5) maps to its
        // own body string. Any other value sends an empty body.
        val ratingString = when(rating){
            1.0 -> "\u2b50\ufe0f"
            2.0 -> "\u2b50\ufe0f\u2b50\ufe0f"
            3.0 -> "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            3.5 -> "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2728\ufe0f"
            4.0 -> "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            4.5 -> "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2b50\ufe0f\u2728"
            5.0 -> "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            else -> ""
        }

        val data = hashMapOf(
            "postid" to post.id,
            "token" to token,
            "title" to "${sp.getString("user_name", "Someone")} rated your post",
            "body" to ratingString
        )

        // Calls the same "sendNotification" callable as the like path, with a rating title and
        // body instead. The caller checks the result for failure.
        return functions.getHttpsCallable("sendNotification").call(data).continueWith(object : Continuation<HttpsCallableResult, String>{
            override fun then(task: Task<HttpsCallableResult>): String {
                return task.result?.data as String
            }
        })
    }

    /**
     * Opens CreateBattleActivity with the other user's id and name as extras.
     */
    fun startBattle(profileId:String, userName: String){
        val intent = Intent(context, CreateBattleActivity::class.java)
        intent.putExtra("RECEIVER_ID", profileId)
        intent.putExtra("RECEIVER_NAME", userName)
        context.startActivity(intent)
    }

    /**
     * The cast makes this work only when the adapter's context is a ProfileActivity, and any other
     * context throws. findViewById on the sheet can return null, so each view is used through a
     * safe call.
     */
    internal fun showMoreOptions(post: Post){
        val bottomSheetDialog = BottomSheetDialog(context as ProfileActivity)
        bottomSheetDialog.setContentView(R.layout.layout_more_options_sheet)
        bottomSheetDialog.findViewById<TextView>(R.id.tv_bottom_sheet_heading)?.text = post.userName


        val btnBattle = bottomSheetDialog.findViewById<TextView>(R.id.btnBattle)
        val btnCancel = bottomSheetDialog.findViewById<TextView>(R.id.btnCancel)



        // A battle starts only when the post has a user name. The sheet closes either way.
        btnBattle?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if (post.userName != null) {
                    startBattle(post.profile, post.userName!!)
                }
                bottomSheetDialog.dismiss()
            }


        })

        btnCancel?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                bottomSheetDialog.dismiss()
            }


        })
        bottomSheetDialog.show()

    }

    /**
     * Wires each of the seven buttons to one fixed value. Each button submits first, which records
     * the id in userRatings and adds the value to post.ratings. It then marks the passed-in row
     * icon filled and disabled, closes the sheet and plays the pop animation and sound.
     */
    internal fun ratePost(post: Post, image:ImageView){
        val bottomSheetDialog = BottomSheetDialog(context as ProfileActivity)
        bottomSheetDialog.setContentView(R.layout.layout_rating_sheet)
        val tvHeader = bottomSheetDialog.findViewById<TextView>(R.id.tv_bottom_sheet_heading)
        tvHeader?.text = "Rate ${post.userName}'s post"


        val btnRate1 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate1)
        val btnRate2 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate2)
        val btnRate3 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate3)
        val btnRate3_5 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate35)
        val btnRate4 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate4)
        val btnRate4_5 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate45)
        val btnRate5 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate5)
        val btnCancel = bottomSheetDialog.findViewById<TextView>(R.id.btnCancel)



        // The handlers below differ only in the value passed to submitRating.
        btnRate1?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                submitRating(1.0, post)
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
                image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
                image.isEnabled = false
                bottomSheetDialog.dismiss()
                image.startAnimation(pop)
                App.playRateSound(context)
            }

        })

        btnRate2?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                submitRating(2.0, post)
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
                image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
                image.isEnabled = false
                bottomSheetDialog.dismiss()
                image.startAnimation(pop)
                App.playRateSound(context)
            }

        })

        btnRate3?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                submitRating(3.0, post)
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
                image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
                image.isEnabled = false
                bottomSheetDialog.dismiss()
                image.startAnimation(pop)
                App.playRateSound(context)
            }

        })

        btnRate3_5?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                submitRating(3.5, post)
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
                image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
                image.isEnabled = false
                bottomSheetDialog.dismiss()
                image.startAnimation(pop)
                App.playRateSound(context)
            }

        })

        btnRate4?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                submitRating(4.0, post)
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
                image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
                image.isEnabled = false
                bottomSheetDialog.dismiss()
                image.startAnimation(pop)
                App.playRateSound(context)
            }

        })

        btnRate4_5?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                submitRating(4.5, post)
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
                image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
                image.isEnabled = false
                bottomSheetDialog.dismiss()
                image.startAnimation(pop)
                App.playRateSound(context)
            }

        })

        btnRate5?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                submitRating(5.0, post)
                image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_rate_filled))
                image.setColorFilter(ContextCompat.getColor(context, R.color.yellow), android.graphics.PorterDuff.Mode.SRC_IN);
                image.isEnabled = false
                bottomSheetDialog.dismiss()
                image.startAnimation(pop)
                App.playRateSound(context)
            }

        })

        // Cancel only closes the sheet, with no rating written and the icon left enabled.
        btnCancel?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                bottomSheetDialog.dismiss()
            }


        })

        // Users cannot rate their own posts
        if (post.profile != FirebaseAuth.getInstance().currentUser?.uid){
            // On the user's own post the listeners above are wired but the sheet never shows, so
            // tapping the rate icon does nothing.
            bottomSheetDialog.show()
        }

    }

    /**
     * Prefers the token stored on the author's wavers document and falls back to the token carried
     * on the post. It stores the choice in the shared field, then sends the like push. A failed
     * call is inspected but not acted on. The value returned is the field as it stands when
     * getToken is called, before the lookup answers.
     */
    private fun getToken(post: Post): String {
        FirebaseFirestore.getInstance().collection("wavers").document(post.profile).get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot>{
                override fun onSuccess(waver: DocumentSnapshot?) {
                    if (waver?.getString("token") != null){
                        token = waver.get("token") as String

                    } else {
                        token = post.receiverToken
                    }

                    sendPushNotification(post, "").addOnCompleteListener(object : OnCompleteListener<String>{
                        override fun onComplete(task: Task<String>) {
                            if (!task.isSuccessful){
                                val e = task.exception
                                if (e is FirebaseFunctionsException){
                                    e.message
                                }
                            }
                        }
                    })
                }
            })
        return token
    }

    /**
     * Follows the same lookup and fallback as getToken, then sends the rating push with the given
     * value. The returned token is likewise the field's value at call time, not the one found by
     * the lookup.
     */
    private fun getRateToken(post: Post, rating: Double): String {
        FirebaseFirestore.getInstance().collection("wavers").document(post.profile).get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot>{
                override fun onSuccess(waver: DocumentSnapshot?) {
                    if (waver?.getString("token") != null){
                        token = waver.get("token") as String

                    } else {
                        token = post.receiverToken
                    }

                    sendPushRateNotification(post, rating).addOnCompleteListener(object : OnCompleteListener<String>{
                        override fun onComplete(task: Task<String>) {
                            if (!task.isSuccessful){
                                val e = task.exception
                                if (e is FirebaseFunctionsException){
                                    e.message
                                }
                            }
                        }
                    })
                }
            })
        return token
    }
}
