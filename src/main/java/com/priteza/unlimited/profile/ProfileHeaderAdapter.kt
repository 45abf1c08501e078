/*
 * Renders a one-row profile header in a RecyclerView, showing name, battle record, rating with
 * stars, photo, counts and a follow button. Following and unfollowing each write a pair of
 * Firestore array updates: the current user's "following" array and the profile's "followers"
 * array. The button and isFollowing change at once, without waiting for those writes. After the
 * profile-side follow write succeeds, control runs through getToken, then addNotification, then
 * sendPushNotification, which calls the "sendNotification" callable function using the functions
 * field set during binding.
 */
package com.priteza.unlimited.profile

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.storage.FirebaseStorage
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Waver
import com.priteza.unlimited.util.Log
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.HashMap

/**
 * The rating and count values are taken as given at construction. rateAverage and numberOfRatings
 * copy score and scoreCount once, so later changes to scoreCount do not reach the header.
 */
class ProfileHeaderAdapter(
    val waver: Waver,
    val score: Double,
    var scoreCount: Int,
    var followersCount: Int,
    var followingCount: Int,
    var postsCount: Int,
    val context: Context
): RecyclerView.Adapter<ProfileHeaderViewHolder>() {

    /**
     * Assigned on every bind. It is read only by sendPushNotification, which runs only after a
     * follow click, and that click can only happen after a bind.
     */
    private lateinit var functions: FirebaseFunctions
    /**
     * Starts false. Binding applies the filled "FOLLOWING" style only when this is true; otherwise
     * the button keeps its inflated look.
     */
    var isFollowing: Boolean = false
    val profile: Waver = waver
    val rateAverage: Double = score
    val numberOfRatings: Int = scoreCount

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileHeaderViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val headerView = layoutInflater.inflate(R.layout.row_profile_header, parent, false)
        return ProfileHeaderViewHolder(headerView)
    }

    override fun getItemCount(): Int {
        // The header is always exactly one row, so position is never used in binding.
        return 1
    }

    override fun onBindViewHolder(holder: ProfileHeaderViewHolder, position: Int) {
        //Decimal format for rate rating format
        val df = DecimalFormat("#.00")
        // With "#.00" and CEILING, 3.421 becomes "3.43" and 4.0 becomes "4.00". Because the
        // integer digit is optional, 0.0 formats as ".00" and 0.5 as ".50".
        df.roundingMode = RoundingMode.CEILING
        functions = FirebaseFunctions.getInstance()

        holder.tvFullname.text = profile.firstName + " " + profile.lastName
        holder.tvBattleRecord.text = "⚔️ " + waver.battleRecord

        // Display stars instead of rating from 1 to 5 based on average rating score
        val starsBlack = "▫️▫️▫️▫️▫️"
        val starsOneToFive = "⭐️▫️▫️▫️▫️"
        val starsTwoToFive = "⭐️⭐️▫️▫️▫️"
        val starsThreeToFive = "⭐️⭐️⭐️▫️▫️"
        val starsFourToFive = "⭐️⭐️⭐️⭐️▫️"
        val starsFiveToFive = "⭐️⭐️⭐️⭐️⭐️"

        var ratingStars:String = starsBlack
        // The first matching branch wins, so 4.5 gets five stars even though the four-star range
        // also includes it. For example, 3.5 gives three stars and 3.51 gives four. A negative
        // average matches no branch and keeps starsBlack.
        when {
            //Five stars
            rateAverage >= 4.5 -> {
                ratingStars = starsFiveToFive
            }
            //four stars from 1 to 5
            rateAverage > 3.5 && rateAverage <= 4.5 -> {
                ratingStars = starsFourToFive
            }
            //three stars from 1 to 5
            rateAverage > 2.5 && rateAverage <= 3.5 -> {
                ratingStars = starsThreeToFive
            }
            //two stars from 1 to 5
            rateAverage > 1.5 && rateAverage <= 2.5 -> {
                ratingStars = starsTwoToFive
            }
            //one star from 1 to 5
            rateAverage <= 1.5 && rateAverage > 0 -> {
                ratingStars = starsOneToFive
            }
            //no stars
            rateAverage.compareTo(0) == 0 -> {
                ratingStars = starsBlack
            }
        }
        //display rating with stars
        val rating = "${df.format(rateAverage)} $ratingStars ($numberOfRatings)"
        holder.tvRating.text = rating

        // Glide shows the no_photo drawable until waver.imageUrl loads.
        Glide
            .with(context)
            .load(waver.imageUrl)
            .placeholder(R.drawable.no_photo)
            .centerCrop()
            .into(holder.ivProfilePhoto)
        holder.ivProfilePhoto.visibility = View.VISIBLE

        holder.tvPostCount.text = postsCount.toString()
        holder.tvFollowersCount.text = followersCount.toString()
        holder.tvFollowingCount.text = followingCount.toString()
        if(isFollowing){
            holder.btnFollow.text = "FOLLOWING"
            holder.btnFollow.background = ContextCompat.getDrawable(context, R.drawable.profile_button_filled)
            holder.btnFollow.setTextColor(ContextCompat.getColor(context, R.color.white))

        }
        // isFollowing is read at click time, not bind time, so each click sees the state the
        // previous follow or unfollow left behind.
        holder.btnFollow.setOnClickListener {
            if (isFollowing) {
                //Unfollow this waver
                unFollowWaver(holder.btnFollow)
            } else {
                //Follow this waver
                followWaver(holder.btnFollow)
            }
        }

        holder.tvFollowingCount.setOnClickListener {
            val intent = Intent(context, FollowersActivity::class.java)
            // FollowersActivity gets the profile id plus a "type" naming the array to search:
            // wavers whose "followers" holds this profile are the ones it follows.
            intent.putExtra("profile_id", profile.id)
            intent.putExtra("type", "followers")
            context.startActivity(intent)
        }

        holder.tvFollowersCount.setOnClickListener {
            // This follows the same "type" convention in reverse: it lists wavers whose
            // "following" array holds this profile, which are its followers.
            val intent = Intent(context, FollowersActivity::class.java)
            intent.putExtra("profile_id", profile.id)
            intent.putExtra("type", "following")
            context.startActivity(intent)
        }
    }

    /**
     * Does nothing unless a user is signed in and the profile id is non-null and non-empty. The
     * two arrayUnion writes run independently and nothing waits on the first. The button and
     * isFollowing switch immediately, whatever either write's outcome.
     */
    private fun followWaver(btnFollow: Button){
        val firebaseAuth = FirebaseAuth.getInstance()
        if (firebaseAuth.currentUser != null) {
            if (profile.id != null && profile.id!!.isNotEmpty()) {
                //Follow this waver adding id to firestore
                FirebaseFirestore
                    .getInstance()
                    .collection("wavers")
                    .document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .update("following",
                        FieldValue.arrayUnion(profile.id))
                FirebaseFirestore
                    .getInstance()
                    .collection("wavers")
                    .document(profile.id!!)
                    .update("followers",
                        FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser!!.uid))
                    .addOnSuccessListener {
                        // The notification chain starts only when adding the current uid to the
                        // profile's "followers" succeeds; a failure there sends no notification.
                        getToken { token -> addNotification(token) }
                    }

                btnFollow.text = "FOLLOWING"
                btnFollow.background = ContextCompat.getDrawable(context, R.drawable.profile_button_filled)
                btnFollow.setTextColor(ContextCompat.getColor(context, R.color.white))
                isFollowing = true
            }
        }
    }

    /**
     * Opens a confirmation dialog, and only the YES button acts. NO matches no branch in the when,
     * so the dialog just closes. The positive path uses !! on the current user and on profile.id,
     * so both must be non-null when YES is pressed.
     */
    private fun unFollowWaver(btnFollow: Button){
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Unfollow ${profile.username}?")

        val dialogClickListener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Unfollow this wave from following on firestore
                    FirebaseFirestore.getInstance()
                        .collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .update("following",
                            FieldValue.arrayRemove(profile.id)
                        )
                    // Mirrors followWaver: both arrayRemove writes are fired without waiting. The
                    // button and isFollowing revert right away, and no notification is sent.
                    FirebaseFirestore
                        .getInstance()
                        .collection("wavers")
                        .document(profile.id!!)
                        .update("followers",
                            FieldValue.arrayRemove(FirebaseAuth.getInstance().currentUser!!.uid))

                    btnFollow.text = "FOLLOW"
                    btnFollow.background = ContextCompat.getDrawable(context, R.drawable.profile_button)
                    btnFollow.setTextColor(ContextCompat.getColor(context, R.color.myAccentColor))
                    isFollowing = false
                }
            }
        }
        builder.setPositiveButton("YES", dialogClickListener)
        builder.setNegativeButton("NO", dialogClickListener)
        val alert = builder.create()
        alert.show()
    }

    /**
     * Uploads to "profilePhoto/<uid>.jpg", so each upload replaces the same object. The download
     * URL is then fetched and written to the user's waver document "imageUrl" and to the Auth
     * profile photo. The upload must succeed before either write happens.
     */
    private fun uploadProfilePhoto(imageUri: Uri) {
        // upload to firebase storage
        val ref =
            FirebaseStorage.getInstance()
                .reference
                .child("profilePhoto/" + FirebaseAuth.getInstance().currentUser!!.uid + ".jpg")

        ref.putFile(imageUri)
            .addOnSuccessListener { taskSnapshot ->
                taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener { uri ->
                    val mediaUrl = uri.toString()

                    val userData = hashMapOf(
                        "imageUrl" to mediaUrl
                    )
                    //upload to firestore collection
                    FirebaseFirestore
                        .getInstance()
                        .collection("wavers")
                        .document(FirebaseAuth.getInstance().currentUser!!.uid)
                        .update("imageUrl", mediaUrl)

                    //upload to firebase Auth
                    val user = FirebaseAuth.getInstance().currentUser
                    val profileUpdates = UserProfileChangeRequest.Builder()
                        .setPhotoUri(Uri.parse(mediaUrl))
                        .build()
                    user!!.updateProfile(profileUpdates)
                }
            }
    }

    /**
     * The title is the stored "user_name" (or "Someone") plus " followed you", with empty postid
     * and body. If the callable fails, reading task.result throws inside the continuation, so the
     * returned task fails rather than yielding a string.
     */
    private fun sendPushNotification(token: String): Task<String> {
        val sharedPref = context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        // Create an notification  object and wrap our request data with it.
        val notificationData = hashMapOf(
            "postid" to "",
            "token" to token,
            "title" to sharedPref.getString("user_name", "Someone") + " followed you",
            "body" to ""
        )
        // Call the function and extract the operation from the result.
        return functions.getHttpsCallable("sendNotification").call(notificationData)
            .continueWith { task ->
                // This continuation runs on either success or failure.
                task.result?.data as String
            }
    }

    /**
     * Writes a "follow" record to the "notifications" collection, stamped with the server time.
     * The sender's name and photo come from the "EveryWaver" shared preferences. The push call is
     * made only after this document is added successfully.
     */
    private fun addNotification(token: String) {
        val sharedPref = context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        //Instantiate data hash map
        val data = HashMap<String, Any>()
        data["postId"] = ""
        data["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        // getToken calls back only when profile.id is non-null, so this is the real id.
        data["receiverId"] = profile.id.toString()
        data["senderName"] = sharedPref.getString("user_name", "Someone").toString()
        data["message"] = " followed you!"
        data["profileImageUrl"] =
            sharedPref.getString("profile_photo_url", "").toString()
        data["type"] = "follow"
        data["notificationDate"] = FieldValue.serverTimestamp()
        data["receiverToken"] = token
        data["postMediaUrl"] = ""

        FirebaseFirestore.getInstance()
            .collection("notifications")
            .add(data)
            .addOnSuccessListener {
                // Notification added successfully
                sendPushNotification(token).addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        val e = task.exception
                        // Only FirebaseFunctionsException failures are logged; any other failure
                        // of the push task is silently dropped.
                        if (e is FirebaseFunctionsException) {
                            Log.d("", e.message.toString())
                        }
                    }
                }
            }
    }

    /**
     * Reads the followed waver's document and passes its "token" to onToken. If profile.id is
     * null, no read happens and onToken is never called. If the read fails, there is no failure
     * listener, so onToken is never called either.
     */
    private fun getToken(onToken: (String) -> Unit) {
        var receiverToken = ""
        //Get the receiver's token from the firestore collection
        if (profile.id != null) {
            FirebaseFirestore
                .getInstance()
                .collection("wavers")
                .document(profile.id!!)
                .get()
                .addOnSuccessListener {
                    // getString is null when the document has no "token" field. In that case
                    // receiverToken stays empty and onToken still runs, so the notification
                    // document and push call go ahead with an empty token.
                    if (it.getString("token") != null) {
                        receiverToken = it.get("token") as String
                    }
                    onToken(receiverToken)
                }
        }
    }

    private fun setEmptyView() {}

}
