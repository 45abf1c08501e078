/*
 * Shows one post's photo or looping video, its like and rating stats, and its comments, and lets
 * the signed-in user like, rate and comment on it. The flow is onCreate, then the post from the
 * intent or from Firestore, then setView, getStats and getComments, so the lateinit views exist
 * only once setView has run. Likes, ratings and comments are each written to Firestore and then to
 * a notifications document. A token lookup on the owner's wavers document then sets the shared
 * token field, and the push sender reads that field when it calls the sendNotification cloud
 * function. Back and the toolbar up arrow both leave through tryShowInterstitial.
 */
package com.priteza.unlimited.comments

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ServerValue
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.priteza.unlimited.R
import com.priteza.unlimited.main.App
import com.priteza.unlimited.main.MainActivity
import com.priteza.unlimited.model.Post
import com.priteza.unlimited.onboarding.OnboardingActivity
import com.priteza.unlimited.profile.ProfileActivity

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The post field must hold a loaded post before setView binds the views. Until then every lateinit
 * view field is unset, so any method that touches them depends on setView having run.
 */
class AddCommentActivity : AppCompatActivity() {

    lateinit var toolbar: Toolbar
    lateinit var vvVideo: PlayerView
    lateinit var rvComments: RecyclerView
    lateinit var tvCaption: TextView
    lateinit var tvStats: TextView
    lateinit var tvAVG:TextView
    private lateinit var functions:FirebaseFunctions
    lateinit var pop:Animation
    /**
     * Read by tryShowInterstitial. While it is null, leaving the screen just finishes the activity
     * without an ad.
     */
    @JvmField var interstitial: InterstitialAd? = null
    /**
     * likeList, rateList and rateListIntegers are replaced by getStats with the arrays stored on
     * the post document. rateList holds rater ids and gives the count shown in tvStats.
     * rateListIntegers holds the numeric ratings that the average is computed from.
     */
    var likeList = arrayListOf<String>()
    var rateList = arrayListOf<String>()
    var rateListIntegers = arrayListOf<Number>()
    /**
     * Both flags come from intent extras in setView and only decide whether the like and rate
     * buttons start filled and disabled.
     */
    var hasLikedPost = false
    var hasRatedPost = false
    var post = Post()
    lateinit var player: SimpleExoPlayer
    var commentsList = arrayListOf<Comment>()
    lateinit var commentsAdapter: PostCommentsAdapter
    /**
     * Updated only when the post document has a likes_array, so a post without one shows 0 likes.
     */
    var likeCount = 0
    var rateCount = 0
    /**
     * Shared by the like, rate and comment flows: seeded from post.receiverToken in setView,
     * overwritten by each token lookup and read by the push senders. Whichever lookup finished
     * last decides the value.
     */
    var token = ""
    lateinit var ivPostMedia:ImageView
    lateinit var ivLikePost: ImageView
    lateinit var ivRatePost: ImageView


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_post_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The toolbar up arrow is sent through the same interstitial path as the back button instead
     * of the default up navigation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
         when (item.itemId) {
             R.id.menu_profile -> {
                 goProfile()
                 return true
             }
             android.R.id.home -> {
                 tryShowInterstitial()
                 return true
             }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * loadAd runs before the layout so the ad can load while the post is fetched. With a
     * serialized "post" extra the screen is built at once. Otherwise a "post_id" extra is required
     * (asserted non-null) and setView runs only after getPost loads that document.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadAd()
        setContentView(R.layout.activity_add_comment)

        if(intent.getSerializableExtra("post") != null){
            post = intent.getSerializableExtra("post") as Post
            setView()
        }
        else{
            val postId = intent.getStringExtra("post_id")
            getPost(postId!!)
        }
    }

    /**
     * Builds the screen for the current post. The like and rate buttons start filled and disabled
     * when the intent flags say so or when the post id is already in App.likes or App.ratings. The
     * method ends with getStats, which loads the numbers and then the comments.
     */
    fun setView() {
        hasRatedPost = intent.getBooleanExtra("hasRatedPost", false)
        hasLikedPost = intent.getBooleanExtra("hasLikedPost", false)
        pop = AnimationUtils.loadAnimation(this, R.anim.pop)
        functions = FirebaseFunctions.getInstance()
        toolbar = findViewById(R.id.toolbar)
        ivPostMedia = findViewById(R.id.postMedia)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        rvComments = findViewById(R.id.rvComments)
        vvVideo = findViewById(R.id.vvVideo)
        rvComments.layoutManager = LinearLayoutManager(this)
        tvStats = findViewById(R.id.tvStats)
        tvAVG = findViewById(R.id.tvAverageRating)
        tvCaption = findViewById(R.id.tvCaption)
        ivLikePost = findViewById(R.id.ivLike)
        ivRatePost = findViewById(R.id.ivRate)
        token = post.receiverToken

        ivRatePost.setOnClickListener(RateButtonClickListener(this))

        // Disabling the button keeps a second like from being sent from this screen for a post
        // already liked.
        if (hasLikedPost || App.likes.contains(post.id)) {
            ivLikePost.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_favorite_filled))
            ivLikePost.setColorFilter(
                ContextCompat.getColor(this, R.color.fave),
                PorterDuff.Mode.SRC_IN)
            ivLikePost.isEnabled = false
        }
        if (hasRatedPost || App.ratings.contains(post.id)) {
            ivRatePost.setColorFilter(
                ContextCompat.getColor(this, R.color.yellow),
                PorterDuff.Mode.SRC_IN)
            ivRatePost.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_rate_filled))
            ivRatePost.isEnabled = false
        }

        ivLikePost.setOnClickListener(LikeButtonClickListener(this))

        // The trimmed text is used only for the empty check and the push body. postComment reads
        // the stored comment text and the notification message from the field again.
        findViewById<ImageView>(R.id.btnPostComment).setOnClickListener {
            val comment = findViewById<EditText>(R.id.etComment).text.toString()
            postComment(comment.trim())
        }
        getStats()
    }

    /**
     * Builds a Post from the stored document. profileId, profileImageUrl, imageUrl, caption,
     * lastName, firstName and userName are cast to non-null String, so each must be present. type
     * falls back to "photo", and receiverToken and ratings are set only when stored. If the
     * document is missing or the read fails, nothing further runs and setView is never called.
     */
    private fun getPost(id: String) {
        val database = FirebaseFirestore.getInstance()
        database.collection("post").document(id)
            .get().addOnSuccessListener { document ->
                if (document.exists()) {
                    val loadedPost = Post()
                    loadedPost.profile = (document.getString("profileId") as String)
                    loadedPost.profileImageUrl = (document.getString("profileImageUrl") as String)
                    loadedPost.imageUrl = (document.getString("imageUrl") as String)
                    loadedPost.caption = (document.getString("caption") as String)
                    loadedPost.id = document.id
                    loadedPost.lastName = document.get("lastName") as String
                    loadedPost.firstName = document.get("firstName") as String
                    loadedPost.userName = (document.get("userName") as String)
                    loadedPost.type = document.getString("type") ?: "photo"

                    if(document.get("receiverToken") != null){
                        loadedPost.receiverToken = document.get("receiverToken") as String
                    }

                    if(document.get("rates_array_integers") != null){
                        loadedPost.ratings = document.get("rates_array_integers") as ArrayList<Number>
                    }

                    // The is-check already guarantees a Timestamp, so the null branch only covers
                    // the safe cast. A postDate of any other type leaves date and rawDate as the
                    // Post defaults.
                    if(document.get("postDate") is Timestamp) {
                        val time = document.get("postDate") as? com.google.firebase.Timestamp
                        if (time == null) {
                            loadedPost.date = ""
                        } else {
                            try {
                                val date = time.toDate()
                                loadedPost.rawDate = (date.time).toInt()
                                // The pattern gives the full month name, a two-digit day and a
                                // four-digit year in the device locale. A failure inside the try
                                // leaves the date fields unset and is ignored.
                                loadedPost.date = (SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())).format(date)
                            } catch (e: Exception) {
                            }
                        }
                    }
                    post = loadedPost
                    setView()
                }
            }
    }

    /**
     * Default back handling is not called, so leaving depends entirely on tryShowInterstitial.
     */
    override fun onBackPressed() {
        tryShowInterstitial()
    }

    /**
     * Requires a signed-in user because the uid is asserted. The post id is added to that user's
     * ratings array, then the post is re-read and the rating is appended to its stored list.
     * rates_array gains the uid through arrayUnion, so it never holds one user twice, while the
     * full numeric list is written back. The rate notification, the App.ratings entry and the 3
     * session points follow only after that write succeeds.
     */
    fun submitRating(rating:Double, item:Post){
        // One rating per post: the rate button is off once a rating is given.
        ivRatePost.isEnabled = false
        val database = FirebaseFirestore.getInstance()
        database.collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)
            .update("ratings", FieldValue.arrayUnion(item.id))
        // The rating is added to the ratings as stored now, not to the copy loaded with the post
        database.collection("post").document(item.id).get().addOnSuccessListener { stored ->
            item.ratings = stored.get("rates_array_integers") as ArrayList<Number>? ?: arrayListOf()
            item.ratings.add(rating)
            database.collection("post").document(item.id)
                .update("rates_array", FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                    "rates_array_integers", item.ratings).addOnSuccessListener {
                    sendRateNotification(item, rating)
                    App.ratings.add(item.id)
                    MainActivity.sessionPoints += 3L
                }
        }
    }

    /**
     * Builds the rating bottom sheet for a post. Each value button submits its rating, fills and
     * tints the given icon, dismisses the sheet, plays the pop animation and the rate sound. The
     * sheet is shown only when the post belongs to someone other than the current user.
     */
    fun ratePost(post:Post, image: ImageView){
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(R.layout.layout_rating_sheet)
        bottomSheetDialog.findViewById<TextView>(R.id.tv_bottom_sheet_heading)!!.text = "Rate ${post.userName}'s post"
        val btnRate1 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate1)!!
        val btnRate2 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate2)!!
        val btnRate3 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate3)!!
        val btnRate35 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate35)!!
        val btnRate4 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate4)!!
        val btnRate45 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate45)!!
        val btnRate5 = bottomSheetDialog.findViewById<TextView>(R.id.btnRate5)!!

        val btnCancel = bottomSheetDialog.findViewById<TextView>(R.id.btnCancel)!!

        // The 1-star button is handled by a separate listener class that receives the activity,
        // the post, the icon and the dialog.
        btnRate1.setOnClickListener(RatePostClickListener(this, post, image, this, bottomSheetDialog))

        // The handlers from 2.0 up to 5.0 repeat the same steps and differ only in the value
        // passed to submitRating. A change to one usually belongs in all of them.
        btnRate2.setOnClickListener {
            submitRating(2.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(this, R.color.yellow),
                PorterDuff.Mode.SRC_IN)
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(this)
        }
        btnRate3.setOnClickListener {
            submitRating(3.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(this, R.color.yellow),
                PorterDuff.Mode.SRC_IN)
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(this)
        }
        btnRate35.setOnClickListener {
            submitRating(3.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(this, R.color.yellow),
                PorterDuff.Mode.SRC_IN)
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(this)
        }
        btnRate4.setOnClickListener {
            submitRating(4.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(this, R.color.yellow),
                PorterDuff.Mode.SRC_IN)
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(this)
        }
        btnRate45.setOnClickListener {
            submitRating(4.5, post)
            image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(this, R.color.yellow),
                PorterDuff.Mode.SRC_IN)
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(this)
        }

        btnRate5.setOnClickListener {
            submitRating(5.0, post)
            image.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_rate_filled))
            image.setColorFilter(
                ContextCompat.getColor(this, R.color.yellow),
                PorterDuff.Mode.SRC_IN)
            bottomSheetDialog.dismiss()
            image.startAnimation(pop)
            App.playRateSound(this)
        }

        // Cancel only dismisses the sheet; no rating is written.
        btnCancel.setOnClickListener(DismissDialogClickListener(bottomSheetDialog))

        // The listeners above are attached either way, but for the user's own post the sheet is
        // never shown, so their own posts cannot be rated here.
        if (post.profile != FirebaseAuth.getInstance().currentUser?.uid) {
            bottomSheetDialog.show()
        }
    }

    /**
     * Looks up the post owner's token in wavers, falls back to the token stored on the post, then
     * sends the like push, which reads the token field set here. The lookup is asynchronous, so
     * the returned string is the field's value before the lookup completes.
     */
    private fun getToken(item:Post):String{
        val database = FirebaseFirestore.getInstance()
        database.collection("wavers")
            .document(item.profile)
            .get()
            .addOnSuccessListener { result ->
                if(result.getString("token") != null){
                    token = result.get("token") as String
                } else { token = item.receiverToken }

                        sendLikePushNotification(item)
            }
        return token
    }

    /**
     * Same lookup as getToken, but it continues with the comment push for the given post id and
     * text.
     */
    private fun getCommentToken(item:Post, comment:String):String{
        val database = FirebaseFirestore.getInstance()
        database.collection("wavers")
            .document(item.profile)
            .get()
            .addOnSuccessListener { result ->
                if(result.getString("token") != null){
                    token = result.get("token") as String
                } else { token = item.receiverToken }

                sendCommentPushNotification(item.id, comment)
            }
        return token
    }

    /**
     * Same lookup as getToken, but it continues with the rate push for the given rating, and the
     * result is handed to RateTokenResultListener.
     */
    private fun getRateToken(item:Post, rating:Double): String {
        val database = FirebaseFirestore.getInstance()
        database.collection("wavers")
            .document(item.profile)
            .get()
            .addOnSuccessListener { result ->
                if(result.getString("token") != null){
                    token = result.get("token") as String
                } else { token = item.receiverToken }

                sendPushRateNotification(item, rating).addOnCompleteListener(RateTokenResultListener)
            }
        return token
    }

    /**
     * Stores an in-app "like" notification for the post owner. The sender name and photo come from
     * the app's shared preferences, and the message is empty. The push is sent only after this
     * document is stored, by way of getToken.
     */
    fun addLikeNotification(item:Post){
        val sharedPreferences = this.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE)
        val database = FirebaseFirestore.getInstance()
        val hashMap = hashMapOf<String, Any?>()
        hashMap["postId"] = item.id
        hashMap["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        hashMap["receiverId"] = item.profile
        hashMap["senderName"] = sharedPreferences.getString("user_name", "Someone").toString()
        hashMap["message"] = ""
        hashMap["profileImageUrl"] = sharedPreferences.getString("profile_photo_url", "").toString()
        hashMap["type"] = "like"
        hashMap["notificationDate"] = FieldValue.serverTimestamp()
        hashMap["receiverToken"] = item.receiverToken
        hashMap["postMediaUrl"] = item.imageUrl

        database.collection("notifications")
            .add(hashMap)
            .addOnSuccessListener {
                getToken(item)
            }
    }

    /**
     * Stores an in-app "rate" notification whose message is a star string chosen by exact match on
     * the rating. A rating outside the listed values leaves the message empty. The rate push
     * follows through getRateToken once the document is stored.
     */
    private fun sendRateNotification(item:Post, rating:Double){
        val sharedPreferences = this.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE)

        val database = FirebaseFirestore.getInstance()

        var star = ""
        // Exact Double matches work here because the ratings passed in come from literal values
        // such as 3.5. This table is repeated in sendPushRateNotification, so both copies should
        // change together.
        when(rating) {
            1.0 -> {
                star = "\u2b50\ufe0f"
            }
            2.0 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f"
            }
            3.0 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            }
            3.5 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2728\ufe0f"
            }
            4.0 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            }
            4.5 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2b50\ufe0f\u2728"
            }
            5.0 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            }
        }

        val hashMap = hashMapOf<String, Any?>()

        hashMap["postId"] = item.id
        hashMap["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        hashMap["receiverId"] = item.profile
        hashMap["senderName"] = sharedPreferences.getString("user_name", "Someone").toString()
        hashMap["message"] = star
        hashMap["profileImageUrl"] = sharedPreferences.getString("profile_photo_url", "").toString()
        hashMap["type"] = "rate"
        hashMap["notificationDate"] = FieldValue.serverTimestamp()
        hashMap["receiverToken"] = item.receiverToken
        hashMap["postMediaUrl"] = item.imageUrl

        database.collection("notifications")
            .add(hashMap)
            .addOnSuccessListener {
                getRateToken(item, rating)
            }
    }

    /**
     * Calls the sendNotification cloud function with the post id, the current token field, a title
     * built from the stored user name and a fixed body. It relies on getToken having just set
     * token, and SendLikePushContinuation turns the call result into the returned Task.
     */
    private fun sendLikePushNotification(item:Post): Task<String> {
        val sharedPreferences = this.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE)

        val data = hashMapOf(
            "postid" to item.id,
            "token" to token,
            "title" to "${sharedPreferences.getString("user_name", "Someone")} liked your post",
            "body" to "\ud83d\udd25\ufe0f"
        )

        return functions.getHttpsCallable("sendNotification").call(data).continueWith(SendLikePushContinuation)
    }

    /**
     * Same call as the like push, with a "rated your post" title and the star string for the
     * rating as body. The star table matches sendRateNotification.
     */
    private fun sendPushRateNotification(item:Post, rating:Double):Task<String>{
        val sharedPreferences = this.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE)

        var star = ""
        when(rating) {
            1.0 -> {
                star = "\u2b50\ufe0f"
            }
            2.0 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f"
            }
            3.0 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            }
            3.5 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2728\ufe0f"
            }
            4.0 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            }
            4.5 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\u2b50\ufe0f\u2728"
            }
            5.0 -> {
                star = "\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f\u2b50\ufe0f"
            }
        }

        val data = hashMapOf(
            "postid" to item.id,
            "token" to token,
            "title" to "${sharedPreferences.getString("user_name", "Someone")} rated your post",
            "body" to star
        )
        return functions.getHttpsCallable("sendNotification").call(data).continueWith(SendPushRateContinuation)
    }

    /**
     * Re-reads the post document to refresh the caption, the toolbar title, the like and rating
     * counts and the average, then loads the comments. It runs again after every posted comment,
     * so the stats, the media and the comment list are all rebuilt each time.
     */
    fun getStats() {
        val database = FirebaseFirestore.getInstance()
        database.collection("post")
            .document(post.id)
            .get()
            .addOnSuccessListener { result ->
                if (result != null) {
                    if (result.get("caption") != null) {
                        tvCaption.text = result.get("caption") as String
                    }
                    if (result.get("userName") != null) {
                        val userName = (result.get("userName") as String)
                        toolbar.title = "$userName's post"
                    }
                    if(result.get("likes_array") != null){
                        likeList = result.get("likes_array") as ArrayList<String>
                        likeCount = likeList.size
                    }
                    if(result.get("rates_array") != null){
                        rateList = result.get("rates_array") as ArrayList<String>
                        }
                    if(result.get("rates_array_integers") != null){
                        rateListIntegers = result.get("rates_array_integers") as ArrayList<Number>
                        rateCount = rateListIntegers.size
                        var total = 0.0
                        for (rating in rateListIntegers) {
                            total += rating.toDouble()
                        }

                        // CEILING rounds up at the second decimal. Ratings 4, 5 and 3.5 total 12.5
                        // over 3, giving 4.1666…, which shows as "4.17" in the 3 to 4.5 band.
                        val df = DecimalFormat("#.00").apply { roundingMode = RoundingMode.CEILING }
                        // An empty stored list gives 0.0 / 0, which is NaN. Every comparison below
                        // is then false, so the text becomes "No Ratings".
                        val average = total / rateCount

                        if (average >= 4.5) {
                            tvAVG.text = "\ud83d\udc8e ${df.format(average)}"
                        } else if (average >= 3 && average < 4.5) {
                            tvAVG.text = "\ud83d\udd25 ${df.format(average)}"
                        } else if (average >= 2 && average < 3) {
                            tvAVG.text = "\ud83c\udf0a ${df.format(average)}"
                        } else if (average >= 1 && average <= 2) {
                            tvAVG.text = "\ud83d\udca9 ${df.format(average)}"
                        } else {
                            tvAVG.text = "No Ratings"
                        }
                    }
                }

                // The shown count comes from the rater ids in rates_array, not from the numeric
                // list used for the average. A count of 1 gives "Rating", and 0 or more than 1
                // gives "Ratings", for example "12 Likes   1 Rating".
                var statText = " Ratings"
                if(rateList.size != 0 && rateList.size <= 1){
                    statText = " Rating"
                }
                tvStats.text = "$likeCount Likes   ${rateList.size}$statText"
                getComments()
            }
    }

    override fun onDestroy() {
        // the views are only bound once the post has been shown
        if (::vvVideo.isInitialized) {
            vvVideo.player?.release()
        }
        super.onDestroy()
    }

    /**
     * Sets up the media and then loads the comments. A photo goes through Glide with centerCrop
     * and the video view is hidden. Any other type gets a new ExoPlayer for the same URL that
     * loops one item with no controls. Comments are queried by post id, newest first by
     * commentDate.
     */
    private fun getComments() {
        commentsList.clear()
        if(post.type == "photo"){
            vvVideo.visibility = View.GONE
            val request: RequestBuilder<Drawable> = Glide.with(applicationContext)
                .load(post.imageUrl).centerCrop()
            request.into(ivPostMedia)
        } else {
            val item = MediaItem.fromUri(Uri.parse(post.imageUrl))

            // The previous player is released before a new one is attached, because this method
            // runs again after each stats reload.
            vvVideo.player?.release()
            player = SimpleExoPlayer.Builder(this).build()
            player.setMediaItem(item)
            vvVideo.player = player
            vvVideo.hideController()
            vvVideo.useController = false
            vvVideo.player?.repeatMode = Player.REPEAT_MODE_ONE

            // Prepare the player.
            player.prepare()
            player.play()
        }
        val database = FirebaseFirestore.getInstance()
        val commentQuery = database.collection("comments")
        commentQuery.whereEqualTo("postId", post.id)
            .orderBy("commentDate", com.google.firebase.firestore.Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { result ->
                if (result.size() == 0) {
                    // With no stored comments only the empty-state text is shown, and the adapter
                    // is left as it was.
                    findViewById<TextView>(R.id.tvNoComments).visibility = View.VISIBLE
                } else {
                    for (c in result) {
                        val comment = Comment()
                        comment.profileImageUrl = c.get("profileImageUrl") as String?
                        comment.username = c.get("userName") as String?
                        comment.text = c.get("text") as String?
                        comment.profileId = c.get("profileId") as String?
                        if (c.get("receiverToken") != null) {
                            comment.receiverToken = c.get("receiverToken") as String
                        }
                        // Stored comments with empty text are skipped and not added to the list.
                        if (comment.text.isNotEmpty()) {
                            commentsList.add(comment)
                        }
                    }
                    // A new adapter is built over the refilled list on each load instead of
                    // notifying the old one.
                    commentsAdapter = PostCommentsAdapter(this, commentsList)
                    rvComments.adapter = commentsAdapter
                 findViewById<TextView>(R.id.tvNoComments).visibility = View.GONE
                }
            }
    }

    /**
     * Without a signed-in user nothing is written, and a dialog offers the onboarding screen. The
     * comment document stores the commenter's own saved token as receiverToken, which
     * sendCommentPushNotification later uses to reach earlier commenters. An empty trimmed string
     * only shows a toast. On success getStats reloads everything and adds 2 session points.
     */
    private fun postComment(commentString: String) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            val sharedPreferences = this.getSharedPreferences(
                "EveryWaver", Context.MODE_PRIVATE)
            val database = FirebaseFirestore.getInstance()
            val hashMap = hashMapOf<String, Any?>()
            hashMap["postId"] = post.id
            hashMap["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
            hashMap["userName"] = sharedPreferences.getString("user_name", "A Waver").toString()
            hashMap["firstName"] = sharedPreferences.getString("first_name", "Name").toString()
            hashMap["lastName"] = sharedPreferences.getString("last_name", "Unknown").toString()
            hashMap["profileImageUrl"] = sharedPreferences.getString("profile_photo_url", "").toString()
            hashMap["text"] = findViewById<EditText>(R.id.etComment).text.toString()
            hashMap["commentDate"] = FieldValue.serverTimestamp()
            hashMap["receiverToken"] = sharedPreferences.getString("user_token", "").toString()

            if(commentString.isNotEmpty()){
                database.collection("comments")
                    .add(hashMap)
                    .addOnSuccessListener {
                        getStats()
                        MainActivity.sessionPoints += 2L
                    }

                //send an in app notification to the post owner
                if(FirebaseAuth.getInstance().currentUser!!.uid != post.profile){
                    // addCommentNotification reads the text field synchronously here. The field is
                    // cleared only later, in sendCommentPushNotification, after the asynchronous
                    // token lookup, so this order keeps the message filled in.
                    addCommentNotification()
                } else {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etComment).windowToken, 0)
                    findViewById<EditText>(R.id.etComment).setText("")
                }
                //send Push to the post owner (token looked up first) and reply users
                getCommentToken(post, commentString)
            } else {
                Toast.makeText(this, "You didn't even say anything....", Toast.LENGTH_LONG).show()
            }
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Log in or create an account to view and comment on posts")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton(
                    "OK") { _, _ ->
                    val intent = Intent(this, OnboardingActivity::class.java)
                    startActivity(intent)
                }
                .setNegativeButton(
                    "Not Now",
                    PostCommentCancelClickListener
                )
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Stores an in-app "comment" notification carrying the trimmed field text. Once it is stored,
     * the owner's wavers document is flagged as having notifications, and the keyboard is hidden
     * right away.
     */
    private fun addCommentNotification() {
        val sharedPreferences = this.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE)
        val database = FirebaseFirestore.getInstance()

        val hashMap = hashMapOf<String, Any?>()
        hashMap["postId"] = post.id
        hashMap["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        hashMap["receiverId"] = post.profile
        hashMap["senderName"] = sharedPreferences.getString("user_name", "Someone").toString()
        hashMap["message"] = findViewById<EditText>(R.id.etComment).text.toString().trim()
        hashMap["profileImageUrl"] = sharedPreferences.getString("profile_photo_url", "").toString()
        hashMap["type"] = "comment"
        hashMap["notificationDate"] = FieldValue.serverTimestamp()
        hashMap["receiverToken"] = post.receiverToken
        hashMap["postMediaUrl"] = post.imageUrl


        database.collection("notifications")
            .add(hashMap)
            .addOnSuccessListener {
                setUnreadNotificationForReceiver(post.profile)
            }
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etComment).windowToken, 0)
    }

    /**
     * Only a post whose type is exactly "video" is paused when the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        if(post.type.equals("video")){
            vvVideo.player?.pause()
        }
    }

    /**
     * Clears the comment field, then sends the comment push to the owner unless the commenter is
     * the owner. It also sends one push per earlier commenter in commentsList who has a non-empty
     * token and is neither the owner nor the current user. For example, authors A, B, A with
     * tokens each get one push: A once and B once.
     */
    private fun sendCommentPushNotification(postid:String, commentString: String) {
        val sharedPreferences = this.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE)

        // to avoid duplicates
        val replyTokenReceiverList = arrayListOf<String>()
        findViewById<EditText>(R.id.etComment).setText("")

        if (post.profile != FirebaseAuth.getInstance().currentUser?.uid) {
            val data = hashMapOf(
                "postid" to postid,
                "token" to token,
                "title" to "${sharedPreferences.getString("user_name", "Someone")} commented",
                "body" to commentString
            )
            functions.getHttpsCallable("sendNotification").call(data)
                .continueWith(SendCommentPushFirstContinuation)
        }
        for (c in commentsList) {
            if (c.profileId != post.profile) {
                if (!replyTokenReceiverList.contains(c.profileId)) {
                    if (!c.receiverToken.isNullOrEmpty()) {
                        if (c.profileId != FirebaseAuth.getInstance().currentUser?.uid) {
                            val data = hashMapOf(
                                    "postid" to postid,
                                    "token" to c.receiverToken,
                                    "title" to "${sharedPreferences.getString("user_name", "Someone")} commented",
                                    "body" to commentString
                                )
                            functions.getHttpsCallable("sendNotification")
                                    .call(data)
                                    .continueWith(SendCommentPushSecondContinuation)
                            // An author is recorded only after a push is sent, so one whose first
                            // comment lacks a token can still be reached through a later comment
                            // that has one.
                            replyTokenReceiverList.add(c.profileId)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets hasNotifications on the receiver's wavers document; the write's outcome is not checked.
     */
    private fun setUnreadNotificationForReceiver(receiverId: String) {
        val database = FirebaseFirestore.getInstance()
        database.collection("wavers").document(receiverId)
            .update("hasNotifications", true)
    }

    /**
     * A signed-in user opens the post owner's profile. Otherwise a dialog offers the onboarding
     * screen instead.
     */
    private fun goProfile() {
        if (FirebaseAuth.getInstance().currentUser != null) {
            val intent = Intent(this, ProfileActivity::class.java)
            intent.putExtra("profile_id", post.profile)
            startActivity(intent)
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("Log in or sign up to view waver profiles")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton(
                    "OK") { _, _ ->
                    val intent = Intent(this, OnboardingActivity::class.java)
                    startActivity(intent)
                }
                .setNegativeButton(
                    "Not Now",
                    GoProfileCancelClickListener
                )
            val alert = builder.create()
            alert.show()
        }
    }

    /**
     * Requests the interstitial using the ad unit id from string resources. The loaded result is
     * handled by InterstitialLoader, which is given this activity.
     */
    fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, this.getString(R.string.post_detail_interstitial_id), adRequest, InterstitialLoader(this))
    }

    /**
     * A non-zero "account_value" in shared preferences finishes at once with no ad. With the
     * default 0, a loaded interstitial is shown instead of finishing here, and without one the
     * activity just finishes.
     */
    private fun tryShowInterstitial(){
        val sharedPreferences = this.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE)
        val ts = sharedPreferences.getInt("account_value", 0)
        if (ts != 0) { finish() }
        else {
            if (interstitial != null) { interstitial!!.show(this) }
            else { finish() }
        }
    }
}
