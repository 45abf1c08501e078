/*
 * Shows a battle challenge and lets the receiver pick a photo or video, accept with it, or
 * decline, while the sender sees a pending challenge that can only be revoked. onCreate reads the
 * Battle, onCreateView fills the views, and openGallery with onActivityResult stores the pick in
 * theUri and previews it. Accepting runs uploadPost as a chain of callbacks: Storage upload,
 * download URL, instance token, then a merge into the battle document. After that, addNotification
 * writes a notification document and sendPushNotification calls a cloud function. Declining
 * deletes the battle document, and the video player exists only after a video pick.
 */
package com.priteza.unlimited.battle

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Battle
import de.hdodenhof.circleimageview.CircleImageView

class AcceptBattleFragment : Fragment() {

  var receiverId: String = ""

  /**
   * Display label built from battle.type in onCreateView, for example "killshot" becomes "Kill
   * Shot"; it stays empty for any other type.
   */
  var battleType: String = ""
  /**
   * Holds Uri.EMPTY until onActivityResult stores a pick, and the accept button checks it before
   * uploading.
   */
  var theUri: Uri = Uri.EMPTY
  var battle: Battle = Battle()
  /**
   * Written only by getToken.
   */
  var token: String = ""
  var functions: FirebaseFunctions = FirebaseFunctions.getInstance()
  /**
   * Set to the uploaded file's download URL in uploadPost before addNotification sends it as
   * postMediaUrl.
   */
  var imageUrl: String = ""
  lateinit var ivBattlePhoto: ImageView
  lateinit var ivSenderPhoto: CircleImageView
  lateinit var btnAccept: Button
  lateinit var btnDecline: Button
  lateinit var btnSetLimit: Button
  lateinit var tvChallengeDetails: TextView
  lateinit var progressBar: ProgressBar
  lateinit var vvSelectedVideo: PlayerView
  /**
   * Created only when a video is picked, so each release is guarded by isInitialized.
   */
  lateinit var player: SimpleExoPlayer

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Needs a Battle under the "BATTLE" argument; without one the non-null cast throws and the
    // fragment cannot be created.
    battle = arguments?.getSerializable("BATTLE") as Battle
    activity?.title = "Battle Request"
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val layout = inflater.inflate(R.layout.fragment_accept_battle, container, false)
    //Views
    ivBattlePhoto = layout.findViewById(R.id.ivBattlePhoto)
    ivSenderPhoto = layout.findViewById(R.id.ivSenderPhoto)
    btnAccept = layout.findViewById(R.id.btnAccept)
    btnDecline = layout.findViewById(R.id.btnDecline)
    tvChallengeDetails = layout.findViewById(R.id.tvChallengeDetails)
    progressBar = layout.findViewById(R.id.progressBar)
    vvSelectedVideo = layout.findViewById(R.id.vvVideo)
    ivBattlePhoto.setOnClickListener { openGallery() }

    // The player view's surface can be null, so the tap listener is attached only when it exists.
    vvSelectedVideo.videoSurfaceView?.setOnClickListener { openGallery() }
    if (battle.type == "killshot") {
      battleType = "Kill Shot"
    }
    if (battle.type == "video") {
      battleType = "Video"
    }
    if (battle.type == "fourway") {
      battleType = "Four Way"
    }
    // The check is on senderPhotoUrl, but video battles load senderCoverUrl into the sender image
    // instead.
    if (battle.senderPhotoUrl.isNotEmpty()) {
      if (battle.type != "video") {
        Glide.with(requireContext())
                .load(battle.senderPhotoUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(ivSenderPhoto)
      } else {
        Glide.with(requireContext())
                .load(battle.senderCoverUrl)
                .thumbnail(0.1f)
                .centerCrop()
                .into(ivSenderPhoto)
      }
    }
    btnAccept.setOnClickListener {

      // The spinner shows before the check, and showMissingDataDialog hides it again when nothing
      // was picked.
      progressBar.visibility = View.VISIBLE
      // Until a pick is stored, theUri is still Uri.EMPTY and the missing-data dialog shows
      // instead of an upload.
      if (theUri.toString().isNotEmpty() ) {
        uploadPost(theUri)
      } else {
        showMissingDataDialog()
      }
    }
    btnDecline.setOnClickListener { showDeclineBattleDialog() }
    // The sender sees their own pending challenge and can only revoke it
    if (battle.senderProfile == FirebaseAuth.getInstance().currentUser?.uid) {

      // An already accepted battle seen by its sender keeps the layout's default text and buttons.
      if (!battle.isAccepted) {
        tvChallengeDetails.text = "This battle challenge has not yet been accepted. To make changes, you must revoke this challenge and create a new one."
        ivBattlePhoto.visibility = View.GONE
        btnAccept.visibility = View.INVISIBLE
        btnDecline.text = "REVOKE"
      }

    } else {
      // For a "fourway" battle with threshold 50 this reads "...challenged you to a four way
      // battle. The first to reach 50 votes will win...".
      tvChallengeDetails.text = "${battle.senderName} has challenged you to a ${battleType.toLowerCase()} battle. The first to reach ${battle.threshold} votes will win. Add your best photo and select accept to start!"
    }
    return layout
  }

  private fun openGallery() {
    val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    if (battle.type != "video") {
      galleryIntent.type = "image/*" // Specify "image/*" to pick only images
    } else {
      galleryIntent.type = "video/*"
      // Video picks ask the picker for a 60-second duration limit.
      galleryIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT,60)
    }
    // The same request code is matched in onActivityResult to recognise this pick.
    startActivityForResult(galleryIntent, 2000) // 2000 is a request code (see onActivityResult)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // A null Intent, as from a cancelled pick, leaves theUri and the preview unchanged.
    if (data != null) {
      if (requestCode == 2000) {

        if (battle.type != "video") {
          theUri = data.data!!
          ivBattlePhoto.setImageURI(data.data)

        } else {
          val mediaItem = MediaItem.fromUri(data.data!!)
          theUri = data.data!!
          // A new pick replaces the earlier preview, whose player is released first.
          if (::player.isInitialized) player.release()
          player = SimpleExoPlayer.Builder(context!!).build()
          player.setMediaItem(mediaItem)
          // The photo view is hidden so the video preview takes its place.
          ivBattlePhoto.visibility = View.INVISIBLE
          vvSelectedVideo.visibility = View.VISIBLE
          vvSelectedVideo.player = player
          // The preview plays without on-screen controls as soon as it is prepared.
          vvSelectedVideo.useController = false
          player.prepare()
          player.play()
        }
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The preview player goes with the view it plays in.
    if (::player.isInitialized) player.release()
  }

  // Stops the spinner and tells the user when a step of the upload chain fails.
  private fun showUploadFailed() {
    progressBar.visibility = View.GONE
    activity?.let { Toast.makeText(it, "An error occurred, please try again.", Toast.LENGTH_LONG).show() }
  }

  //Upload to Firebase
  private fun uploadPost(imageUri: Uri) {
    val storageRef = FirebaseStorage.getInstance().reference
    var folderType = "battlePhoto"
    var extension = ".jpg"
    // The type picks the folder and extension, so a video goes to battleVideo/<random id>.mp4 and
    // anything else to battlePhoto/<random id>.jpg.
    if (battle.type == "video") {
      folderType = "battleVideo"
      extension = ".mp4"
    }
    // Each upload gets a new random object name, so picks with the same file name never share one.
    val ref = storageRef.child("$folderType/${java.util.UUID.randomUUID()}$extension")

    // This is null when the fragment has no activity, and the later toString() calls then store
    // the text "null" for those fields.
    val preferences = activity?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

    // Each step starts only after the previous one succeeds, and a failure at any step hides the
    // spinner through showUploadFailed.
    ref.putFile(imageUri).addOnSuccessListener { snapshot ->

      //You get taskSnapshot when the taskComplete
      val downloadUriTask = snapshot.metadata!!.reference!!.downloadUrl
      downloadUriTask.addOnSuccessListener { uri ->
        val data: MutableMap<String, Any> = HashMap()

        // The current app instance's token is fetched so it can be saved on the battle as
        // receiverToken.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
          if (!task.isSuccessful) {
            showUploadFailed()
            return@OnCompleteListener
          }

          data["receiverPhotoUrl"] = uri.toString()
          // The merge below overwrites only these six keys and keeps every other field of the
          // battle document.
          data["isAccepted"] = true
          data["isActive"] = true
          data["receiverCoverUrl"] = preferences?.getString("profile_photo_url", "").toString().trim()
          data["receiverUserName"] = preferences?.getString("user_name", "").toString().trim()
          data["receiverToken"] = task.result?.token.toString()
          // This must be set before addNotification runs, because that method reads it as the
          // notification's media URL.
          imageUrl = uri.toString()
          //Add To Firestore
          FirebaseFirestore.getInstance().collection("battle").document(battle.id)
                  .set(data, SetOptions.merge())
                  .addOnSuccessListener {
                    // The notification and the dialog both start only after the battle document
                    // has been updated.
                    addNotification()
                    showBattleCreatedDialog()
                    progressBar.visibility = View.GONE
                  }
                  .addOnFailureListener {
                    showUploadFailed()
                  }
        })
      }.addOnFailureListener { showUploadFailed() }
    }.addOnFailureListener { showUploadFailed() }

  }

  // If the user has already left the screen, no dialog is shown.
  internal fun showBattleCreatedDialog() {
    // The OK button closes the whole activity, and the dialog cannot be dismissed any other way.
    val builder = AlertDialog.Builder(context ?: return)
    builder.setMessage("Voting starts now, you can check the status of your battle on the battles screen. Good luck!")
            .setTitle("Battle Request Accepted")
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, which ->
              activity?.finish()
            }
    val dialog = builder.create()
    // This title replaces the builder's title, adding an exclamation mark.
    dialog.setTitle("Battle Request Accepted!")
    dialog.show()
  }

  private fun showDeclineBattleDialog() {
    // The sender sees "REVOKE BATTLE" and the receiver sees "DECLINE BATTLE"; both run the same
    // delete.
    var message = "DECLINE"
    if (battle.senderProfile == FirebaseAuth.getInstance().currentUser?.uid) {
      message = "REVOKE"
    }
    val builder = AlertDialog.Builder(requireContext())
    builder.setMessage("This action will completely remove this battle from the app")
            .setCancelable(true)
            .setPositiveButton("$message BATTLE") { dialog, which ->
              declineBattle()
            }
            .setNegativeButton("KEEP BATTLE") { dialog, which ->
            }
    val alertDialog = builder.create()
    alertDialog.show()
  }
  /**
   * Hides the spinner the accept button showed, then asks the user to pick a photo first.
   */
  private fun showMissingDataDialog() {
    progressBar.visibility = View.GONE
    val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
    builder.setTitle("Ya missing something")
    builder.setMessage("Please add a photo to use in your battle before accepting!")
    builder.setPositiveButton("OK") { dialog, which ->
    }
    val dialog: androidx.appcompat.app.AlertDialog = builder.create()
    dialog.show()
  }

  private fun declineBattle() {
    // The screen closes only when the delete succeeds; on failure it stays open without a message.
    FirebaseFirestore.getInstance().collection("battle").document(battle.id).delete().addOnSuccessListener {
      activity?.finish()
    }
  }

  /**
   * Reads the token field from the user's wavers document into token, then sends the accept
   * notification either way.
   */
  private fun getToken(forUser: String) {
    FirebaseFirestore.getInstance().collection("wavers").document(forUser).get().addOnSuccessListener {
      if (it.getString("token") != null) {
        token = it.get("token") as String
      } else {
        battle.receiverToken
      }
      addNotification()
    }
  }

  internal fun addNotification() {
    // The view keeps its context after the user has left the screen, when context is null.
    val preferences = progressBar.context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
    val data = HashMap<String, Any?>()
    data["postId"] = battle.id
    // Throws if no user is signed in.
    data["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
    // The notification goes to the battle's sender, the user who made the challenge.
    data["receiverId"] = battle.senderProfile
    data["senderName"] = preferences?.getString("user_name", "Someone").toString()
    data["message"] = ""
    data["profileImageUrl"] = preferences?.getString("profile_photo_url", "").toString()
    data["type"] = "battleAccept"
    data["notificationDate"] = FieldValue.serverTimestamp()
    // The push token comes from the battle's senderToken, not from the token field.
    data["receiverToken"] = battle.senderToken
    data["postMediaUrl"] = imageUrl
    var notificationsRef = FirebaseFirestore.getInstance().collection("notifications")
    // The push is sent only after the notification document is stored, and the task it returns is
    // not kept.
    notificationsRef.add(data).addOnSuccessListener { doc ->
      sendPushNotification()
    }
  }

  /**
   * Calls the "sendNotification" callable function with the battle id, the sender's token, a title
   * built from the current user's name and a body; the returned task yields the function's result
   * cast to String.
   */
  private fun sendPushNotification(): Task<String> {
    val preferences = progressBar.context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

    // Create the arguments to the callable function.
    val data = hashMapOf(
            "postid" to battle.id,
            "token" to battle.senderToken,
            "title" to preferences?.getString("user_name", "Someone").toString()+ " accepted your battle request!",
            "body" to "\uFE0FUsers can now vote in your battle"

    )

    return functions
            .getHttpsCallable("sendNotification")
            .call(data)
            .continueWith { task ->
              task.result?.data as String
            }
  }

  /**
   * Wraps a piece of text, and toString returns that text so anything showing an Item displays it
   * as is.
   */
  class Item(val text: String) {
    override fun toString(): String {
      return text
    }
  }
}
