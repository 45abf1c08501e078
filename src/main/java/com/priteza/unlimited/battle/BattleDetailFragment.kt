/*
 * Shows a single battle between two users and lets a signed-in onlooker vote in it, using a Battle
 * read once from the fragment arguments in onCreate. onCreateView shows both entries, either as
 * centre-cropped photos or as muted looping videos, counts each side's votes, and writes the score
 * and status text. A tap on the vote button runs the eligibility checks, then opens a bottom
 * sheet. The chosen side goes to submitVote, which updates the Firestore battle document, finishes
 * the host activity and then stores a notification whose success triggers a callable cloud
 * function. The battle, the vote counters and selectedToken are shared by these steps, and any
 * players built for a video battle are released in onDestroyView.
 */
package com.priteza.unlimited.battle

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.attachmentviewer.model.MediaAttachment
import com.priteza.unlimited.attachmentviewer.ui.AttachmentActivity
import com.priteza.unlimited.main.MainActivity
import com.priteza.unlimited.model.Battle
import com.priteza.unlimited.onboarding.OnboardingActivity

class BattleDetailFragment : BaseFragment() {

    // Declare view objects
    lateinit var llCompetitorPhotos: LinearLayout
    lateinit var ivSenderPhoto: ImageView
    lateinit var ivReceiverPhoto: ImageView
    lateinit var tvSenderScore: TextView
    lateinit var tvReceiverScore: TextView
    lateinit var tvBattleDetails: TextView
    lateinit var tvVotesRemaining: TextView
    lateinit var vvSenderVideo: PlayerView
    lateinit var vvReceiverVideo: PlayerView
    lateinit var btnSubmitVote: Button
    lateinit var receiverPlayer: SimpleExoPlayer
    lateinit var senderPlayer: SimpleExoPlayer

    lateinit var currentUser: FirebaseUser

    // Stores battle data
    var battle: Battle = Battle()

    /**
     * Set by submitVote to the token of the chosen side and read later by the notification success
     * callback, so it must be assigned before addNotification runs.
     */
    var selectedToken: String = ""

    /**
     * Client used only by sendPushNotification to call the sendNotification callable.
     */
    var functions: FirebaseFunctions = FirebaseFunctions.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "BATTLE" argument is required: the cast to the non-null Battle type throws if it is
        // missing or null, so the fragment cannot be created without it.
        battle = arguments?.getSerializable("BATTLE") as Battle
        // The host's title reads "senderName VS receiverName", for example "Ann VS Bo".
        lifecycleActivity?.title =
            battle.senderName + " VS " + battle.receiverName
    }

    /**
     * Shown by the vote button's second check. Like the next two dialogs it only informs, and its
     * OK button just dismisses it.
     */
    private fun showCantVoteForYourselfDialog() {
        val alert = AlertDialog.Builder(requireContext())
        alert.setTitle("Nice Try")
        alert.setMessage("You can not vote in battles that you participate in")
        alert.setPositiveButton("OK") { _, _ -> }
        val dialog = alert.create()
        dialog.show()
    }

    private fun showCantVoteAgainDialog() {
        val alert = AlertDialog.Builder(requireContext())
        alert.setTitle("Vote Locked")
        alert.setMessage("You can not vote in the same battle twice")
        alert.setPositiveButton("OK") { _, _ -> }
        val dialog = alert.create()
        dialog.show()
    }

    private fun showBattleOverDialog() {
        val alert = AlertDialog.Builder(requireContext())
        alert.setTitle("Voting Inactive")
        alert.setMessage("This battle has ended and is no longer accepting votes")
        alert.setPositiveButton("OK") { _, _ -> }
        val dialog = alert.create()
        dialog.show()
    }

    private fun showNonUserDialog() {
        val alert = AlertDialog.Builder(requireContext())
        // Not cancelable, so the user has to pick a button. OK opens OnboardingActivity to sign in
        // or sign up, and "Not Now" simply closes the dialog.
        alert.setMessage("Log in or create an account to vote in wave battles")
            .setTitle("Account Required")
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                val intent = Intent(context, OnboardingActivity::class.java)
                lifecycleActivity?.startActivity(intent)
            }
            .setNegativeButton("Not Now") { _, _ -> }
        val dialog = alert.create()
        dialog.show()
    }

    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layout =
            inflater.inflate(R.layout.fragment_battle_detail, container, false)
        btnSubmitVote = layout.findViewById(R.id.btnSubmitVote)
        btnSubmitVote.setOnClickListener {
            // The checks run in a fixed order: signed in, not already in voters, not one of the
            // two participants, and the battle still active. A past voter who is also a
            // participant therefore sees the "Vote Locked" dialog, not "Nice Try". Only a user who
            // passes all four reaches the vote sheet.
            if (FirebaseAuth.getInstance().currentUser != null) {
                // Don't allow a user to vote twice in the same battle
                if (battle.voters.contains(FirebaseAuth.getInstance().currentUser?.uid)) {
                    showCantVoteAgainDialog()
                } else if (battle.senderProfile == FirebaseAuth.getInstance().currentUser?.uid || battle.receiverProfile == FirebaseAuth.getInstance().currentUser?.uid) {
                    showCantVoteForYourselfDialog()
                } else {
                    if (!battle.isActive) {
                        showBattleOverDialog()
                    } else {
                        showVoteDialog()
                    }
                }
            } else {
                showNonUserDialog()
            }
        }
        llCompetitorPhotos = layout.findViewById(R.id.llTop)
        ivSenderPhoto = layout.findViewById(R.id.ivSenderPhoto)
        ivReceiverPhoto = layout.findViewById(R.id.ivReceiverPhoto)
        tvSenderScore = layout.findViewById(R.id.tvSenderScore)
        tvReceiverScore = layout.findViewById(R.id.tvReceiverScore)
        tvBattleDetails = layout.findViewById(R.id.tvBattleDetails)
        tvVotesRemaining = layout.findViewById(R.id.tvVotesNeeded)
        // Both photos open the same two-image viewer, so tapping either one shows both entries.
        ivSenderPhoto.setOnClickListener { viewBattlePhotos() }
        ivReceiverPhoto.setOnClickListener { viewBattlePhotos() }
        vvSenderVideo = layout.findViewById(R.id.vvSenderVideo)
        // The click goes on the player's surface view, so nothing is attached if the PlayerView
        // has no surface. Each tap opens that side's video URL in an external player.
        vvSenderVideo.videoSurfaceView?.setOnClickListener {
            viewBattleVideo(
                battle.senderPhotoUrl
            )
        }
        vvReceiverVideo = layout.findViewById(R.id.vvReceiverVideo)
        vvReceiverVideo.videoSurfaceView?.setOnClickListener {
            viewBattleVideo(
                battle.receiverPhotoUrl
            )
        }

        // Inform user that they have already voted in this battle
        if (FirebaseAuth.getInstance().currentUser?.uid != null) {
            // The label changes only for a signed-in user already listed in voters. The click
            // handler still shows its own dialog for that user.
            if (battle.voters.contains(FirebaseAuth.getInstance().currentUser?.uid)) {
                btnSubmitVote.text = "Vote Locked In"
            }
        }

        // Any type other than exactly "video" is treated as a photo battle, which hides the video
        // views and loads senderPhotoUrl and receiverPhotoUrl as images. For video battles those
        // same URL fields hold the video addresses.
        if (battle.type != "video") {
            vvSenderVideo.visibility = View.GONE
            vvReceiverVideo.visibility = View.GONE
            Glide.with(requireContext()).load(battle.senderPhotoUrl).centerCrop()
                .into(ivSenderPhoto)
            Glide.with(requireContext()).load(battle.receiverPhotoUrl).centerCrop()
                .into(ivReceiverPhoto)
        } else {
            ivSenderPhoto.visibility = View.GONE
            vvSenderVideo.visibility = View.VISIBLE
            val video: Uri = Uri.parse(battle.senderPhotoUrl)
            val videoItem: MediaItem = MediaItem.fromUri(video)
            // Each side gets its own player, muted, looping, and without on-screen controls. It is
            // prepared and started at once, so it plays as soon as the view appears.
            senderPlayer = SimpleExoPlayer.Builder(requireContext()).build()
            senderPlayer.setMediaItem(videoItem)
            senderPlayer.volume = 0f
            senderPlayer.repeatMode = Player.REPEAT_MODE_ALL
            vvSenderVideo.player = senderPlayer
            vvSenderVideo.useController = false
            senderPlayer.prepare()
            senderPlayer.play()

            ivReceiverPhoto.visibility = View.GONE
            vvReceiverVideo.visibility = View.VISIBLE
            val videoRight: Uri = Uri.parse(battle.receiverPhotoUrl)
            val videoItemRight: MediaItem = MediaItem.fromUri(videoRight)
            receiverPlayer = SimpleExoPlayer.Builder(requireContext()).build()
            receiverPlayer.setMediaItem(videoItemRight)
            receiverPlayer.volume = 0f
            receiverPlayer.repeatMode = Player.REPEAT_MODE_ALL
            vvReceiverVideo.player = receiverPlayer
            vvReceiverVideo.useController = false
            receiverPlayer.prepare()
            receiverPlayer.play()
        }

        // This field shows the threshold itself, not a count of votes still needed.
        tvVotesRemaining.text = battle.threshold.toString()
        tvBattleDetails.text =
            "The first waver to reach " + battle.threshold.toString() + " votes will win this battle"

        // Count votes
        if (battle.senderVotes.isNotEmpty() || battle.receiverVotes.isNotEmpty()) {
            senderVotes = battle.senderVotes.size
            receiverVotes = battle.receiverVotes.size
        } else {
            for (vote in battle.votes) {
                if (vote == battle.senderProfile) {
                    senderVotes += 1
                } else if (vote == battle.receiverProfile) {
                    receiverVotes += 1
                }
            }
        }
        // The singular is used only for exactly one vote, so 0 and 2 both read "Votes".
        val senderScoreString = if (senderVotes == 1) "Vote" else "Votes"
        val receiverScoreString = if (receiverVotes == 1) "Vote" else "Votes"
        // Equal counts, including 0 to 0, are reported as a tie.
        val outcome = if (senderVotes > receiverVotes) {
            battle.senderName + " won"
        } else if (senderVotes < receiverVotes) {
            battle.receiverName + " won"
        } else battle.senderName + " and " + battle.receiverName + " tied"
        tvSenderScore.text = senderVotes.toString() + " " + senderScoreString
        tvReceiverScore.text = receiverVotes.toString() + " " + receiverScoreString

        // Display battle status if this battle is no longer active
        if (!battle.isActive) {
            // For an ended battle the rules text is replaced by the result, for example "This
            // battle has ended. Ann won with a score of 3 to 1". The score is always given sender
            // first.
            tvBattleDetails.text =
                "This battle has ended. " + outcome + " with a score of " + senderVotes.toString() + " to " + receiverVotes.toString()
        }
        return layout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A video battle's players go with the view they play in.
        if (::senderPlayer.isInitialized) senderPlayer.release()
        if (::receiverPlayer.isInitialized) receiverPlayer.release()
    }

    private fun viewBattlePhotos() {
        // The receiver's image comes first and the sender's second, each as an image attachment
        // captioned with that user's name.
        val mediaAttachments = ArrayList<MediaAttachment>()
        mediaAttachments.add(
            MediaAttachment(
                battle.receiverPhotoUrl, MediaAttachment.MIME_PATTERN_IMAGE, null,
                battle.receiverName
            )
        )
        mediaAttachments.add(
            MediaAttachment(
                battle.senderPhotoUrl, MediaAttachment.MIME_PATTERN_IMAGE,
                null, battle.senderName
            )
        )
        AttachmentActivity.startActivity(lifecycleActivity, mediaAttachments)
    }

    private fun viewBattleVideo(postMediaUrl: String) {
        // Hands the URL to any installed app that handles video/mp4. If there is none,
        // startActivity throws ActivityNotFoundException.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(postMediaUrl), "video/mp4")
        startActivity(intent)
    }

    /**
     * A selectedVote equal to senderProfile counts for the sender; any other value is treated as a
     * vote for the receiver. The update adds the voter's uid to the side's array and to voters,
     * and adds the chosen profile id to votes.
     */
    private fun submitVote(selectedVote: String) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            var votesField: String
            if (selectedVote == battle.senderProfile) {
                selectedToken = battle.senderToken
                votesField = "senderVotes"
            } else {
                selectedToken = battle.receiverToken
                votesField = "receiverVotes"

            }

            // Increment total votes for this user's side of the battle
            val battleReference = FirebaseFirestore.getInstance().collection("battle").document(
                battle.id
            )

            // Check the sender's vote count, if they have one vote left to win the battle, add points and deactivate the battle
            if (selectedVote == battle.senderProfile) {
                // A vote that leaves the side one short of the threshold is the winning vote, so
                // the same update also sets isActive to false. For example, with a threshold of 5
                // and 4 sender voters, 5 − 4 = 1 closes the battle. The count comes from the
                // battle loaded with the fragment, not from a fresh read.
                if (battle.threshold.toInt() - battle.senderVotes.size == 1) {
                    battleReference
                        .update(votesField,
                            FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "votes", FieldValue.arrayUnion(selectedVote),
                            "voters",
                            FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "isActive", false
                        ).addOnSuccessListener {
                            // Only a winning sender vote, and only once Firestore confirms it,
                            // adds 2 to MainActivity.sessionPoints. The winning receiver branch
                            // has no success listener.
                            MainActivity.sessionPoints += 2
                        }
                    // The confirmation is shown as soon as the update is sent, without waiting for
                    // its result.
                    showVoteConfirmation()
                }
                // If the sender's threshold is not met with this vote, then just count the vote
                else {
                    battleReference
                        .update(votesField,
                            FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "votes", FieldValue.arrayUnion(selectedVote),
                            "voters",
                            FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid)
                        )
                    showVoteConfirmation()
                }
            }

            // Check the receiver's vote count, if they have one vote left to win the battle, deactivate the battle
            else {
                // This mirrors the sender branch: reaching the threshold deactivates the battle,
                // but no session points are awarded.
                if (battle.threshold.toInt() - battle.receiverVotes.size == 1) {
                    battleReference
                        .update(votesField,
                            FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "votes", FieldValue.arrayUnion(selectedVote),
                            "voters",
                            FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "isActive", false
                        )
                    showVoteConfirmation()
                }
                // If the receiver's threshold is not met with this vote, then just count the vote
                else {
                    battleReference
                        .update(votesField,
                            FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid),
                            "votes", FieldValue.arrayUnion(selectedVote),
                            "voters",
                            FieldValue.arrayUnion(FirebaseAuth.getInstance().currentUser?.uid)
                        )
                    showVoteConfirmation()
                }
            }

            // This runs after showVoteConfirmation has already asked the activity to finish. That
            // is why the notification code reads its preferences through the button's context.
            addNotification(selectedVote, selectedToken)
        }
    }

    private fun showVoteConfirmation() {
        // The snackbar is anchored to the vote button and its text is made white. The activity is
        // finished right after show(), so the OK action is only a second way to finish it.
        val confirm =
            Snackbar.make(btnSubmitVote, "Vote Submitted!", Snackbar.LENGTH_LONG)
        val confirmView = confirm.view
        val tv =
            confirmView.findViewById<TextView>(R.id.snackbar_text)
        tv.setTextColor(Color.WHITE)
        confirm.setAction("OK") { lifecycleActivity?.finish() }
        confirm.show()
        lifecycleActivity?.finish()
    }

    private fun showVoteDialog() {
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(R.layout.layout_vote_sheet)
        // The non-null assertions require layout_vote_sheet to contain all three ids; a missing
        // one throws when the sheet opens.
        val voteSender = dialog.findViewById<TextView>(R.id.btnVoteSender)!!
        voteSender.text = battle.senderName + " (Left)"
        val voteReceiver = dialog.findViewById<TextView>(R.id.btnVoteReceiver)!!
        voteReceiver.text = battle.receiverName + " (Right)"
        val btnCancel = dialog.findViewById<TextView>(R.id.btnCancelVote)!!
        voteSender.setOnClickListener {
            // The sheet is dismissed before the vote is sent, so it is gone before submitVote
            // finishes the activity.
            dialog.dismiss()
            submitVote(battle.senderProfile)
        }
        voteReceiver.setOnClickListener {
            dialog.dismiss()
            submitVote(battle.receiverProfile)
        }
        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // Add notification data to database
    private fun addNotification(receiverId: String, receiverToken: String) {
        // A vote finishes the activity at once; the view keeps its context after context is null.
        val prefs =
            btnSubmitVote.context.getSharedPreferences(
                "EveryWaver",
                Context.MODE_PRIVATE
            )
        // The notification names the current user as sender and the voted-for participant as
        // receiver. The name and photo come from the "EveryWaver" preferences, with "Someone" and
        // an empty string as defaults. The media URL is always the sender's entry, whichever side
        // won the vote.
        val data: MutableMap<String, Any?> = java.util.HashMap()
        data["postId"] = battle.id
        data["senderId"] = FirebaseAuth.getInstance().currentUser!!.uid
        data["receiverId"] = receiverId
        data["senderName"] = prefs?.getString("user_name", "Someone").toString()
        data["message"] = ""
        data["profileImageUrl"] =
            prefs?.getString(
                "profile_photo_url",
                ""
            ).toString()
        data["type"] = "battleVote"
        // The timestamp is filled in by the Firestore server, not the device clock.
        data["notificationDate"] = FieldValue.serverTimestamp()
        data["receiverToken"] = receiverToken
        data["postMediaUrl"] = battle.senderPhotoUrl
        // The push is requested only after the notification document has been written, using
        // selectedToken, which submitVote set to the same token it passes in here.
        FirebaseFirestore.getInstance().collection("notifications").add(data)
            .addOnSuccessListener {
                // Call cloud function to trigger push notification message
                sendPushNotification(selectedToken)
            }
    }

    var token = ""

    private fun sendPushNotification(
        receiverToken: String
    ): Task<String> {
        val prefs =
            btnSubmitVote.context.getSharedPreferences(
                "EveryWaver",
                Context.MODE_PRIVATE
            )
        // Create data for notification call
        val data = hashMapOf(
            "postid" to battle.id,
            "token" to receiverToken,
            "title" to "${prefs?.getString("user_name", "Someone")} voted for you in a battle",
            "body" to "\uFE0FCheck your battles for the latest results"
        )
        // The callable's result data is cast to String inside continueWith. If the function
        // returns anything else, the returned task fails rather than the call site throwing.
        return functions
            .getHttpsCallable("sendNotification")
            .call(data)
            .continueWith { task ->
                task.result?.data as String
            }
    }

    /**
     * Vote totals filled in by onCreateView and read there for the score and outcome text; both
     * start at 0.
     */
    var senderVotes = 0
    var receiverVotes = 0
}
