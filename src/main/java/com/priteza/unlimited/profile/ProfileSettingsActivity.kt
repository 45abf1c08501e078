/*
 * Lets a signed-in user edit their profile: the form is filled from the "EveryWaver" shared
 * preferences, and pressing update first queries the Firestore "wavers" collection for the
 * lowercased username before anything is written. When the name is free or already this user's,
 * updateProfile writes the form to preferences and merges it into the user's document. Then, if a
 * gallery photo was picked, uploadProfilePhoto sends it to Firebase Storage and
 * saveImageUrlToFirebaseProfile stores its download URL. Picking a photo goes through a storage
 * permission request and the gallery result, which set imageuri and userPickedPhoto for that later
 * upload. Logging out blanks the stored profile before signing out.
 */
package com.priteza.unlimited.profile

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Waver
import com.priteza.unlimited.util.Helper

import java.util.HashMap
import java.util.Locale

class ProfileSettingsActivity : AppCompatActivity() {

    lateinit var etLastName: EditText
    lateinit var etFirstName: EditText
    lateinit var etUserName: EditText
    lateinit var toolbar: Toolbar
    lateinit var ivProfilePhoto: ImageView
    /**
     * Holds either a stored code such as "360" or a dialog label such as "360 Waves";
     * updateProfile only checks that it is non-empty and derives the saved code from the button
     * text instead.
     */
    var selectedPattern = ""
    var userNameIsValid = false

    /**
     * Starts as Uri.EMPTY and is replaced by the gallery result's data URI, which may be null.
     */
    var imageuri: Uri? = Uri.EMPTY
    /**
     * Set only in onActivityResult; updateProfile and the upload callback read it to decide
     * whether the photo is sent and Firestore's imageUrl changed.
     */
    var userPickedPhoto = false
    var instagramUsername = ""
    /**
     * Filled with the download URL once an upload finishes; addWaverToDatabase copies it into the
     * Waver only when non-empty.
     */
    var profilePhotoLink = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_settings)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        etFirstName = findViewById(R.id.etFirstName)
        etLastName = findViewById(R.id.etLastName)
        etUserName = findViewById(R.id.etUserName)

        // Every method here reads and writes this same private preferences file, so its keys act
        // as the local copy of the Firestore profile.
        val preferences = getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        etFirstName.setText(preferences.getString("first_name", ""))
        etLastName.setText(preferences.getString("last_name", ""))
        etUserName.setText(preferences.getString("user_name", ""))

        // The key is read three times: the first read picks the branch, the second keeps the raw
        // code in selectedPattern, the third becomes the label. Example: stored "540" gives
        // selectedPattern "540" and button text "540 Waves".
        if (!preferences.getString("wave_pattern", "").isNullOrEmpty())
        {
            selectedPattern = preferences.getString("wave_pattern", "").toString()
            val btnPattern = findViewById<Button>(R.id.btnPattern)

            val pattern = preferences.getString("wave_pattern", "Set Style")
            btnPattern.text = getPatternText(pattern)
        }
        else
        {
            // With nothing stored, selectedPattern is non-empty so updateProfile's check passes,
            // yet the button shows "Set Style", which updateProfile maps to the code "360".
            selectedPattern = "360 Waves"
            val btnPattern = findViewById<Button>(R.id.btnPattern)
            btnPattern.text = "Set Style"
        }

        val etInstagramUsername = findViewById<EditText>(R.id.etInstagram)
        etInstagramUsername.setText(preferences.getString("instagram_username", ""))

        ivProfilePhoto = findViewById(R.id.profilePhoto)

        // A missing or empty URL leaves the add_photo placeholder showing.
        Glide.with(this)
            .load(preferences.getString("profile_photo_url", ""))
            .placeholder(R.drawable.add_photo)
            .centerCrop()
            .into(ivProfilePhoto)

        ivProfilePhoto.setOnClickListener {
            openGallery()
        }

        val btnPattern = findViewById<Button>(R.id.btnPattern)
        btnPattern.setOnClickListener {
            displayPatternDialog()
        }

        val btnUpdateProfile = findViewById<Button>(R.id.btnUpdateProfile)
        btnUpdateProfile.setOnClickListener {
            // Saving goes only through the username lookup; isValidUserName calls updateProfile
            // from its async callback, and its returned Boolean is not used here.
            isValidUserName(etUserName.text.toString().lowercase(Locale.getDefault()).trim())
        }
    }

    /**
     * This maps a stored code to a button label. A null or unknown code gives "Set Style".
     */
    fun getPatternText(pattern: String?): String
    {
        when (pattern)
        {
            "180" -> return "180 Waves"
            "360" -> return "360 Waves"
            "540" -> return "540 Waves"
            "720" -> return "720 Waves"
            "braids" -> return "Braided"
            "curls" -> return "Curler"
            "dreads" -> return "Dread Head"
            "barber" -> return "Barber"
            else -> return "Set Style"
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun openGallery() {
        // When storage permission is not granted, the gallery is opened later from
        // onRequestPermissionsResult once the user grants it; both paths use request code 4000.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), 4000)
        } else {
            val gallery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(gallery, 4000)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any non-null result intent counts as a picked photo, whatever the request or result
        // code.
        if(data != null)
        {
            userPickedPhoto = true

            imageuri = data.data
            // setImageURI shows the pick at once; Glide then loads the same URI with center-crop
            // into the view.
            ivProfilePhoto.setImageURI(imageuri)
            Glide.with(applicationContext)
                .load(imageuri)
                .centerCrop()
                .into(ivProfilePhoto)
        }
        else
        {
            // A null intent clears the flag, so a later save skips the upload even if an earlier
            // pick had set it.
            userPickedPhoto = false
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code is not compared, so this handles both openGallery's 4000 request and
        // uploadProfilePhoto's code 0 request; a grant opens the gallery in either case.
        if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            val gallery = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(gallery, 4000)
        }
        else
        {
            Toast.makeText(
                this,
                "Storage access is needed to change your profile photo",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun uploadProfilePhoto(imageUri: Uri) {
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.reference
        // The object path is built from the current user's uid, so each user has one photo path
        // and a new upload replaces the old file; currentUser must be non-null or the !! throws.
        val profilePhotoRef = storageRef.child("profilePhoto/" + FirebaseAuth.getInstance().currentUser!!.uid + ".jpg")

        val preferences = getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        // Nothing is uploaded unless Helper.hasPermissionToDownload(this) is true; if storage
        // permission is then missing, a request with code 0 is made and this call ends without
        // uploading.
        if (Helper.hasPermissionToDownload(this)) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    0
                )
                return
            }

            val uploadTask = profilePhotoRef.putFile(imageUri)
            uploadTask.addOnSuccessListener {
                // The download URL is fetched in a second async step from the upload's own
                // reference; the !! calls throw if metadata or its reference is absent.
                val downloadUrl = it.metadata!!.reference!!.downloadUrl
                downloadUrl.addOnSuccessListener { uri ->
                    val imageUrl = uri.toString()
                    val imageUpdate = HashMap<String, String>()
                    imageUpdate.put("imageUrl", imageUrl)

                    profilePhotoLink = imageUrl

                    // The flag is read again when the URL arrives; if a null gallery result
                    // cleared it meanwhile, profilePhotoLink falls back to the stored URL and
                    // Firestore is left unchanged.
                    if (!userPickedPhoto)
                    {
                        // If they didn't pick a photo, just use their current profile picture
                        profilePhotoLink = preferences.getString("profile_photo_url", "").toString()
                    }
                    else
                    {
                        saveImageUrlToFirebaseProfile(profilePhotoLink)
                    }
                }
            }

        }
    }

    /**
     * Uses update, which fails when the user's document does not exist and then shows the error
     * toast; on success the activity finishes.
     */
    internal fun saveImageUrlToFirebaseProfile(imageUrl: String) {
        val db = FirebaseFirestore.getInstance()
        val waversRef = db.collection("wavers")
        waversRef.document(FirebaseAuth.getInstance().currentUser!!.uid).update("imageUrl", imageUrl)
            .addOnSuccessListener {
                Toast.makeText(this, "Profile Successfully Updated!", Toast.LENGTH_LONG).show()
                finish()
            }
            .addOnFailureListener {
                Toast.makeText(this, "An error occurred, please try again.", Toast.LENGTH_LONG).show()
            }

        // Written without waiting for the Firestore result, so the local URL changes even when the
        // remote update fails.
        val preferences = applicationContext.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("profile_photo_url", imageUrl.trim())
        // commit writes synchronously on the calling thread, unlike the apply used in the other
        // methods.
        editor.commit()
    }

    private fun displayPatternDialog() {

        val builder = AlertDialog.Builder(this)

        builder.setTitle("What's your hair style?")

        // add a list
        val cutTypes = arrayOf("180 Waves", "360 Waves", "540 Waves", "720 Waves", "Braids", "Curls", "Dreads", "Barber")

        builder.setItems(cutTypes) { dialog, which ->

            selectedPattern = cutTypes[which]

            val btnPattern = findViewById<Button>(R.id.btnPattern)
            btnPattern.text = selectedPattern
        }

        // create and show the alert dialog
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Requires non-empty first name, last name and selectedPattern; the username is not checked
     * here because isValidUserName has already queried it before calling.
     */
    private fun updateProfile()
    {
        if (etFirstName.text.toString().isNotEmpty() &&
            etLastName.text.toString().isNotEmpty() &&
            selectedPattern.isNotEmpty())
        {
            val profileUpdate = HashMap<String, String>()
            profileUpdate.put("firstName", etFirstName.text.toString().trim())
            profileUpdate.put("lastName", etLastName.text.toString().trim())
            profileUpdate.put("userName", etUserName.text.toString().lowercase(Locale.getDefault()).trim())
            profileUpdate.put("id", FirebaseAuth.getInstance().currentUser?.uid.toString())

            val etInstagram = findViewById<EditText>(R.id.etInstagram)
            profileUpdate.put("instagram", etInstagram.text.toString().lowercase(Locale.getDefault()).trim())

            val preferences = applicationContext.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString("first_name", etFirstName.text.toString().trim())
            editor.putString("last_name", etLastName.text.toString().trim())
            editor.putString("user_name", etUserName.text.toString().lowercase(Locale.getDefault()).trim())
            editor.putString("user_id", FirebaseAuth.getInstance().currentUser?.uid.toString())
            // Replaced before apply by the code derived from the button text, so only that code is
            // stored.
            editor.putString("wave_pattern", selectedPattern.trim())
            editor.putString("instagram_username", etInstagram.text.toString().lowercase(Locale.getDefault()).trim())

            val btnPattern = findViewById<Button>(R.id.btnPattern)
            var patternValue = ""
            // The button text, not selectedPattern, decides the saved code. Example: stored
            // "dreads" shows "Dread Head" in onCreate and maps back to "dreads"; "Set Style" falls
            // to else and saves "360".
            when (btnPattern.text) {
                "180 Waves" -> patternValue = "180"
                "360 Waves" -> patternValue = "360"
                "540 Waves" -> patternValue = "540"
                "720 Waves" -> patternValue = "720"
                "Braided", "Braids" -> patternValue = "braids"
                "Dread Head", "Dreads" -> patternValue = "dreads"
                "Curler", "Curls" -> patternValue = "curls"
                "Barber" -> patternValue = "barber"
                else -> patternValue = "360"
            }
            profileUpdate.put("pattern", patternValue)
            editor.putString("wave_pattern", patternValue)

            editor.apply()

            // update the Firestore document
            if (FirebaseAuth.getInstance().currentUser != null) {
                val db = FirebaseFirestore.getInstance()
                val waversRef = db.collection("wavers")
                waversRef.document(FirebaseAuth.getInstance().currentUser!!.uid)
                    .set(profileUpdate, SetOptions.merge())
                    .addOnSuccessListener {
                        Toast.makeText(
                            this,
                            "Profile successfully updated",
                            Toast.LENGTH_LONG
                        ).show()
                        finish()
                    }
            }
        }
        else
        {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Something is missing here...")
            builder.setMessage("Please make sure to fill in all profile info, including your hair style")
            builder.setPositiveButton("OK") { dialog, which ->
            }

            val dialog = builder.create()
            dialog.show()
        }

        // Runs after either branch, so a picked photo is uploaded even when the form was rejected,
        // and in parallel with the merge; whichever success callback fires first finishes the
        // activity.
        if (userPickedPhoto && imageuri.toString().isNotEmpty())
        {
            uploadProfilePhoto(imageuri!!)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_logout -> {

                // Blank strings overwrite the stored profile; because imageUrl is "",
                // saveInformationToDevice leaves profile_photo_url in place.
                val waver = Waver()
                waver.imageUrl = ""
                waver.instagram = ""
                waver.username = ""
                waver.lastName = ""
                waver.firstName = ""
                waver.name = ""
                waver.id = ""
                waver.pattern = ""
                saveInformationToDevice(waver)

                logout()
                return true
            }

            android.R.id.home -> {
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_profile_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private fun logout() {
        // Signs out before closing this screen; the cleared preferences were already queued by
        // saveInformationToDevice.
        FirebaseAuth.getInstance().signOut()
        finish()
    }

    /**
     * The query runs asynchronously, so the value returned is userNameIsValid as it stood before
     * the query; the outcome acts only through the callbacks, which call updateProfile or show a
     * dialog.
     */
    private fun isValidUserName(desiredUsername: String): Boolean {
        val preference = getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)

        val db = FirebaseFirestore.getInstance()
        db.collection("wavers")
            .whereEqualTo("userName", desiredUsername)
            .get()
            .addOnSuccessListener { documents ->
                // If there are no users with the same username
                if (documents.documents.size == 0) {
                    updateProfile()
                } else {
                    // This user is editing, the current username is the same as a previous username
                    if ( etUserName.text.toString().lowercase(Locale.getDefault()).trim() == preference.getString("user_name", "") )
                    {
                        updateProfile()
                    }
                    else if ( documents.documents[0].getString("id") == FirebaseAuth.getInstance().uid ||
                        documents.documents[0].getString("uid") == FirebaseAuth.getInstance().uid )
                    {
                        updateProfile()
                    }
                    else
                    {
                        // Reached when the typed name differs from the stored user_name and the
                        // first matching document's id and uid fields both differ from the
                        // signed-in uid; the profile is not saved.
                        setIsValidUsername(false)
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle("Error")
                        builder.setMessage("This username has been taken!")
                        builder.setPositiveButton("OK") { dialog, which ->
                        }

                        val dialog = builder.create()
                        dialog.show()
                    }
                }
            }
            .addOnFailureListener { exception ->
                val builder = AlertDialog.Builder(this)
                // Any query failure shows this generic dialog and nothing is saved.
                builder.setTitle("Error")
                builder.setMessage("An unknown error occurred")
                builder.setPositiveButton("OK") { dialog, which ->
                }

                val dialog = builder.create()
                dialog.show()
            }

        return userNameIsValid
    }

    private fun setIsValidUsername(valid: Boolean) {
        userNameIsValid = valid
    }

    private fun addWaverToDatabase(firebaseUser: FirebaseUser) {

        // Builds both a Firestore map and a Waver from the raw, untrimmed form text; the photo
        // link goes only into the Waver, not the map.
        var waver = Waver(firebaseUser.uid, etUserName.text.toString(), selectedPattern)

        var wavers = HashMap<String, String>()
        wavers["id"] = waver.id.toString()
        wavers["userName"] = etUserName.text.toString()
        wavers["pattern"] = waver.pattern.toString()
        wavers["firstName"] = etFirstName.text.toString()
        wavers["lastName"] = etLastName.text.toString()
        wavers["instagram"] = findViewById<EditText>(R.id.etInstagram).text.toString()

        waver.firstName = etFirstName.text.toString()
        waver.lastName = etLastName.text.toString()
        waver.username = etUserName.text.toString()
        waver.instagram = findViewById<EditText>(R.id.etInstagram).text.toString()

        if (profilePhotoLink.isNotEmpty())
        {
            waver.imageUrl = profilePhotoLink
        }

        val db = FirebaseFirestore.getInstance()
        // set without merge replaces the whole document with these six fields; only after success
        // is the same data saved on the device and the screen closed.
        db.collection("wavers").document(firebaseUser.uid)
            .set(wavers)
            .addOnSuccessListener {
                saveInformationToDevice(waver)

                finish()
            }
    }

    /**
     * Mirrors a Waver into the preference keys onCreate reads back.
     */
    private fun saveInformationToDevice(waver: Waver) {
        val preferences = applicationContext.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString("first_name", waver.firstName)
        editor.putString("last_name", waver.lastName)
        editor.putString("user_name", waver.username)
        editor.putString("user_id", waver.id)
        editor.putString("wave_pattern", waver.pattern)
        editor.putString("instagram_username", waver.instagram)
        // imageUrl must be non-null; profile_photo_url is overwritten only when it is non-empty,
        // so a blank Waver keeps the last photo URL.
        if (waver.imageUrl!!.isNotEmpty())
        {
            editor.putString("profile_photo_url", waver.imageUrl)
        }
        editor.apply()
    }

}
