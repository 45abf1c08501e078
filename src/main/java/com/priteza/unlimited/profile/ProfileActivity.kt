/*
 * Shows a user's profile as one vertical list, with a header followed by that user's posts, all
 * read from Firestore. onCreate reads the profile id from the intent and starts loading an
 * interstitial ad. It also fetches the signed-in user's likes and ratings, then calls getProfile,
 * which builds a Waver and hands it to setProfile; setProfile may warn about an incomplete own
 * profile and then calls getPosts, which installs a ConcatAdapter of header plus posts. The code
 * treats adapter position 0 as the header, so post i sits at position i + 1, and both
 * scroll-driven playback and pausing rely on that offset. Leaving through back or up may show the
 * interstitial, whose dismissal finishes the activity. The menu opens settings on one's own
 * profile and an options sheet on anyone else's.
 */
package com.priteza.unlimited.profile

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.priteza.unlimited.R
import com.priteza.unlimited.battle.CreateBattleActivity
import com.priteza.unlimited.main.HomeRefreshListener
import com.priteza.unlimited.model.Post
import com.priteza.unlimited.model.Waver
import com.priteza.unlimited.onboarding.OnboardingActivity
import com.priteza.unlimited.tools.log.ProgressLogActivity

/**
 * Implementing HomeRefreshListener lets onReadyToRefresh reload the whole profile.
 */
class ProfileActivity : AppCompatActivity(), HomeRefreshListener {

    lateinit var toolbar: Toolbar
    lateinit var profileHeaderAdapter: ProfileHeaderAdapter
    lateinit var postsAdapter: ProfilePostsAdapter
    lateinit var layoutManager: LinearLayoutManager

    /**
     * Set from the "profile_id" extra and compared with the signed-in uid to choose own-profile
     * behaviour in the menu, back handling and setProfile.
     */
    var profileId = ""
    /**
     * Handle read from the profile document; viewInstagram substitutes a placeholder when it is
     * empty.
     */
    var instagram: String? = ""
    /**
     * The same list object is handed to ProfilePostsAdapter, so getPosts clears and refills it in
     * place rather than replacing it.
     */
    var postsList : ArrayList<Post> = arrayListOf()
    /**
     * getProfile replaces both lists with the document's arrays and copies their sizes into the
     * counts below; the counts are only updated when the field exists.
     */
    var followingList : ArrayList<String> = arrayListOf()
    var followersList : ArrayList<String> = arrayListOf()
    var postsCount = 0
    var followingCount = 0
    var followersCount = 0
    /**
     * Set by getProfile when the followers include the signed-in uid, then copied onto the header
     * adapter.
     */
    var isFollowing =false
    var userName: String? = ""

    /**
     * Filled by getLikes from the signed-in user's document and shared with the posts adapter.
     */
    var likesList: ArrayList<String> = arrayListOf()
    var ratingsList: ArrayList<String> = arrayListOf()

    /**
     * Running sum and count of every rating across the fetched posts; getPosts resets them and
     * uses them for the header's average.
     */
    var rateTotal: Double = 0.0
    var numberOfRatings = 0
    var ratingString = ""

    /**
     * Null until an ad loads, or after a load fails; showInterstitial finishes directly when it is
     * null.
     */
    private var interstitial: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // Called before super.onCreate; the load is asynchronous and only stores the ad once it
        // arrives.
        loadAd()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_linear)

        // The !! makes a missing "profile_id" extra throw here, before any view is set up.
        profileId = intent.getStringExtra("profile_id")!!

        toolbar = findViewById(R.id.toolbar)
        // Left blank until getProfile sets it to the username.
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rvPosts).layoutManager = layoutManager

        findViewById<RecyclerView>(R.id.rvPosts).addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Runs on each scroll state change. Position 0 is the header and is skipped;
                // position 3 maps to postsList[2]. Any exception raised in the block, such as an
                // index outside postsList, is swallowed.
                val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                if(position > 0) {
                    try {
                        val type = postsList[position - 1].type
                        if(type == "video"){
                            // The holder is null when that row is not bound or is not a
                            // PostsViewHolder; the !! then throws and the catch ignores it.
                            val holder = findViewById<RecyclerView>(R.id.rvPosts).findViewHolderForAdapterPosition(position) as? PostsViewHolder
                            val player = holder!!.player
                            if(!player.isPlaying){
                                player.play()
                            }
                        }
                    }catch (e: Exception){}
                }
            }
        })
        // The two reads run independently. Because the posts adapter receives the same list
        // objects, likes that arrive after the adapter is built still land in the lists it holds.
        getLikes()
        getProfile()
    }

    /**
     * Opens the progress log for the viewed profile under the "userid" key.
     */
    private fun viewProgress(){
        val intent = Intent(this, ProgressLogActivity::class.java)
        intent.putExtra("userid", profileId)
        startActivity(intent)
    }

    /**
     * Sends the viewed user as receiver; userName holds whatever getProfile has stored so far, and
     * is empty if that read has not finished.
     */
    private fun startBattle(){
        val intent = Intent(this, CreateBattleActivity::class.java)
        intent.putExtra("RECEIVER_ID", profileId)
        intent.putExtra("RECEIVER_NAME", userName)
        startActivity(intent)

    }

    /**
     * For the home id the interstitial path runs, and the item is still passed on to super.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            showInterstitial()
        }
        return super.onContextItemSelected(item)
    }


    private fun getLikes(){
        // The lists are cleared first, so they stay empty when no user is signed in or the read
        // fails. A successful read fills the same list objects the posts adapter holds.
        likesList.clear()
        ratingsList.clear()
        if(FirebaseAuth.getInstance().currentUser!=null) {
        FirebaseFirestore.getInstance().collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)
                .get().addOnSuccessListener { document ->
                    if(document.get("likes")!=null) {
                        // Unchecked cast; the field is assumed to hold a string array.
                        likesList.addAll(document.get("likes") as ArrayList<String>)
                    }
                    if(document.get("ratings")!=null) {
                        ratingsList.addAll(document.get("ratings") as ArrayList<String>)
                    }
                }
        }
    }

    override fun onBackPressed() {
        // super runs first. The interstitial is attempted whenever the profile is not the
        // signed-in user's, including when nobody is signed in, because a null uid never equals
        // profileId.
        super.onBackPressed()
        if(profileId != FirebaseAuth.getInstance().currentUser?.uid){
            showInterstitial()
        }
    }

    /**
     * Options sheet for another user's profile; each action button runs its action and then
     * dismisses the sheet. The !! assume the layout contains every one of these views.
     */
    private fun showProfileOptions()
    {
        val bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog.setContentView(R.layout.layout_profile_options_sheet)

        val heading =
            bottomSheetDialog.findViewById<TextView>(R.id.tv_bottom_sheet_heading)
        heading!!.text = "More Options"

        val progress = bottomSheetDialog.findViewById<TextView>(R.id.btnProgress)
        val battle = bottomSheetDialog.findViewById<TextView>(R.id.btnBattle)
        val instagram = bottomSheetDialog.findViewById<TextView>(R.id.btnInstagram)
        val cancel = bottomSheetDialog.findViewById<TextView>(R.id.btnCancel)

        progress!!.setOnClickListener {
            viewProgress()
            bottomSheetDialog.dismiss()
        }

        battle!!.setOnClickListener {
            startBattle()
            bottomSheetDialog.dismiss()
        }

        instagram!!.setOnClickListener {
            viewInstagram()
            bottomSheetDialog.dismiss()
        }

        cancel!!.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()

    }

    /**
     * The intent restricted to the Instagram package is tried first. If startActivity throws, for
     * example because no activity handles it, the catch reopens the same URL with no package so
     * any other viewer can take it.
     */
    private fun viewInstagram(){
        if(instagram == "") {
            instagram = "sample_account"
        }
        val uri = Uri.parse("http://instagram.com/$instagram")
        val instagramIntent = Intent(Intent.ACTION_VIEW, uri)
        instagramIntent.setPackage("com.instagram.android")

        try {
            startActivity(instagramIntent)
        } catch (e: Exception) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/$instagram")
                )
            )
        }
    }

    /**
     * Home goes through showInterstitial, which ends by finishing or by showing the ad. Settings
     * branches on ownership. Handled items return true, and everything else goes to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                showInterstitial()
            }

            R.id.menu_settings ->{
                if(FirebaseAuth.getInstance().currentUser?.uid == profileId) {
                    startActivity(Intent(this, ProfileSettingsActivity::class.java))
                } else{
                    showProfileOptions()
                }
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

   override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile, menu)
        // On someone else's profile the first menu item is retitled, matching the branch in
        // onOptionsItemSelected that opens showProfileOptions.
        if(FirebaseAuth.getInstance().currentUser?.uid != profileId){
            val item = menu.getItem(0)
            item.title = "MORE"
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Only delegates to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun getProfile(){
        // With no signed-in user, onboarding is started, this activity stays open and no profile
        // is loaded.
        if(FirebaseAuth.getInstance().currentUser == null){
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
        else{
            FirebaseFirestore.getInstance()
                    .collection("wavers").document(profileId).get()
                    .addOnSuccessListener { document ->
                        if(document != null) {
                            val profile = Waver()
                            profile.id = profileId
                            // Precedence for the id is profileId, then a non-empty "uid", then a
                            // non-empty "id". A document with uid "a" and id "b" ends with "b".
                            if(!document.getString("uid").isNullOrEmpty()) {
                                profile.id = document.get("uid") as String
                            }

                            if(!document.getString("id").isNullOrEmpty()) {
                                profile.id = document.get("id") as String
                            }

                            if(document.get("following") != null) {
                                // Replaces the list object rather than filling it. When the field
                                // is absent, the old list and count stay as they were.
                                followingList = document.get("following") as ArrayList<String>
                                followingCount = followingList.size
                            }

                            if(document.get("followers") != null) {
                                followersList = document.get("followers") as ArrayList<String>
                                followersCount = followersList.size
                                // Only ever set to true here, so a refresh does not clear it.
                                if(followersList.contains(FirebaseAuth.getInstance().currentUser?.uid)){
                                    isFollowing = true
                                }
                            }

                            val imageUrl = document.get("imageUrl")
                            if (imageUrl != null) {
                                profile.imageUrl = imageUrl as String
                            }

                            val firstName = document.get("firstName")
                            if (firstName != null) {
                                profile.firstName = firstName as String
                            }

                            val lastName = document.get("lastName")
                            if (lastName != null) {
                                profile.lastName = lastName as String
                            }

                            val userName = document.get("userName")
                            if (userName != null) {
                                profile.username = userName as String
                                // Also kept on the activity so startBattle can pass it along.
                                this@ProfileActivity.userName = userName
                            }

                            if(document.get("pattern") !=null) {
                                profile.pattern = document.get("pattern") as String
                            }

                            if(document.get("instagram") !=null) {
                                profile.instagram = document.get("instagram") as String
                                instagram = profile.instagram
                            }

                            // Any non-null "featured" value overrides the pattern read above with
                            // "Top".
                            if (document.get("featured")!=null) {
                                profile.pattern = "Top"
                            }
                            if(document.get("accountType")!=null){
                                profile.accountType = document.get("accountType") as String
                            }
                            if(document.get("battleRecord")!=null){
                                profile.battleRecord = document.get("battleRecord") as String
                            }
                            toolbar.title = profile.username
                            // setProfile always ends by calling getPosts, so the header and posts
                            // are built only after this document is read.
                            setProfile(profile)
                        }
                    }
        }
    }

    private fun getPosts(profile: Waver){
        // Clearing and notifying before the query keeps an existing adapter from holding rows
        // whose data is gone while the fetch runs.
        postsList.clear()
        if (::postsAdapter.isInitialized) postsAdapter.notifyDataSetChanged()
        rateTotal = 0.0
        numberOfRatings = 0
        // Returns only this profile's posts, newest first by postDate.
        FirebaseFirestore.getInstance().collection("post").whereEqualTo("profileId", profileId)
            .orderBy("postDate", Query.Direction.DESCENDING).get().addOnSuccessListener { documents ->
                if(documents.size() == 0){
                    postsCount = 0
                }
                    for (document in documents) {
                            val post = Post().apply {
                                this.profile = document.getString("profileId").toString()
                                profileImageUrl = document.getString("profileImageUrl")
                                // toString turns a missing imageUrl into the text "null", so the
                                // contains check below never receives null.
                                imageUrl = document.getString("imageUrl").toString()
                                caption = document.getString("caption")
                                id = document.id
                                // Missing types default to "photo"; only "video" triggers playback
                                // handling elsewhere.
                                if (document.getString("type") != null) {
                                    type = document.getString("type")
                                } else {
                                    type = "photo"
                                }
                                lastName = document.get("lastName") as String?
                                firstName = document.get("firstName") as String?
                                userName = document.get("userName") as String?
                                receiverToken = if (document.getString("receiverToken") != null) {
                                    document.get("receiverToken").toString()
                                } else {
                                    ""
                                }
                            }

                            // Ratings are summed before the asset filter below, so posts that are
                            // not listed still count toward the header's average and number of
                            // ratings.
                            if (document.get("rates_array_integers") != null) {
                                post.ratings =
                                    document.get("rates_array_integers") as ArrayList<Number>
                                for (rate in post.ratings) {
                                    rateTotal += rate.toDouble()
                                    numberOfRatings++
                                }
                            }

                            // Images from bundled assets are not listed
                            if (!post.imageUrl?.contains("asset")!!) {
                                postsList.add(post)
                            }

                    }
                    // The average is a Double division. Ratings 4, 5 and 3 give 12.0 / 3 = 4.0.
                    // With no ratings it is 0.0.
                    profileHeaderAdapter = ProfileHeaderAdapter(
                        profile,
                        if (numberOfRatings > 0) rateTotal / numberOfRatings else 0.0,
                        numberOfRatings,
                        followersCount,
                        followingCount,
                        postsList.size,
                        this
                    )
                    // Set after construction, so the header learns the follow state from this
                    // field rather than through its constructor.
                    profileHeaderAdapter.isFollowing = isFollowing
                    // Each fetch builds fresh adapters, and the RecyclerView's adapter is replaced
                    // wholesale on every refresh.
                    postsAdapter = ProfilePostsAdapter(postsList,likesList, ratingsList,this)

                    val concatAdapter = ConcatAdapter(profileHeaderAdapter, postsAdapter)

                    findViewById<RecyclerView>(R.id.rvPosts).adapter = concatAdapter
        }
    }

    private fun setProfile(profile: Waver){
        // For one's own profile, first_name, last_name, user_name and profile_photo_url are
        // checked in that order, and the first empty one shows the dialog. With "Ann" and "" for
        // the first two names, the dialog shows and control falls through to getPosts at the end.
        // With all four set, getPosts runs and returns, so posts load exactly once either way. The
        // isFinishing checks keep the dialog off an activity that is closing.
        if(profileId == FirebaseAuth.getInstance().currentUser?.uid){
            val sharedPref = getSharedPreferences("EveryWaver", MODE_PRIVATE)
            val firstName = sharedPref?.getString("first_name", "").toString()
            if(firstName.isEmpty()){
                if(!isFinishing) {
                    showIncompleteProfileDialog()
                }
            }else{
                val lastName = sharedPref?.getString("last_name", "").toString()
                if(lastName.isEmpty()){
                    if(!isFinishing) {
                        showIncompleteProfileDialog()
                    }
                }else{
                    val userName = sharedPref?.getString("user_name", "").toString()
                    if(userName.isEmpty()){
                        if(!isFinishing) {
                            showIncompleteProfileDialog()
                        }
                    }else{
                        val profilePhoto = sharedPref?.getString("profile_photo_url", "").toString()
                        if(profilePhoto.isEmpty()){
                            if(!isFinishing) {
                                showIncompleteProfileDialog()
                            }
                        }else{
                            getPosts(profile!!)
                            return
                        }
                    }
                }
            }
        }
        getPosts(profile)
    }
    /**
     * "Settings" opens ProfileSettingsActivity; "Not Now" only closes the dialog, and posts still
     * load because setProfile carries on.
     */
    private fun showIncompleteProfileDialog(){
        val dialog = AlertDialog.Builder(this)
            .setTitle("Your profile is incomplete")
            .setMessage("Please update your information")
            .setPositiveButton("Settings") { _, _ ->
                val intent = Intent(this, ProfileSettingsActivity::class.java)
                startActivity(intent)
            }
            .setNegativeButton("Not Now") { _, _ ->
            }
            .create()
        dialog.show()
    }

    override fun onPause() {
        // Playback is paused before the superclass handles the pause.
        pauseAllVideoPlayback()
        super.onPause()
    }

    /**
     * Only rows the RecyclerView currently has bound return a holder, and the others are skipped
     * as null. Index 2 is looked up at adapter position 3. Only a NullPointerException is caught.
     */
    private fun pauseAllVideoPlayback(){
        for(index in postsList.indices){
            if(postsList[index].type == "video"){
                try {
                    // Adapter position is shifted by one for the header
                    val holder = findViewById<RecyclerView>(R.id.rvPosts).findViewHolderForAdapterPosition(index + 1) as PostsViewHolder?
                    if(holder != null) {
                        if (holder.player != null) {
                            if (holder.player.isPlaying) {
                                holder.player.pause()
                            }
                        }
                    }
                }catch (e: NullPointerException){}
            }
        }
    }

    /**
     * A refresh re-reads the profile and posts; getLikes is not called again.
     */
    override fun onReadyToRefresh() {
        getProfile()
    }


    /**
     * The ad unit id comes from a string resource. Once an ad loads, its dismissal callback
     * finishes the activity, which is how leaving after the ad completes.
     */
    fun loadAd(){
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this,getString(R.string.profile_interstitial_id),adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                interstitial = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitial = interstitialAd
                interstitial?.fullScreenContentCallback = object: FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        finish()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    }

                    override fun onAdShowedFullScreenContent() {
                    }
                }
            }
        })
    }

    /**
     * An "account_value" of 0, which is also the default when the key is absent, means the ad is
     * shown if one is loaded and the activity finishes otherwise. Any other value finishes the
     * activity at once. After a shown ad is dismissed, the callback set in loadAd finishes the
     * activity.
     */
    private fun showInterstitial(){
        val sharedPreferences = getSharedPreferences("EveryWaver", MODE_PRIVATE)
            val accountValue = sharedPreferences.getInt("account_value", 0)
            if(accountValue == 0) {
                if (interstitial != null) {
                    interstitial?.show(this)
                } else {
                    finish()
                }
            }else{
                finish()
            }
    }
}
