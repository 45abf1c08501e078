/*
 * Lets the signed-in user challenge another user, whose id and name arrive as fragment arguments,
 * by choosing a battle type and a vote limit, picking a photo or short video from the gallery and
 * sending the request. onActivityResult stores the pick in theUri, and the send button passes it
 * to uploadPost, which uploads it to Firebase Storage, gets its download URL and the device's
 * instance id token, and writes a new "battle" document. Once that write succeeds, getToken reads
 * the receiver's token, addNotification stores a "notifications" document and sendPushNotification
 * calls the "sendNotification" callable function, while showBattleCreatedDialog offers the way
 * out. The fields battle.id, token and imageUrl are filled by earlier steps of this chain and read
 * by later ones, so the steps must keep that order.
 */
package com.priteza.unlimited.battle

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

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Battle
import com.priteza.unlimited.profile.ProfileSettingsActivity

class CreateBattleFragment : Fragment() {

    lateinit var ivBattlePhoto: ImageView
    lateinit var btnSetLimit: Button
    lateinit var btnSendBattleRequest: Button
    lateinit var tvChallengeDetails: TextView
    private lateinit var btnSelectType: Button
    var senderId = ""
    /**
     * Set in onCreate from the "RECEIVER_ID" argument; if the argument is missing, calling
     * toString on the null result stores the text "null", not an empty string.
     */
    var receiverId = ""
    var receiverUserName = ""
    /**
     * Empty until showBattleTypeDialog sets "killshot", "fourway" or "video"; while it is empty
     * the previews refuse to open the gallery, and "video" changes the picker filter, the preview
     * and the storage folder.
     */
    var battleType: String  = ""
    /**
     * Starts at 7 and is changed only by showVoteLimitDialog to 5, 7, 9 or 15; it is written to
     * the battle document as "threshold".
     */
    var voteLimit: Int = 7
    lateinit var progressBar: ProgressBar
    /**
     * Uri.EMPTY prints as an empty string, which the send button reads as "nothing picked yet"
     * until onActivityResult stores a gallery result.
     */
    var theUri: Uri = Uri.EMPTY
    var functions: FirebaseFunctions = FirebaseFunctions.getInstance()
    /**
     * The receiver's device token, set by getToken and read by addNotification and
     * sendPushNotification; it stays empty when the receiver's document has no "token" string.
     */
    var token: String = ""
    /**
     * Download URL of the uploaded photo or video, set in uploadPost and sent as the
     * notification's "postMediaUrl".
     */
    var imageUrl: String = ""
    /**
     * Only its id is used here: uploadPost stores the new battle document's id in it, and the
     * notification and push payloads read it back.
     */
    var battle: Battle = Battle()
    /**
     * Built again for each video pick; released when a new video is picked and in onDestroyView.
     */
    lateinit var player: SimpleExoPlayer
    lateinit var vvSelectedVideo: PlayerView

    /**
     * Shown by the send button while theUri is still empty; the OK handler is empty, so the button
     * only dismisses the dialog.
     */
    private fun showMissingDataDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Ya missing something")
        builder.setMessage("Please add content to use in your battle and make sure you set all rules!")
        builder.setPositiveButton("OK") { dialog, which ->
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Shown when either preview is tapped while battleType is still empty.
     */
    private fun showMissingBattleTypeDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Battle type needed")
        builder.setMessage("Please select a battle type before uploading content")
        builder.setPositiveButton("OK") { dialog, which ->
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * OK opens ProfileSettingsActivity on top of this screen, while "Not Now" finishes the host
     * activity and so leaves the battle screen.
     */
    private fun showIncompleteProfileDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Your profile is incomplete")
        builder.setMessage("Please update your photo and information to battle!")
        builder.setPositiveButton("OK") { dialog, which ->
            val intent = Intent(context, ProfileSettingsActivity::class.java)
            activity?.startActivity(intent)
        }
        builder.setNegativeButton("Not Now") { dialog, which ->
            activity?.finish()
        }
        val dialog = builder.create()
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiverId = this.arguments?.getString("RECEIVER_ID").toString()
        receiverUserName = this.arguments?.getString("RECEIVER_NAME").toString()
        activity?.title = "Create Battle"
        // These preference keys are written elsewhere; this screen reads "user_name" and
        // "profile_photo_url" again when it builds the battle and the notification.
        val preferences = activity?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        var first_name = preferences?.getString("first_name", "")
        var last_name = preferences?.getString("last_name", "")
        var user_name = preferences?.getString("user_name", "")
        var profileUrl = preferences?.getString("profile_photo_url", "")
        // One empty value out of the four is enough to show the dialog. With no activity every
        // value is null and prints as "null", so the check passes.
        if(first_name.toString().isEmpty() || last_name.toString().isEmpty() || user_name.toString().isEmpty() || profileUrl.toString().isEmpty()){
            showIncompleteProfileDialog()
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = inflater.inflate(R.layout.fragment_create_battle, container, false)

        // Views are bound here, before any listener below can touch them, and onActivityResult and
        // the upload callbacks rely on these lateinit fields being set.
        ivBattlePhoto = layout.findViewById(R.id.ivBattlePhoto)
        btnSetLimit = layout.findViewById(R.id.btnSetLimit)
        btnSendBattleRequest = layout.findViewById(R.id.btnSendRequest)
        tvChallengeDetails = layout.findViewById(R.id.tvChallengeDetails)
        btnSelectType = layout.findViewById(R.id.btnBattleType)
        btnSendBattleRequest = layout.findViewById(R.id.btnSendRequest)
        progressBar = layout.findViewById(R.id.progressBar)
        vvSelectedVideo = layout.findViewById(R.id.vvVideo)

        tvChallengeDetails.text = "You are about to challenge " + receiverUserName + " to a battle. You make the rules! Select from the options below and send your request."

        // The photo preview and the video surface behave the same: with a type chosen, either one
        // opens the gallery again to replace the pick.
        ivBattlePhoto.setOnClickListener {
            if(battleType.isEmpty()){
                showMissingBattleTypeDialog()
            }else {
                openGallery()
            }
        }

        // The safe call skips this listener when the player view has no video surface.
        vvSelectedVideo.videoSurfaceView?.setOnClickListener {
            if(battleType.isEmpty()){
                showMissingBattleTypeDialog()
            }else {
                openGallery()
            }
        }

        btnSetLimit.setOnClickListener {
            showVoteLimitDialog()
        }

        btnSelectType.setOnClickListener {
            showBattleTypeDialog()
        }

        // The spinner is shown before the check and hidden again if nothing was picked; once an
        // upload starts it stays visible until the instance id step finishes or a step fails.
        btnSendBattleRequest.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            if(theUri.toString().isNotEmpty()){
                uploadPost(theUri)
            } else {
                progressBar.visibility = View.GONE
                showMissingDataDialog()
            }
        }

        return layout
    }

    private fun openGallery() {
        val intent = Intent(
            Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        if(battleType != "video") {
            intent.type = "image/*"
        } else {
            intent.type = "video/*"
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
        }
        // The request code 2000 is the one onActivityResult checks.
        startActivityForResult(intent, 2000)
    }

    /**
     * Takes any result that carries data and has request code 2000, whatever resultCode is;
     * data.data!! throws if the returned intent has no Uri.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && requestCode == 2000) {
            if (battleType != "video") {
                // A photo pick only stores the Uri and shows it in the image preview.
                theUri = data.data!!
                ivBattlePhoto.setImageURI(data.data)
            } else {
                theUri = data.data!!
                val mediaItem = MediaItem.fromUri(theUri)
                // A new pick replaces the earlier preview, whose player is released first.
                if (::player.isInitialized) player.release()
                // The player needs the fragment's context, which is non-null here because a result
                // is being delivered to the fragment.
                player = SimpleExoPlayer.Builder(context!!)
                    .build()
                player.setMediaItem(mediaItem)
                // The image preview is hidden so the video preview takes its place, and it then
                // plays straight away with no on-screen controls.
                ivBattlePhoto.visibility = View.GONE
                vvSelectedVideo.visibility = View.VISIBLE
                vvSelectedVideo.player = player
                vvSelectedVideo.useController = false
                player.prepare()
                player.play()
            }
        }
    }

    /**
     * The player exists only after a video pick, hence the isInitialized check.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The preview player goes with the view it plays in.
        if (::player.isInitialized) player.release()
    }

    /**
     * Stops the spinner and tells the user when a step of the upload chain fails.
     */
    private fun showUploadFailed() {
        // Safe to call from any failing step, since it only hides the spinner and shows a toast
        // when an activity is still attached.
        progressBar.visibility = View.GONE
        activity?.let { Toast.makeText(it, "An error occurred, please try again.", Toast.LENGTH_LONG).show() }
    }

    /**
     * toString returns the text, so an Item prints as its text wherever it is turned into a
     * string.
     */
    class Item(val text: String) {
        override fun toString(): String {
            return text
        }
    }

    /**
     * The item index picks both the stored value and the button label; tapping "Video" gives which
     * = 2, so battleType becomes "video" and the button reads "Video".
     */
    private fun showBattleTypeDialog() {
        val builder = android.app.AlertDialog.Builder(requireContext())
        builder.setTitle("Set Battle Type")
        val items = arrayOf("Kill Shot", "Four Way", "Video")
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    battleType = "killshot"
                    btnSelectType.text = "Kill Shot"
                }
                1 -> {
                    battleType = "fourway"
                    btnSelectType.text = "Four Way"
                }
                2 -> {
                    battleType = "video"
                    btnSelectType.text = "Video"
                }
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The index maps onto the shown numbers, so tapping the fourth entry gives which = 3,
     * voteLimit = 15 and the label "15 Votes Needed".
     */
    private fun showVoteLimitDialog() {
        val builder = android.app.AlertDialog.Builder(requireContext())
        builder.setTitle("Set Vote Limit")
        val items = arrayOf("5", "7", "9", "15")
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    voteLimit = 5
                    btnSetLimit.text = "5 Votes Needed"
                }
                1 -> {
                    voteLimit = 7
                    btnSetLimit.text = "7 Votes Needed"
                }
                2 -> {
                    voteLimit = 9
                    btnSetLimit.text = "9 Votes Needed"
                }
                3 -> {
                    voteLimit = 15
                    btnSetLimit.text = "15 Votes Needed"
                }
            }
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun uploadPost(imageUri: Uri) {
        // The storage folder and extension follow battleType. Any type other than "video" uploads
        // a photo, and each upload gets a new random object name, so two picks with the same file
        // name never write to the same object.
        if(battleType != "video") {
            val storageRef =
                FirebaseStorage.getInstance().reference.child("battlePhoto/" + java.util.UUID.randomUUID() + ".jpg")
            val preferences =
                activity?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
            // The steps run in a fixed chain: upload, download URL, instance id, battle write,
            // receiver token lookup, notification, push. A failed upload, URL, instance id or battle
            // write ends the chain with an error message, and otherwise the progress bar is hidden
            // once the instance id succeeds.
            storageRef.putFile(imageUri).addOnSuccessListener { taskSnapshot ->
                taskSnapshot.metadata!!.reference!!.downloadUrl
                    .addOnSuccessListener { uri ->
                        var tokenId = ""
                        // The download URL is kept in uri for this callback, and the battle
                        // document is written only after the token request completes.
                        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
                            OnCompleteListener { task ->
                                if (!task.isSuccessful()) {
                                    showUploadFailed()
                                    // The labelled return leaves only this listener, so nothing
                                    // after it in the chain runs.
                                    return@OnCompleteListener
                                } else {
                                    progressBar.visibility = View.GONE
                                    val instanceIdResult = task.getResult()
                                    // If the result is null, the safe call plus toString stores
                                    // the text "null" as the token.
                                    tokenId = instanceIdResult?.token.toString()
                                    // The fresh device token is cached under "user_token" in the
                                    // "EveryWaver" preferences, where senderToken is read below.
                                    preferences?.edit()?.putString("user_token", tokenId)?.apply()
                                    var photoStringLink = uri.toString()
                                    // The battle starts neither accepted nor active, with zero
                                    // likes, empty receiver fields and empty voters and votes
                                    // lists.
                                    val battleData: MutableMap<String, Any?> = java.util.HashMap()
                                    imageUrl = photoStringLink
                                    battleData["createdAt"] = FieldValue.serverTimestamp()
                                    battleData["isAccepted"] = false
                                    battleData["isActive"] = false
                                    battleData["likes"] = 0
                                    battleData["senderPhotoUrl"] = photoStringLink
                                    // The upload needs a signed-in user; currentUser!! throws if
                                    // there is none.
                                    battleData["senderProfile"] = FirebaseAuth.getInstance().currentUser!!.uid
                                    battleData["receiverPhotoUrl"] = ""
                                    battleData["receiverProfile"] = receiverId
                                    // apply updates the in-memory preferences at once, so this
                                    // read already sees the tokenId saved above.
                                    battleData["senderToken"] = preferences?.getString("user_token", "").toString().trim()
                                    battleData["receiverToken"] = ""
                                    battleData["senderUserName"] = preferences?.getString("user_name", "").toString().trim()
                                    battleData["receiverUserName"] = receiverUserName
                                    battleData["threshold"] = voteLimit
                                    battleData["type"] = battleType
                                    battleData["voters"] = ArrayList<Long>()
                                    battleData["votes"] = ArrayList<Long>()
                                    val firestore = FirebaseFirestore.getInstance()
                                    // document() creates the new document's id on the device, and
                                    // also stores it in battle.id before the write, so getToken's
                                    // later steps can use it.
                                    firestore.collection("battle").document().also { battle.id = it.id }.set(battleData).addOnSuccessListener {
                                        // The lookup starts before the dialog. The dialog's OK
                                        // finishes the activity, which is why later callbacks
                                        // reach the preferences through a view's context.
                                        getToken(receiverId)
                                        showBattleCreatedDialog()
                                    }.addOnFailureListener { showUploadFailed() }
                                }
                            })
                    }.addOnFailureListener { showUploadFailed() }
            }.addOnFailureListener { showUploadFailed() }
        } else {
            // The video branch repeats the photo chain, but it uploads to "battleVideo/" with an
            // ".mp4" name and also writes senderCoverUrl and receiverCoverUrl.
            val storageRef =
                FirebaseStorage.getInstance().reference.child("battleVideo/" + java.util.UUID.randomUUID() + ".mp4")
            val preferences =
                activity?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
            storageRef.putFile(imageUri).addOnSuccessListener { taskSnapshot ->
                taskSnapshot.metadata!!.reference!!.downloadUrl
                    .addOnSuccessListener { uri ->
                        var tokenId = ""
                        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
                            OnCompleteListener { task ->
                                if (!task.isSuccessful()) {
                                    showUploadFailed()
                                    return@OnCompleteListener
                                } else {
                                    progressBar.visibility = View.GONE
                                    val instanceIdResult = task.getResult()
                                    tokenId = instanceIdResult?.token.toString()
                                    preferences?.edit()?.putString("user_token", tokenId)?.apply()
                                    var videoStringLink = uri.toString()
                                    val battleData: MutableMap<String, Any?> = java.util.HashMap()
                                    imageUrl = videoStringLink
                                    battleData["createdAt"] = FieldValue.serverTimestamp()
                                    battleData["isAccepted"] = false
                                    battleData["isActive"] = false
                                    battleData["likes"] = 0
                                    battleData["senderPhotoUrl"] = videoStringLink
                                    // The sender's profile photo URL is stored as the cover for
                                    // the video.
                                    battleData["senderCoverUrl"] = preferences?.getString("profile_photo_url", "").toString().trim()
                                    battleData["senderProfile"] = FirebaseAuth.getInstance().currentUser!!.uid
                                    battleData["receiverCoverUrl"] = ""
                                    battleData["receiverPhotoUrl"] = ""
                                    battleData["receiverProfile"] = receiverId
                                    battleData["senderToken"] = preferences?.getString("user_token", "").toString().trim()
                                    battleData["receiverToken"] = ""
                                    battleData["senderUserName"] = preferences?.getString("user_name", "").toString().trim()
                                    battleData["receiverUserName"] = receiverUserName
                                    battleData["threshold"] = voteLimit
                                    battleData["type"] = battleType
                                    battleData["voters"] = ArrayList<Long>()
                                    battleData["votes"] = ArrayList<Long>()
                                    val firestore = FirebaseFirestore.getInstance()
                                    firestore.collection("battle").document().also { battle.id = it.id }.set(battleData).addOnSuccessListener {
                                        getToken(receiverId)
                                        showBattleCreatedDialog()
                                    }.addOnFailureListener { showUploadFailed() }
                                }
                            })
                    }.addOnFailureListener { showUploadFailed() }
            }.addOnFailureListener { showUploadFailed() }
        }
    }

    /**
     * Reads the receiver's "wavers" document and stores its "token" string when one exists,
     * otherwise token keeps its earlier value; addNotification runs after either outcome, but only
     * when the read succeeds.
     */
    internal fun getToken(forUser: String){
        FirebaseFirestore.getInstance().collection("wavers").document(forUser).get()
                .addOnSuccessListener { document ->
                    if(document.getString("token") != null) {
                        // getString returned non-null just above, so the cast to String holds.
                        token = document.get("token") as String
                    }
                    else {
                        battle.receiverToken
                    }
                    addNotification()
                }
    }

    /**
     * Builds and saves the receiver's notification from the fields set earlier in the chain
     * (battle.id, token, imageUrl); the push is sent only after the save succeeds.
     */
    private fun addNotification(){
        // The view keeps its context after the user has left the screen, when context is null.
        val preferences = progressBar.context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val notification: MutableMap<String, Any?> = HashMap()
        notification["postId"] = battle.id
        notification["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        notification["receiverId"] = receiverId
        // "Someone" is used only when the "user_name" key is absent; a stored empty name stays
        // empty.
        notification["senderName"] = preferences?.getString("user_name", "Someone").toString()
        notification["message"] = ""
        notification["profileImageUrl"] = preferences?.getString("profile_photo_url", "").toString()
        notification["type"] = "battleRequest"
        notification["notificationDate"] = FieldValue.serverTimestamp()
        notification["receiverToken"] = token
        notification["postMediaUrl"] = imageUrl
        // add() creates the notification document under a generated id.
        FirebaseFirestore.getInstance().collection("notifications").add(notification)
                .addOnSuccessListener { documentReference ->
                    sendPushNotification()
                }
    }

    /**
     * The payload gives the callable function the battle id, the receiver's token and the text to
     * show; with user_name "sam" the title reads "sam challenged you to a battle".
     */
    private fun sendPushNotification(): Task<String> {
        val preferences = progressBar.context.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val data = hashMapOf(
            "postid" to battle.id,
            "token" to token,
            "title" to preferences?.getString("user_name", "Someone") + " challenged you to a battle",
            "body" to "\ufe0fCheck your battles to accept or decline\ufe0f"
        )
        // The continuation casts the function's returned data to String, so the returned task
        // fails when that data is null or not a string.
        return functions.getHttpsCallable("sendNotification").call(data).continueWith { task ->
            // This is the result of the call
            task.result?.data as String
        }
    }

    /**
     * Because the dialog can't be cancelled, OK is the only way out, and it finishes the activity.
     * If the user has already left the screen, no dialog is shown.
     */
    internal fun showBattleCreatedDialog() {
        // A missing context ends the method before any dialog is built.
        val builder = android.app.AlertDialog.Builder(context ?: return)
        builder.setMessage("You will be notified if this request is accepted. Voting will begin immediately once accepted")
                .setCancelable(false)
                .setPositiveButton("OK") { dialog, id ->
                    activity?.finish()
                }
        // The title is set on the built dialog rather than on the builder, and the dialog shows
        // with it.
        val alert = builder.create()
        alert.setTitle("Battle Request Sent!")
        alert.show()
    }

}
