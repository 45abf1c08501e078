/*
 * Shows one event from the Firestore "events" collection and lets its owner attach a progress
 * photo to it. onCreateView reads the event id and user id from the arguments and binds the views.
 * When the signed-in uid differs from the passed user id, it hides and disables the photo
 * controls. It then loads the event and fills in the type label, icon, description, date and any
 * stored photo. Tapping the photo opens the gallery. onActivityResult keeps the picked URI and
 * shows the save button. Saving uploads the file to Firebase Storage, merges its download URL into
 * the event's "imageurl" field and finishes the host activity.
 */
package com.priteza.unlimited

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.priteza.unlimited.model.Event

import java.text.SimpleDateFormat

class ProgressDetailFragment : BaseFragment() {
    lateinit var txtEventType: TextView
    lateinit var txtEventDate: TextView
    lateinit var txtEventDescription: TextView
    lateinit var ivEventIcon: ImageView
    lateinit var ivEventPhoto: ImageView
    lateinit var btnSaveProgress: Button
    /**
     * Starts as a blank Event and is replaced once the Firestore read in onCreateView succeeds.
     */
    var selectedEvent: Event = Event()
    /**
     * Empty until onCreateView reads the arguments; it is used both as the Firestore document id
     * and as part of the Storage file name.
     */
    var eventId: String = ""
    var userid: String = ""
    /**
     * Holds Uri.EMPTY until a photo is picked; the save click checks its string form before
     * uploading.
     */
    var theUri: Uri = Uri.EMPTY

    /**
     * Request code 2000 is the value onActivityResult matches to recognise this gallery pick.
     */
    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, 2000)
    }

    /**
     * Acts only when an intent came back with request code 2000; it keeps the URI for a later
     * save, previews it and reveals the save button.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data !== null) {
            if (requestCode == 2000) {
                theUri = data.data!!
                ivEventPhoto.setImageURI(data.data)
                btnSaveProgress.visibility = View.VISIBLE

            }
        }
    }
    /**
     * Runs three asynchronous steps in a chain: the Storage upload, then the download-URL lookup,
     * then the Firestore read and write. Each step starts only from the previous one's success
     * callback, so a failure at any step silently ends the chain.
     */
    private fun uploadProgressPhoto(imageUri: Uri){
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // The storage name joins the event id and the picked URI's last segment, so a URI ending
        // in "/42" for event "abc" is stored as progressPhoto/abc_42.jpg.
        val fileName = "progressPhoto/${eventId}_${imageUri.lastPathSegment}.jpg"
        val fileRef = storageRef.child(fileName)
        val uploadTask = fileRef.putFile(imageUri)
        // Once the upload succeeds, store its download URL on the event
        uploadTask.addOnSuccessListener { taskSnapshot ->
            // Get the download URL from the taskSnapshot
            val downloadUrl = taskSnapshot.metadata!!.reference!!.downloadUrl

            // imageUrl is the download Uri, which is turned into a string before it is stored.
            downloadUrl.addOnSuccessListener { imageUrl ->

                val eventsRef = FirebaseFirestore.getInstance().collection("events").document(eventId)
                // The event is read first, and the write happens only if that read completes
                // successfully.
                eventsRef.get().addOnCompleteListener { eventTask ->
                    if (eventTask.isSuccessful) {

                        val data = HashMap<String, String>()
                        data["imageurl"] = imageUrl.toString()


                        // With SetOptions.merge only "imageurl" is replaced; the event's other
                        // fields stay as they are.
                        FirebaseFirestore.getInstance().collection("events").document(eventId)
                            .set(data, SetOptions.merge())
                            .addOnSuccessListener {
                                // If the fragment is no longer attached to an activity, the return
                                // skips both the toast and finish.
                                Toast.makeText(lifecycleActivity ?: return@addOnSuccessListener, "Progress Updated",Toast.LENGTH_SHORT)
                                    .show()
                                lifecycleActivity?.finish()
                            }
                    }
                }
            }
        }


    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view itself; the cast needs
        // the layout's root to be a RelativeLayout.
        val rootView: RelativeLayout = inflater.inflate(
            R.layout.fragment_progress_detail,
            container, false
        ) as RelativeLayout

        val bundle = this.arguments
        // Missing arguments fall back to empty strings rather than null.
        eventId = bundle?.getString("EVENT_ID", "") ?: ""
        userid = bundle?.getString("userid", "") ?: ""


        txtEventType = rootView.findViewById(R.id.tvRewardName)
        txtEventDate = rootView.findViewById(R.id.tvEventDate)
        txtEventDescription = rootView.findViewById(R.id.tvRewardDescription)
        ivEventIcon = rootView.findViewById(R.id.ivEventIcon)
        btnSaveProgress = rootView.findViewById(R.id.btnSaveProgress)

        // Without a picked photo, the click does nothing.
        btnSaveProgress.setOnClickListener {
            if (theUri.toString().isNotEmpty()) {
                uploadProgressPhoto(theUri)
            }

        }

        ivEventPhoto = rootView.findViewById(R.id.ivEventPhoto)
        ivEventPhoto.setOnClickListener {

            openGallery()

        }
        val user = FirebaseAuth.getInstance().currentUser

        // Only the event's owner may change its photo
        if (userid != user?.uid) {
            btnSaveProgress.visibility = View.GONE
            // Resource id 0 clears whatever image the view showed.
            ivEventPhoto.setImageResource(0)
            ivEventPhoto.isEnabled = false
        }


        val eventsRef = FirebaseFirestore.getInstance().collection("events").document(eventId)
        // Only the success path is handled; a failed read leaves the layout's default texts in
        // place.
        eventsRef.get().addOnSuccessListener { event ->
            if (event != null && event.exists()) {
                var eventImageUrl = event.getString("imageurl") ?: ""
                // The !! calls require the "userid", "type", "description" and "timeofday" fields
                // to be present, or this throws; a missing "imageurl" becomes "".
                selectedEvent = Event(event.getString("userid")!!, event.getString("type")!!, event.getString("description")!!, event.getLong("date"), event.getString("timeofday")!!, imageUrl = eventImageUrl)
                // A type not listed here leaves the label and icon as they are in the layout.
                when (selectedEvent.type) {
                    "brush_session" -> {
                        txtEventType.text = "Brush Session"
                        // If no activity is attached, the let yields null and the icon is cleared.
                        ivEventIcon.setImageDrawable(lifecycleActivity?.let {
                            ContextCompat.getDrawable(
                                it, R.drawable.ic_brush_tools
                            )
                        })
                    }
                    "rag_up" -> {
                        txtEventType.text = "Ragged Up"
                        ivEventIcon.setImageDrawable(lifecycleActivity?.let {
                            ContextCompat.getDrawable(
                                it, R.drawable.ic_durag
                            )
                        })
                    }
                    "wolf_end" -> {
                        txtEventType.text = "Wolf Ended"
                        ivEventIcon.setImageDrawable(lifecycleActivity?.let {
                            ContextCompat.getDrawable(
                                it, R.drawable.ic_wolf_end
                            )
                        })
                    }
                    "wash" -> {
                        txtEventType.text = "Wash"
                        ivEventIcon.setImageDrawable(lifecycleActivity?.let {
                            ContextCompat.getDrawable(
                                it, R.drawable.ic_wash
                            )
                        })
                    }
                    "unrag" -> {
                        txtEventType.text = "Unragged"
                        ivEventIcon.setImageDrawable(lifecycleActivity?.let {
                            ContextCompat.getDrawable(
                                it, R.drawable.ic_unrag
                            )
                        })
                    }
                    "haircut" -> {
                        txtEventType.text = "Hair Cut"
                        ivEventIcon.setImageDrawable(lifecycleActivity?.let {
                            ContextCompat.getDrawable(
                                it, R.drawable.ic_haircut
                            )
                        })
                    }
                    "wolf_start" -> {
                        txtEventType.text = "Wolf Started"
                        ivEventIcon.setImageDrawable(lifecycleActivity?.let {
                            ContextCompat.getDrawable(
                                it, R.drawable.ic_wolf_start
                            )
                        })
                    }
                    "growth" -> {
                        txtEventType.text = "Growth"
                        ivEventIcon.setImageDrawable(lifecycleActivity?.let {
                            ContextCompat.getDrawable(
                                it, R.drawable.ic_growth
                            )
                        })
                    }

                }

                txtEventDescription.text = selectedEvent.description
                // The date is a Long of epoch milliseconds, which SimpleDateFormat formats in the
                // device time zone; in a UTC zone, 86400000 becomes "01/02/1970".
                val dateString = if (selectedEvent.date == null) {
                    "Date Unavailable"
                } else {
                    SimpleDateFormat("MM/dd/yyyy").format(
                        selectedEvent.date!!
                    )
                }
                txtEventDate.text = dateString

                // thumbnail(0.1f) first shows a copy at a tenth of the size while the full image
                // loads; a null context abandons the load.
                if (selectedEvent.imageUrl.isNotEmpty()){
                    Glide.with(context ?: return@addOnSuccessListener)
                        .load(selectedEvent.imageUrl)
                        .thumbnail(0.1f)
                        .centerCrop()
                        .into(ivEventPhoto)
                }



            }


        }
         return rootView

    }
}
