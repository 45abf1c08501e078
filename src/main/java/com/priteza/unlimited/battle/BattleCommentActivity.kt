/*
 * Shows the comments on one battle and lets a signed-in user add to them. The battle comes either
 * serialized in the intent or loaded by id from Firestore. After that, setView wires the toolbar,
 * the list and the post button, then queries the comments collection by the battle's id. Posting
 * writes a comment document and reloads the list when the write succeeds. It then records an
 * in-app notification if the writer is not the battle's sender, and calls the sendNotification
 * callable for the sender and for earlier commenters. The shared fields battle, commentsList and
 * token carry state between these steps.
 */
package com.priteza.unlimited.battle

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.priteza.unlimited.R
import com.priteza.unlimited.comments.Comment
import com.priteza.unlimited.comments.PostCommentsAdapter
import com.priteza.unlimited.main.MainActivity
import com.priteza.unlimited.model.Battle
import com.priteza.unlimited.model.Post
import com.priteza.unlimited.onboarding.OnboardingActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class BattleCommentActivity : AppCompatActivity() {
     /**
      * Starts as a default Battle and is then replaced by the intent extra or filled in place by
      * getBattle. The title, the comment query and every notification read it.
      */
     var battle: Battle = Battle()
     /**
      * Cleared and refilled by getComments. sendCommentPushNotification walks it to find earlier
      * commenters, so push targets come from the most recent load, not from the comment just
      * written.
      */
     var commentsList: ArrayList<Comment> = ArrayList<Comment>()
     /**
      * Set to the battle's sender token in setView and used as the target of the sender's push.
      * getToken and getCommentToken also overwrite it when their lookups finish.
      */
     var token: String = ""
     lateinit var commentsAdapter: PostCommentsAdapter
     lateinit var rvComments: RecyclerView
     /**
      * Assigned only in setView, so sendCommentPushNotification depends on setView having run
      * first.
      */
     private lateinit var functions : FirebaseFunctions
     lateinit var pop: Animation
     lateinit var toolbar: Toolbar
     /**
      * Defers to the superclass, so this activity adds no menu items of its own.
      */
     override fun onCreateOptionsMenu(menu: Menu?): Boolean {
     return super.onCreateOptionsMenu(menu)
     }

     /**
      * The home id is the up arrow that setView enables. It closes this screen and returns to the
      * previous one, and other ids go to the superclass.
      */
     override fun onOptionsItemSelected(item: MenuItem): Boolean {
     return when(item.itemId){
     android.R.id.home -> {
     finish()
     return true
     }
     else -> super.onOptionsItemSelected(item)
     }
     }



     /**
      * The intent must carry either a serialized Battle under post or a battle id under post_id.
      * The as String cast fails when neither is present.
      */
     override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
         setContentView(R.layout.activity_battle_comment)
         if (intent.getSerializableExtra("post") != null) {
             battle = intent.getSerializableExtra("post") as Battle
             setView()
         } else {
         val postId: String = intent.getStringExtra("post_id") as String
             getBattle(postId)
         }
     }

     /**
      * This runs only once a battle is available, either from the intent or after getBattle succeeds.
      * The comment query, title and push targets all read battle.
      */
     fun setView() {
         // Must run before the post button is tapped, since the push helpers use functions.
         pop = AnimationUtils.loadAnimation(this, R.anim.pop)
         functions = FirebaseFunctions.getInstance()

         toolbar = findViewById(R.id.toolbar)
         setSupportActionBar(toolbar)
         supportActionBar?.setDisplayHomeAsUpEnabled(true)
         supportActionBar?.setDisplayShowHomeEnabled(true)

         // For a sender named Red and a receiver named Blue, the title reads Red VS Blue.
         supportActionBar?.setTitle(battle.senderName + " VS " + battle.receiverName)
         // Resets token to the battle sender's push token, which is the address used for the
         // sender's notification.
         token = battle.senderToken
         rvComments = findViewById(R.id.rvComments)
         rvComments.layoutManager = LinearLayoutManager(this)

         val btnPostComment: ImageView = findViewById(R.id.btnPostComment)

         btnPostComment.setOnClickListener(object : View.OnClickListener {
             override fun onClick(view: View?) {
                 // The trimmed text becomes the push body. postComment separately reads the
                 // untrimmed field for the stored comment.
                 var commentString: String =
                     findViewById<EditText>(R.id.etComment).text.toString().trim()
                 postComment(commentString)
             }
         })

         // Called last, because it needs rvComments to exist and battle.id to be set.
         getComments()
     }
     /**
      * Loads the battle document with this id into battle. Absent fields keep the Battle defaults.
      */
     fun getBattle(battleId: String) {
        val docRef = FirebaseFirestore.getInstance().collection("battle").document(battleId)
        // Only a success listener is attached. If the read fails, setView never runs and the
        // screen keeps its bare layout.
        docRef.get().addOnSuccessListener(object: OnSuccessListener<DocumentSnapshot> {
            override fun onSuccess(snapshot: DocumentSnapshot?) {
                if(snapshot != null){
                    // Firestore returns a snapshot even for a missing document, so in that case
                    // the id is set and every string field falls back to empty.
                    battle.id = snapshot.id
                    battle.senderProfile = snapshot.getString("senderProfile") ?: ""
                    battle.receiverProfile = snapshot.getString("receiverProfile") ?: ""
                    // The stored keys senderUserName and receiverUserName map onto senderName and
                    // receiverName.
                    battle.senderName = snapshot.getString("senderUserName") ?: ""
                    battle.receiverName = snapshot.getString("receiverUserName") ?: ""
                    battle.senderPhotoUrl = snapshot.getString("senderPhotoUrl") ?: ""
                    battle.senderToken = snapshot.getString("senderToken") ?: ""
                    battle.receiverToken = snapshot.getString("receiverToken") ?: ""
                // The view is built inside the callback, so the UI is set up only once the battle
                // data has arrived.
                setView()
            }
            }
        })

    }

     /**
      * Reads the token field of wavers/{profile} and falls back to the post's receiverToken. The
      * lookup completes later, so the value returned is whatever token held at call time.
      */
     private fun getToken(targetPost: Post): String {
         val docRef =
             FirebaseFirestore.getInstance().collection("wavers").document(targetPost.profile)
         docRef.get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
             override fun onSuccess(snapshot: DocumentSnapshot) {
                 if (snapshot.getString("token") != null) {
                     token = snapshot.get("token") as String
                 } else {
                     token = targetPost.receiverToken
                 }
             }
         })

         return token
     }

     /**
      * Does the same lookup as getToken, but sends the push inside the callback. That ordering
      * ensures token holds the looked-up value before sendCommentPushNotification reads it.
      */
     private fun getCommentToken(targetPost: Post, message: String): String {
         val docRef =
             FirebaseFirestore.getInstance().collection("wavers").document(targetPost.profile)
         docRef.get().addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
             override fun onSuccess(snapshot: DocumentSnapshot) {
                 if (snapshot.getString("token") != null) {
                     token = snapshot.get("token") as String
                 } else {
                     token = targetPost.receiverToken
                 }
                 sendCommentPushNotification(targetPost.id, message)
             }
         })

         return token
     }

     /**
      * Clearing first keeps a reload from duplicating entries. The query filters on postId equal
      * to battle.id and sets no ordering, so items appear in the order Firestore returns them.
      */
     private fun getComments() {
         commentsList.clear()
         val db: FirebaseFirestore = FirebaseFirestore.getInstance()
         db.collection("comments")
             .whereEqualTo("postId", battle.id)
             .get()
             .addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                 override fun onSuccess(snapshot: QuerySnapshot) {
                     // Handle the comments found for this post
                         if (snapshot.size() == 0) {
                             // With zero matches the empty-state label is shown, and the adapter
                             // is left unchanged.
                             var tvNoComments = findViewById<TextView>(R.id.tvNoComments)
                             tvNoComments.visibility = View.VISIBLE
                         } else{
                         for (doc in snapshot) {
                             val comment = Comment()
                             comment.profileImageUrl = doc.get("profileImageUrl") as String?
                             comment.username = doc.get("userName") as String?
                             comment.text = doc.get("text") as String?
                             comment.profileId = doc.get("profileId") as String?
                             if(doc.get("receiverToken") != null){
                                 comment.receiverToken = doc.get("receiverToken") as String
                             }
                             // Comments with empty text are dropped from the list.
                             if(comment.text.length>0)
                                 commentsList.add(comment)
                         }
                             // A new adapter replaces the old one on each load rather than
                             // updating it.
                             commentsAdapter = PostCommentsAdapter(this@BattleCommentActivity, commentsList)
                             rvComments.adapter = commentsAdapter
                             // Hides the label again, which matters when a first comment arrives
                             // after the label was shown.
                             var tvNoComments = findViewById<TextView>(R.id.tvNoComments)
                             tvNoComments.visibility = View.GONE
                         }
                 }
             })
     }

     /**
      * Takes message, the trimmed text, for the push. The stored comment text is read again from
      * the field.
      */
     private fun postComment(message: String) {
         val authUser = FirebaseAuth.getInstance()
         if (authUser.currentUser != null) {
             val prefs: SharedPreferences =
                 getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
             // Builds the comment document, with profile values from the EveryWaver preferences.
             val newComment: MutableMap<String, Any> = HashMap()
             newComment["postId"] = battle.id
             var profileId = FirebaseAuth.getInstance().currentUser!!.uid
             newComment["profileId"] = profileId
             // Missing preferences fall back to fixed defaults. For example, an absent user_name
             // is stored as A Waver.
             newComment["userName"] = prefs.getString("user_name", "A Waver").toString()
             newComment["firstName"] = prefs.getString("first_name", "Name").toString()
             newComment["lastName"] = prefs.getString("last_name", "Unknown").toString()
             newComment["profileImageUrl"] =
                 prefs.getString("profile_photo_url", "").toString()
             newComment["text"] = findViewById<EditText>(R.id.etComment).text.toString()
             // The server fills in this timestamp when it stores the document.
             newComment["commentDate"] = FieldValue.serverTimestamp()
             // Stores the commenter's own push token, so later commenters can notify this user
             // through the loop in sendCommentPushNotification.
             newComment["receiverToken"] = prefs.getString("user_token", "").toString()
             if (newComment["text"].toString().isNotEmpty()) FirebaseFirestore.getInstance()
                 .collection("comments").add(newComment)
                 .addOnSuccessListener(object : OnSuccessListener<DocumentReference> {
                     override fun onSuccess(doc: DocumentReference) {
                         // A successful write adds two session points and reloads the list, so the
                         // new comment appears only after the write succeeds.
                         MainActivity.sessionPoints += 2
                         getComments()
                     }

                 })
             // This check reads the same field text as the write above, which is skipped when the
             // field is empty.
             if (findViewById<EditText>(R.id.etComment).text.toString().length > 0) {
                 // When the user is the battle's sender, who the notification is addressed to, no
                 // notification document is written, and only the keyboard and field are reset.
                 if (FirebaseAuth.getInstance().currentUser!!.uid == battle.senderProfile) {
                     var imm: InputMethodManager =
                         getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                     // Hide the soft keyboard
                     imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etComment).windowToken, 0)
                     findViewById<EditText>(R.id.etComment).setText("")
                 } else {
                     // Must run before sendCommentPushNotification, because that call clears the
                     // field this method reads for its message.
                     addCommentNotification()
                 }

                 // Runs straight after the write is started, without waiting for it. It uses the
                 // comments from the previous load.
                 sendCommentPushNotification(battle.id, message)
             } else {
                 // Reached when the field is empty, in which case nothing is written or sent.
                 Toast.makeText(this, "You didn't even say anything....", Toast.LENGTH_LONG).show()
             }
         } else {
             // The dialog cannot be cancelled by tapping outside it. OK opens onboarding, and Not
             // Now simply closes it.
             val builder = AlertDialog.Builder(this)
             builder.setMessage("Log in or create an account to view and comment on battles")
                     .setTitle("Account Required")
                     .setCancelable(false)
                     .setPositiveButton(
                         "OK",
                         object : DialogInterface.OnClickListener {
                             override fun onClick(dialog: DialogInterface?, which: Int) {
                                 var loginIntent : Intent = Intent(this@BattleCommentActivity, OnboardingActivity::class.java)
                                 startActivity(loginIntent)
                             }

                         }
                     )
                     .setNegativeButton(
                         "Not Now",
                         object : DialogInterface.OnClickListener {
                             override fun onClick(dialog: DialogInterface?, which: Int) {

                             }

                         }
                     )
             val alert = builder.create()
             alert.show()
         }
     }

     /**
      * Writes a notifications document of type battlecomment addressed to the battle's sender. It
      * carries the sender's token and photo URL and a server timestamp.
      */
     private fun addCommentNotification(){
         val prefs: SharedPreferences =
             getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
         val newNotif: MutableMap<String, Any> = HashMap()
         newNotif["postId"] = battle.id
         var senderId = FirebaseAuth.getInstance().currentUser!!.uid
         newNotif["senderId"] = senderId
         newNotif["receiverId"] = battle.senderProfile
         newNotif["senderName"] = prefs.getString("user_name", "Someone").toString()
         // Reads the trimmed text while the field still holds it.
         newNotif["message"] = findViewById<EditText>(R.id.etComment).text.toString().trim()
         newNotif["profileImageUrl"] =
             prefs.getString("profile_photo_url", "").toString()
         newNotif["type"] = "battlecomment"
         newNotif["notificationDate"] = FieldValue.serverTimestamp()
         newNotif["receiverToken"] = battle.senderToken
         newNotif["postMediaUrl"] = battle.senderPhotoUrl
         FirebaseFirestore.getInstance()
             .collection("notifications").add(newNotif)
             .addOnSuccessListener(object : OnSuccessListener<DocumentReference> {
                 // Nothing follows the write, and a failure is not reported.
                 override fun onSuccess(doc: DocumentReference) {
                 }

             })
         // Hiding the keyboard here covers the non-sender path. The sender path in postComment
         // hides it itself.
         var imm: InputMethodManager =
             getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
         // Hide the soft keyboard
         imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.etComment).windowToken, 0)
     }
     /**
      * Sets hasNotifications to true on the given waver's document. A Firestore update fails if
      * that document does not exist.
      */
     private fun  setUnreadNotificationForReceiver(receiverId: String){
         FirebaseFirestore.getInstance()
             .collection("wavers")
             .document(receiverId)
             .update("hasNotifications", true)
     }

    /**
     * Sends push messages through the sendNotification callable, one to the battle's sender and
     * one to each distinct earlier commenter. The current user is left out of both.
     */
    private fun sendCommentPushNotification(postid: String, commentString: String){
        var prefs: SharedPreferences =
            getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        // Tracks profiles already notified during this call, so each commenter gets at most one
        // push per call.
        var usersWithNotifications = ArrayList<String>()
        // Clears the input field right away, so later reads of the field in this flow see empty
        // text.
        findViewById<EditText>(R.id.etComment).setText("")

        // The battle sender is notified unless they wrote the comment, through the sender's
        // token that setView copied from the battle.
        if (battle.senderProfile != FirebaseAuth.getInstance().currentUser?.uid) {

            // Payload for the callable. For example, a user_name of Kai gives the title Kai
            // commented, and the body is the comment text.
            val postData = hashMapOf(
                "postid" to postid,
                "token" to token,
                "title" to prefs.getString("user_name", "Someone") + " commented",
                "body" to commentString,
            )

            functions
                .getHttpsCallable("sendNotification")
                .call(postData)
                .continueWith(object : Continuation<HttpsCallableResult, String> {
                    override fun then(task: Task<HttpsCallableResult>): String {
                        // The callable's returned data is cast to String, and nothing here uses
                        // the result.
                        return task.result?.data as String
                    }
                })
        }

        for(comment : Comment in commentsList){
            // send notifications to all other members who commented.

            if(!usersWithNotifications.contains(comment.profileId) && !comment.receiverToken.isNullOrEmpty()){
                // Excludes the current user, so posting never notifies oneself through earlier
                // comments.
                if(comment.profileId != FirebaseAuth.getInstance().currentUser?.uid) {

                    val postData = hashMapOf(
                        "postid" to postid,
                        "token" to comment.receiverToken,
                        "title" to prefs.getString(
                            "user_name",
                            "Someone"
                        ) + " commented",
                        "body" to commentString,
                    )

                    functions
                        .getHttpsCallable("sendNotification")
                        .call(postData)
                        .continueWith(object : Continuation<HttpsCallableResult, String> {
                            override fun then(task: Task<HttpsCallableResult>): String {
                                return task.result?.data as String
                            }
                        })
                    // Recorded after the call is made, so the duplicate check applies to the next
                    // comments in the list.
                    usersWithNotifications.add(comment.profileId)
                }

            }
        }

    }
 }
