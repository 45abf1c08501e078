/*
 * Lets a signed-in user build a post from a gallery pick or a camera capture, with a caption and
 * an optional tag, then uploads it. Each action starts from the options menu. Gallery and camera
 * picks return through onActivityResult, which sets theUri, postType and the preview, and sends
 * photos through the crop screen. Hashtag sets selectedTag, and post runs submitPost's checks
 * before uploadPost. uploadPost stores the file, fetches its download URL, gets a messaging token
 * from preferences or the instance-ID service, and writes one "post" document built from these
 * fields and the profile values in shared preferences.
 */
package com.priteza.unlimited.profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import com.theartofdev.edmodo.cropper.CropImage
import com.priteza.unlimited.R
import com.priteza.unlimited.main.MainActivity
import com.priteza.unlimited.onboarding.OnboardingActivity
import com.priteza.unlimited.util.ViewModeUtils

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Holds the current draft in fields shared across callbacks: theUri and postType from the last
 * pick, selectedTag from the tag dialog, and the caption text. A new pick replaces the previous
 * one.
 */
class CreatePostFragment : Fragment() {
    /**
     * Created in onCreateOptionsMenu, each time the menu is built.
     */
    private var viewModeUtils: ViewModeUtils? = null
    /**
     * Stays Uri.EMPTY until a pick or crop sets it. submitPost checks whether its string is empty
     * to tell that no media has been chosen.
     */
    var theUri: Uri = Uri.EMPTY
    var storage: FirebaseStorage = FirebaseStorage.getInstance()
    /**
     * Set in onAttach and used for permission checks and intents. Reading it before attach would
     * throw, because it is lateinit.
     */
    lateinit var thisContext: Context
    lateinit var ivSelectedImage: ImageView
    lateinit var vvSelectedVideo: PlayerView
    lateinit var ivProfilePhoto: ImageView
    lateinit var pbLoading: ProgressBar
    lateinit var etCaption: EditText
    lateinit var tvSelectedTag: TextView
    /**
     * Built only on a video pick. Every use is guarded by isInitialized, because a photo-only
     * session never creates it.
     */
    lateinit var player: SimpleExoPlayer
    /**
     * "photo" or "video". It is set together with theUri and decides which storage folder and type
     * uploadPost uses.
     */
    var postType = ""
    /**
     * Kept in lowercase with spaces removed. It stays empty when no tag is chosen, and that empty
     * value is still written to the document.
     */
    var selectedTag = ""

    /** Called when the fragment is first attached to its context.  `onCreate(Bundle)` will be called after this.
     *
     * @param context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Kept so later callbacks have a Context without going through requireContext().
        thisContext = context
    }

    /**
     * Called immediately after [.onCreateView]
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     * @param view
     * @param savedInstanceState
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without this call, onCreateOptionsMenu is never invoked, so the gallery, camera, post
        // and hashtag actions would not appear.
        setHasOptionsMenu(true)


    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * [.onCreate] and [.onActivityCreated].
     *
     *
     * If you return a View from here, you will later be called in
     * [.onDestroyView] when the view is being released.
     *
     * @param inflater the LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view itself.
        val rootView = inflater.inflate(R.layout.fragment_post, container, false)

        ivSelectedImage = rootView.findViewById(R.id.ivSelectedPhoto)
        ivProfilePhoto = rootView.findViewById(R.id.ivRewardPhoto)
        vvSelectedVideo = rootView.findViewById(R.id.vvVideo)

        val context = activity
        val sharedPref = context?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        // Shows the cached profile photo URL from preferences. An empty or missing value leaves
        // the no_photo placeholder in place.
        Glide.with(this)
            .load(sharedPref?.getString("profile_photo_url", ""))
            .placeholder(R.drawable.no_photo)
            .centerCrop()
            .into(ivProfilePhoto)

        pbLoading = rootView.findViewById(R.id.pbLoading)
        etCaption = rootView.findViewById(R.id.etPostCaption)
        tvSelectedTag = rootView.findViewById(R.id.tvSelectedTag)
        // Stays hidden until displayPatternDialog sets a tag.
        tvSelectedTag.visibility = View.GONE

        return rootView
    }

    private fun displayPatternDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Add a tag")

        // The labels shown in the dialog. The index of the tapped item selects the label that is
        // normalized below.
        val tags = arrayOf("Waves", "Braids", "Curls", "Dreads", "Cuts", "Products", "Hair Care", "Long Hair")
        builder.setItems(tags) { _, which ->
            selectedTag = tags[which]
            // Lowercases the label and drops spaces. For example, "Hair Care" becomes "haircare"
            // and is shown as "#haircare".
            selectedTag = selectedTag.toLowerCase().replace(" ", "")
            tvSelectedTag.text = "#" + selectedTag
            tvSelectedTag.visibility = View.VISIBLE
        }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Three checks run in order, each stopping at its own dialog: a signed-in user, a complete
     * cached profile, then media plus a non-blank caption. The upload starts only after all three
     * pass.
     */
    private fun submitPost(){
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        // With no signed-in user, the dialog offers onboarding. "Not Now" only closes the dialog.
        if (currentUser == null) {
            val builder = AlertDialog.Builder(requireContext())
            builder.setMessage("Log in or create an account to post on EveryWaver")
                .setTitle("Account Required")
                .setCancelable(false)
                .setPositiveButton("OK") { _, _ ->
                    val intent = Intent(thisContext, OnboardingActivity::class.java)
                    activity?.startActivity(intent)
                }
                .setNegativeButton("Not Now") { _, _ ->
                    // User cancelled the dialog
                }
            val dialog = builder.create()
            dialog.show()
        } else {
            // Shown before the checks below. Each failing branch hides it again, and on success
            // goHome hides it.
            pbLoading.visibility = View.VISIBLE
            val sharedPref = activity?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
            val firstName = sharedPref?.getString("first_name", "").toString()
            val lastName = sharedPref?.getString("last_name", "").toString()
            val userName = sharedPref?.getString("user_name", "").toString()
            val photoUrl = sharedPref?.getString("profile_photo_url", "").toString()

            // All four profile values must be non-empty, because uploadPost copies them into every
            // post document.
            if (firstName.isEmpty() || lastName.isEmpty() || userName.isEmpty() || photoUrl.isEmpty()) {
                pbLoading.visibility = View.GONE
                showIncompleteProfileDialog()
            } else {
                // The caption is tested as typed, so a caption of only spaces passes. theUri may
                // hold an uncropped image if cropping was cancelled.
                if (theUri.toString().isEmpty() || etCaption.text.toString().isEmpty()){
                    pbLoading.visibility = View.GONE
                    showMissingDataDialog()
                } else{
                    uploadPost(theUri)
                }
            }
        }
    }

    private fun openGallery() {
        // Opens a picker on external images. The result returns to onActivityResult under
        // PICK_IMAGE_MULTIPLE.
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/* video/*"
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60)
        startActivityForResult(intent, PICK_IMAGE_MULTIPLE)
    }

    /**
     * Runs both permission checks in turn. The capture intent starts only from
     * requestCameraPermission, and only once the camera permission is granted.
     */
    private fun openCamera(){
        requestCameraPermission()
        requestStoragePermission()
    }

    private fun requestCameraPermission(){
        if (ContextCompat.checkSelfPermission(thisContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale should be shown, no request is made and
            // nothing appears.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, android.Manifest.permission.CAMERA)) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION_CODE)
            }
        }else {
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Reuses the camera permission code as the capture request code. onActivityResult
            // therefore reads the captured photo under REQUEST_CAMERA_PERMISSION_CODE.
            startActivityForResult(cameraIntent, REQUEST_CAMERA_PERMISSION_CODE)
        }
    }

    /**
     * Never launches anything. A grant only arrives later through onRequestPermissionsResult.
     */
    private fun requestStoragePermission(){
        if (ContextCompat.checkSelfPermission(thisContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE_PERMISSION_CODE)
            }
        }
    }

    /**
     * The two request codes chain into each other. A camera grant asks for storage. A storage
     * grant goes back into openCamera, where the camera check now passes and the capture intent
     * starts.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
            // An empty grantResults array, which comes with a cancelled request, counts as a
            // denial and shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission()
            } else {
                Toast.makeText(context, "Camera access is needed to take a photo", Toast.LENGTH_LONG).show()
            }
        }
        if (requestCode == REQUEST_STORAGE_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera()
            } else {
                Toast.makeText(context, "Storage access is needed to take a photo", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Three separate checks rather than an else chain, so each result is matched against the crop,
     * gallery and camera codes in turn. Each request code matches only one block.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CROP_PIC) {
            val resultPic = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // The cropped file replaces the gallery or camera URI in theUri, so the upload
                // sends the cropped image. On cancel, theUri keeps the uncropped URI.
                val resultUri = resultPic.uri
                theUri = resultUri
                ivSelectedImage.setImageURI(resultUri)
                ivSelectedImage.visibility = View.VISIBLE
                vvSelectedVideo.visibility = View.GONE

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(context, "Error cropping image", Toast.LENGTH_SHORT).show()
            }
        }

        if(data!=null) {
            if (requestCode == PICK_IMAGE_MULTIPLE) {
                val type = data.data.toString()

                if (type.contains("image")) {
                    postType = "photo"
                    // Set before cropping, so a cancelled crop still leaves a postable photo URI.
                    theUri = data.data!!

                    activity?.let {
                        // Started against the host activity. The cropped result is read in the
                        // CROP_PIC block above.
                        CropImage.activity(theUri)
                            .start(it)
                    }

                } else if (type.contains("video")) {
                    postType = "video"
                    theUri = data.data!!
                    // Videos skip cropping and go straight to preview. theUri stays the picked
                    // video URI.
                    val mediaItem = MediaItem.fromUri(theUri)

                    // A new player is built on every video pick, after releasing the one an earlier
                    // pick built, and bound to vvSelectedVideo. Playback starts at once, with
                    // controls hidden.
                    if (::player.isInitialized) player.release()
                    player = SimpleExoPlayer.Builder(context!!).build()
                    player.setMediaItem(mediaItem)
                    ivSelectedImage.visibility = View.GONE
                    vvSelectedVideo.visibility = View.VISIBLE
                    vvSelectedVideo.player = player
                    vvSelectedVideo.useController = false
                    player.prepare()
                    player.play()

                }
            }
        }

        if(data!=null){
            // The camera returns its photo as a Bitmap in the "data" extra. The bitmap is saved to
            // the media store to get a URI, and that URI goes through the same crop flow as a
            // gallery photo.
            if (requestCode == REQUEST_CAMERA_PERMISSION_CODE) {
                postType = "photo"
                var uri:Uri? = null
                context?.let{
                    val photo = data.extras?.get("data") as Bitmap
                    uri = getImageUri(it, photo)

                }
                activity?.let {

                    CropImage.activity(uri).start(it)
                }
            }
        }
    }

    /**
     * Saves the bitmap as a new gallery image titled "Title". insertImage returns the new entry's
     * content URI as a string, which is parsed back so the crop screen can open it.
     */
    private fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        return Uri.parse(path)
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate).  You can use this method for any items
     * for which you would like to do processing without those other
     * facilities.
     *
     *
     * Derived classes should call through to the base class for it to
     * perform the default menu handling.
     *
     * @param item The menu item that was selected.
     *
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each check is independent, and one item id matches at most one branch.
        if(item.itemId == R.id.menu_gallery){
            openGallery()

        }
        if(item.itemId == R.id.menu_camera){
            openCamera()
        }

        if(item.itemId == R.id.menu_post){
            submitPost()
        }

        if(item.itemId == R.id.menu_hashtag){
            displayPatternDialog()
        }

        // Handled items are not consumed here. The return value is whatever the base class gives.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Initialize the contents of the Activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.  For this method
     * to be called, you must have first called [.setHasOptionsMenu].
     *
     * @param menu The options menu in which you place your items.
     *
     * @see .setHasOptionsMenu
     *
     * @see .onPrepareOptionsMenu
     *
     * @see .onOptionsItemSelected
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The ViewModeUtils items are inflated first, then menu_post's items are added to the same
        // menu.
        viewModeUtils = ViewModeUtils(context, this.javaClass)
        viewModeUtils?.inflateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_post, menu)
    }

    /**
     * Takes the upload URI from submitPost, which has already checked it is non-empty and that a
     * user is signed in. A failure at any step skips the points, caption reset and goHome.
     */
    private fun uploadPost(imageUri: Uri) {
        // Any postType other than "photo", including the empty initial value, takes the video
        // branch below. A gallery pick or a camera capture sets postType.
        val isOfTypePhoto = postType == "photo"
        if(isOfTypePhoto){
            // The object name is a random UUID plus ".jpg", so no upload overwrites another's
            // object, even when their picked URIs end in the same segment.
            val photoReference = FirebaseStorage.getInstance().reference.child("postPhoto/" + UUID.randomUUID() + ".jpg")
            // Read once, here, and captured by the nested callbacks below for the token and
            // profile fields.
            val sharedPref = activity?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

            photoReference.putFile(imageUri)
                .addOnSuccessListener { taskSnapshot ->
                    taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener {

                        val imageDownloadUrl = it.toString()
                        var token = ""
                        // The default is the empty token, so a missing key and an empty stored
                        // value both take the fetch branch.
                        val storedToken = sharedPref?.getString("user_token", token)
                        if (storedToken.isNullOrEmpty()) {
                            FirebaseInstanceId.getInstance().instanceId
                                .addOnCompleteListener(OnCompleteListener { task ->
                                    if (!task.isSuccessful) {
                                        // If the token fetch fails, no document is written and
                                        // goHome is not reached.
                                        return@OnCompleteListener
                                    }

                                    // Get new Instance ID token
                                    token = task.result?.token.toString()
                                    val editor = context?.getSharedPreferences("EveryWaver",
                                        Context.MODE_PRIVATE)?.edit()
                                    // Caches the fetched token so later posts take the
                                    // stored-token branch and skip this fetch.
                                    editor?.putString("user_token", token)?.apply()

                                    imageDownloadUrl.let {
                                        val document = HashMap<String, Any>()
                                        // The non-null assertion relies on submitPost's sign-in
                                        // check. The user must still be signed in when this
                                        // callback runs.
                                        document["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
                                        document["imageUrl"] = it
                                        document["caption"] = etCaption.text.toString()
                                        document["likes"] = 0
                                        document["type"] = "photo"
                                        // Applies the same normalization as displayPatternDialog.
                                        // Running it twice changes nothing: "haircare" stays
                                        // "haircare".
                                        document["tag"] = selectedTag.toLowerCase().replace(" ", "")
                                        document["profileImageUrl"] = sharedPref?.getString("profile_photo_url", "").toString().trim()
                                        document["firstName"] = sharedPref?.getString("first_name", "").toString().trim()
                                        document["lastName"] = sharedPref?.getString("last_name", "").toString().trim()
                                        document["userName"] = sharedPref?.getString("user_name", "").toString().trim()
                                        document["receiverToken"] = token.trim()
                                        document["postDate"] = FieldValue.serverTimestamp()

                                        FirebaseFirestore.getInstance().collection("post").document().set(document)
                                            .addOnSuccessListener {
                                                // Every write path adds 7 session points and
                                                // clears the caption.
                                                MainActivity.sessionPoints += 7
                                                etCaption.setText("")
                                                goHome()
                                            }
                                    }

                                })
                        } else {
                            // isNullOrEmpty has just returned false, so storedToken is a non-null
                            // String here. This branch writes the same fields as the fetch branch,
                            // without a network call.
                            token = storedToken

                            imageDownloadUrl.let {
                                val document = HashMap<String, Any>()
                                document["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
                                document["imageUrl"] = it
                                document["caption"] = etCaption.text.toString()
                                document["likes"] = 0
                                document["profileImageUrl"] = sharedPref?.getString("profile_photo_url", "").toString().trim()
                                document["firstName"] = sharedPref?.getString("first_name", "").toString().trim()
                                document["lastName"] = sharedPref?.getString("last_name", "").toString().trim()
                                document["userName"] = sharedPref?.getString("user_name", "").toString().trim()
                                document["receiverToken"] = token.trim()
                                document["postDate"] = FieldValue.serverTimestamp()
                                document["type"] = "photo"
                                document["tag"] = selectedTag.toLowerCase().replace(" ", "")

                                FirebaseFirestore.getInstance().collection("post").document().set(document)
                                    .addOnSuccessListener {
                                        MainActivity.sessionPoints += 7
                                        etCaption.setText("")
                                        goHome()
                                    }
                            }
                        }
                    }
                }
        } else {
            // Mirrors the photo branch, but stores under postVideo/ with a .mp4 name and writes
            // type "video". The video's download URL still goes into the imageUrl field.
            val videoReference = FirebaseStorage.getInstance().reference.child("postVideo/" + UUID.randomUUID() + ".mp4")
            val sharedPref = activity?.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

            videoReference.putFile(imageUri)
                .addOnSuccessListener { taskSnapshot ->
                    taskSnapshot.metadata!!.reference!!.downloadUrl.addOnSuccessListener {

                        val imageDownloadUrl = it.toString()
                        var token = ""
                        // As in the photo branch, a missing or empty cached token leads to a fresh
                        // instance-ID fetch below.
                        val storedToken = sharedPref?.getString("user_token", token)
                        if (storedToken.isNullOrEmpty()) {
                            FirebaseInstanceId.getInstance().instanceId
                                .addOnCompleteListener(OnCompleteListener { task ->
                                    if (!task.isSuccessful) {
                                        return@OnCompleteListener
                                    }

                                    // Get new Instance ID token
                                    token = task.result?.token.toString()
                                    val editor = context?.getSharedPreferences("EveryWaver",
                                        Context.MODE_PRIVATE)?.edit()
                                    editor?.putString("user_token", token)?.apply()

                                    imageDownloadUrl.let {
                                        val document = HashMap<String, Any>()
                                        document["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
                                        document["imageUrl"] = it
                                        document["caption"] = etCaption.text.toString()
                                        document["likes"] = 0
                                        document["tag"] = selectedTag.toLowerCase().replace(" ", "")
                                        document["profileImageUrl"] = sharedPref?.getString("profile_photo_url", "").toString().trim()
                                        document["firstName"] = sharedPref?.getString("first_name", "").toString().trim()
                                        document["lastName"] = sharedPref?.getString("last_name", "").toString().trim()
                                        document["userName"] = sharedPref?.getString("user_name", "").toString().trim()
                                        document["receiverToken"] = token.trim()
                                        document["postDate"] = FieldValue.serverTimestamp()
                                        document["type"] = "video"

                                        FirebaseFirestore.getInstance().collection("post").document().set(document)
                                            .addOnSuccessListener {
                                                MainActivity.sessionPoints += 7
                                                etCaption.setText("")
                                                goHome()
                                            }
                                    }

                                })
                        } else {
                            // Non-null after the isNullOrEmpty check. The cached token becomes
                            // receiverToken without a fetch.
                            token = storedToken

                            imageDownloadUrl.let {
                                val document = HashMap<String, Any>()
                                document["profileId"] = FirebaseAuth.getInstance().currentUser!!.uid
                                document["imageUrl"] = it
                                document["caption"] = etCaption.text.toString()
                                document["likes"] = 0
                                document["tag"] = selectedTag.toLowerCase().replace(" ", "")
                                document["profileImageUrl"] = sharedPref?.getString("profile_photo_url", "").toString().trim()
                                document["firstName"] = sharedPref?.getString("first_name", "").toString().trim()
                                document["lastName"] = sharedPref?.getString("last_name", "").toString().trim()
                                document["userName"] = sharedPref?.getString("user_name", "").toString().trim()
                                document["receiverToken"] = token.trim()
                                document["postDate"] = FieldValue.serverTimestamp()
                                document["type"] = "video"

                                FirebaseFirestore.getInstance().collection("post").document().set(document)
                                    .addOnSuccessListener {
                                        MainActivity.sessionPoints += 7
                                        etCaption.setText("")
                                        goHome()
                                    }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Reached only from a successful document write. It hides the progress bar that submitPost
     * showed.
     */
    private fun goHome() {
        pbLoading.visibility = View.GONE
        MainActivity.navigateToHomeAndRefresh()
    }

    /**
     * The preview player of the last video pick is released with the view it played in.
     */
    override fun onDestroyView() {
        if (::player.isInitialized) player.release()
        super.onDestroyView()
    }

    /**
     * Reached when theUri is empty or the caption is blank. OK only closes the dialog, so the
     * draft is kept.
     */
    private fun showMissingDataDialog() {
        val missingDataBuilder = AlertDialog.Builder(requireContext())
        missingDataBuilder.setTitle("Post incomplete")
        missingDataBuilder.setMessage("Please add both a photo and caption to post!")
        missingDataBuilder.setPositiveButton("OK") { _, _ ->
            // Do nothing
        }
        val missingDataDialog = missingDataBuilder.create()
        missingDataDialog.show()
    }

    /**
     * OK opens ProfileSettingsActivity, where the profile values checked in submitPost can be
     * filled in.
     */
    private fun showIncompleteProfileDialog() {
        val incompleteProfileBuilder = AlertDialog.Builder(requireContext())
        incompleteProfileBuilder.setTitle("Your profile is incomplete")
        incompleteProfileBuilder.setMessage("Please update your photo and information to post to EveryWaver!")
        incompleteProfileBuilder.setPositiveButton("OK") { _, _ ->
            val intent = Intent(context, ProfileSettingsActivity::class.java)
            activity?.startActivity(intent)
        }
        val incompleteProfileDialog = incompleteProfileBuilder.create()
        incompleteProfileDialog.show()
    }

    companion object {
        /**
         * Each code is distinct, so onActivityResult and onRequestPermissionsResult can tell the
         * gallery, capture and permission flows apart.
         */
        private const val PICK_IMAGE_MULTIPLE = 2000
        private const val REQUEST_CAMERA_PERMISSION_CODE = 3000
        private const val REQUEST_STORAGE_PERMISSION_CODE = 4000
        /**
         * Uses the crop library's own request code, the code its crop screen reports results
         * under.
         */
        private const val CROP_PIC = CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
    }
}
