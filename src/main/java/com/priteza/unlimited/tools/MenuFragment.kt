/*
 * Builds a scrollable tools menu and sends each tap to a screen, an external app, a share sheet or
 * the image picker. loadTools fixes the order of the items that MenuAdapter shows, and the click
 * handler in onCreateView maps each list position to an action, so the two must stay in step. Some
 * actions first check Firebase sign-in or the stored account type, and show a dialog instead of
 * navigating. The gallery action uses startActivityForResult, and onActivityResult hands the
 * chosen image URI to the photo editor, with galleryLaunched letting only one of two results in a
 * row through.
 */
package com.priteza.unlimited.tools

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import com.priteza.unlimited.BaseFragment

import com.valronix.waver.tools.MenuAdapter
import com.google.firebase.auth.FirebaseAuth
import com.priteza.unlimited.AccountType
import com.priteza.unlimited.R
import com.priteza.unlimited.battle.BattleActivity
import com.priteza.unlimited.onboarding.OnboardingActivity
import com.priteza.unlimited.profile.EditPhotoActivity
import com.priteza.unlimited.providers.fav.ui.SavedActivity
import com.priteza.unlimited.providers.woocommerce.ui.ShopActivity
import com.priteza.unlimited.providers.wordpress.ui.WordpressActivity
import com.priteza.unlimited.providers.youtube.ui.YouTubeActivity
import com.priteza.unlimited.subscriptions.UpgradeActivity
import com.priteza.unlimited.swim.SwimActivity
import com.priteza.unlimited.tools.ambassador.AmbassadorActivity
import com.priteza.unlimited.tools.brushsession.BrushSessionActivity
import com.priteza.unlimited.tools.log.ProgressLogActivity
import com.priteza.unlimited.tools.magazine.MagazineActivity
import com.priteza.unlimited.tools.rankings.RankingsActivity
import com.priteza.unlimited.tools.rewards.RewardsActivity
import com.priteza.unlimited.tools.search.SearchActivity
import com.priteza.unlimited.tools.wolftracker.WolfTrackerActivity

import java.util.ArrayList

class MenuFragment : BaseFragment() {

    /**
     * Holds the last image URI accepted from the gallery pick; starts as Uri.EMPTY and is
     * overwritten on each accepted result.
     */
    var theUri: Uri = Uri.EMPTY
    /**
     * Set true once a gallery result opens the editor and reset to false by the next result of any
     * kind, so two results in a row never both open the editor.
     */
    var galleryLaunched: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // container only supplies layout params.
        val view = inflater.inflate(R.layout.fragment_tools, container, false)
        val lv = view.findViewById<ListView>(R.id.toolsListView)

        // Clearing the divider and zeroing its height makes the rows sit flush with no separator
        // lines.
        lv.setDivider(null)
        lv.setDividerHeight(0)

        val toolsList = loadTools()
        // When the fragment has no context the adapter is null and the list shows no rows.
        val adapter: MenuAdapter? = context?.let { MenuAdapter(toolsList, it) }
        lv.adapter = adapter
        // pos is the index into toolsList, so each branch must match the item loadTools puts at
        // that index; for example, index 4 holds the Wolf Tracker item and opens
        // WolfTrackerActivity. A position outside 0..17 matches no branch and does nothing.
        lv.setOnItemClickListener { _, _, pos, _ ->
            when (pos) {
                0 -> goRankings()
                1 -> goSwim()
                2 -> goSearch()
                3 -> goBrushSession()
                4 -> startActivity(Intent(lifecycleActivity, WolfTrackerActivity::class.java))
                5 -> goProgressLog()
                6 -> startActivity(Intent(lifecycleActivity, WordpressActivity::class.java))
                7 -> goLibrary()
                8 -> startActivity(Intent(lifecycleActivity, ShopActivity::class.java))
                9 -> goRewards()
                10 -> goBrowse()
                11 -> {
                    // The stored account_value defaults to 0 when it was never written. If it
                    // equals AccountType.FREE.value the upsell dialog appears, otherwise the
                    // ambassador screen opens; the !! throws when lifecycleActivity is null.
                    val sharedPref: SharedPreferences? = lifecycleActivity?.getSharedPreferences(
                        "EveryWaver", Context.MODE_PRIVATE
                    )
                    //CHECK BASED ON CURRENT ACCOUNT
                    if (sharedPref!!.getInt(
                            "account_value",
                            0
                        ) == AccountType.FREE.value
                    ) {
                        showUpsellDialog()
                    } else {
                        startActivity(Intent(lifecycleActivity, AmbassadorActivity::class.java))
                    }
                }
                12 -> goToGallery()
                13 -> shareApp()
                14 -> goIG()
                15 -> goTwitter()
                16 -> startActivity(Intent(lifecycleActivity, UpgradeActivity::class.java))
                17 -> startActivity(Intent(lifecycleActivity, SavedActivity::class.java))
            }
        }
        return view
    }

    private fun goBrowse() {
        // ACTION_VIEW with a web URI lets the system choose a browser to open the site.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.exampleapp.example")))
    }

    private fun shareApp() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(
            Intent.EXTRA_TEXT, "www.exampleapp.example/download"
        )
        intent.type = "text/plain"
        // createChooser shows the app picker every time instead of using a remembered default, and
        // the text/plain type limits the targets to apps that accept plain text.
        startActivity(Intent.createChooser(intent, "Share ExampleApp To:"))
    }

    private fun goBrushSession() {
        // Signed-in Firebase users go straight to the session; guests get a dialog that can't be
        // cancelled, where OK opens onboarding and Not Now only closes it.
        val auth = FirebaseAuth.getInstance()
        if(auth.currentUser != null)
        {
            val i = Intent(lifecycleActivity, BrushSessionActivity::class.java)
            // If a BrushSessionActivity is already in the task, the activities above it are
            // cleared instead of another copy being stacked on top.
            i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(i)
        }
        else
        {
            // Create an AlertDialog.Builder instance
            val builder = AlertDialog.Builder(requireContext())

            // Set the message and title
            builder.setMessage("Log in or create an account to start a brush session")
                .setTitle("Account Required")

            // Set the 'no cancel' option
            builder.setCancelable(false)

            // Set the 'ok' button and its click listener
            builder.setPositiveButton("OK") { _: DialogInterface, _: Int ->
                val intent = Intent(context, OnboardingActivity::class.java)
                // The safe call means nothing launches when lifecycleActivity is null at the
                // moment OK is tapped.
                lifecycleActivity?.startActivity(intent)
            }

            // Set the 'close' button, which only dismisses the dialog
            builder.setNegativeButton("Not Now") { _: DialogInterface, _: Int ->
            }

            // Create the AlertDialog object and show it
            val dialog = builder.create()
            dialog.show()
        }
    }

    private fun goProgressLog() {
        // Uses the same sign-in gate as goBrushSession, but the launched activity gets the
        // signed-in user's uid under the userid extra.
        val auth = FirebaseAuth.getInstance()
        if(auth.currentUser != null)
        {
            val i = Intent(lifecycleActivity, ProgressLogActivity::class.java)
            i.putExtra("userid", FirebaseAuth.getInstance().currentUser!!.uid)
            lifecycleActivity?.startActivity(i)
        }
        else
        {
            // Create an AlertDialog.Builder instance
            val builder = AlertDialog.Builder(requireContext())

            // Set the message and title
            builder.setMessage("Log in or create an account to keep track of your hair journey")
                .setTitle("Account Required")

            // Set the 'no cancel' option
            builder.setCancelable(false)

            // Set the 'ok' button and its click listener
            builder.setPositiveButton("OK") { _: DialogInterface, _: Int ->
                val intent = Intent(context, OnboardingActivity::class.java)
                lifecycleActivity?.startActivity(intent)
            }

            // Set the 'close' button, which only dismisses the dialog
            builder.setNegativeButton("Not Now") { _: DialogInterface, _: Int ->
            }

            // Create the AlertDialog object and show it
            val dialog = builder.create()
            dialog.show()
        }
    }

    fun goBattle() {
        val intent = Intent(lifecycleActivity, BattleActivity::class.java)
        lifecycleActivity?.startActivity(intent)
    }

    private fun goRewards() {
        val intent = Intent(lifecycleActivity, RewardsActivity::class.java)
        lifecycleActivity?.startActivity(intent)
    }

    private fun goSwim() {
        val intent = Intent(lifecycleActivity, SwimActivity::class.java)
        lifecycleActivity?.startActivity(intent)
    }

    private fun goSearch() {
        val intent = Intent(lifecycleActivity, SearchActivity::class.java)
        lifecycleActivity?.startActivity(intent)
    }

    private fun goLibrary() {
        val intent = Intent(lifecycleActivity, MagazineActivity::class.java)
        lifecycleActivity?.startActivity(intent)
    }

    private fun goRankings() {
        val intent = Intent(lifecycleActivity, RankingsActivity::class.java)
        lifecycleActivity?.startActivity(intent)
    }

    private fun showUpsellDialog() {
        // The layout is inflated against the activity's content view only to resolve its layout
        // params; with attachToRoot false it stays detached until setView puts it in the dialog.
        val rootView = requireActivity().findViewById<ViewGroup>(android.R.id.content)
        val dialogView: View =
            LayoutInflater.from(context).inflate(R.layout.upsell_dialog, rootView, false)

        val dialogTitle = dialogView.findViewById<TextView>(R.id.tvUpsellDialogTitle)
        val dialogMessage = dialogView.findViewById<TextView>(R.id.tvUpsellDialogMessage)
        // The button only starts UpgradeActivity; the dialog is left open.
        dialogView.findViewById<Button>(R.id.btnUpgrade).apply {
            setOnClickListener{
                val i = Intent(lifecycleActivity, UpgradeActivity::class.java)
                startActivity(i)

            }
        }

        dialogTitle.text = "Feature Locked"
        dialogMessage.text =
            "Please upgrade to a subscription to get featured on our social media! "

        // Uses the framework android.app.AlertDialog instead of the androidx one used elsewhere in
        // this class; Builder.show creates and displays the dialog in one call.
        val showDialog =
            android.app.AlertDialog.Builder(context).setView(dialogView)
        showDialog.show()

    }

    private fun goIG() {

        // SHOW INSTAGRAM PROFILE
        val uri = Uri.parse("http://instagram.com/exampleapp")
        val instagramIntent = Intent(
            Intent.ACTION_VIEW,
            uri
        )

        // setPackage limits the intent to the Instagram app. When that app is missing,
        // startActivity throws ActivityNotFoundException, and the catch sends the same profile URI
        // again without a package so a browser can handle it.
        instagramIntent.setPackage("com.instagram.android")

        try {
            startActivity(instagramIntent)
        } catch (e: Exception) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/exampleapp")
                )
            )
        }

    }

    private fun goTwitter() {

        // SHOW TWITTER PROFILE
        var intent: Intent
        try {
            requireActivity().packageManager.getPackageInfo("com.twitter.android", 0)
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=exampleapp"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } catch (e: Exception) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/exampleapp"))
        }
        requireActivity().startActivity(intent)

    }

    /**
     * Receives the gallery pick started by goToGallery, matched by request code 1000. For example,
     * a first pick opens EditPhotoActivity and sets galleryLaunched, and the next result only
     * clears the flag, so a third one would be accepted again.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1000 is the request code of the gallery pick
        if (data != null && !galleryLaunched && requestCode == 1000) {
            // The !! requires the returned intent to carry a data URI.
            theUri = data.data!!
            val i = Intent(lifecycleActivity, EditPhotoActivity::class.java)
            // The URI is passed in its string form under photoUri, so the receiving activity has
            // to parse it back.
            i.putExtra("photoUri", theUri.toString())
            startActivity(i)
            galleryLaunched = true
        } else {
            galleryLaunched = false
        }
    }

    /**
     * Launches YouTubeActivity with a fixed playlist id and a display title passed as extras.
     */
    private fun goVideos() {
        val i = Intent(lifecycleActivity, YouTubeActivity::class.java)
        i.putExtra("playlist", "PLguU3CGPFUwPNogz_DW-2f268mscxC4Cl")
        i.putExtra("title", "Featured Videos")
        lifecycleActivity?.startActivity(i)
    }

    /**
     * ACTION_PICK on the external images collection lets the user choose one image. Request code
     * 1000 must match the check in onActivityResult, or the result is ignored.
     */
    private fun goToGallery() {
        // Pick an image from storage
        val pickPhoto =
            Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
        startActivityForResult(pickPhoto, 1000)
    }

    /**
     * Declares the items in one order and adds them in another; the numbers in the variable names
     * are not list positions. For example, tool10 (Wolf Tracker) goes in at index 4 and tool18
     * (Library) at index 7.
     */
    private fun loadTools(): ArrayList<WaverMenuItem> {
        val toolsList = ArrayList<WaverMenuItem>()

        // Each item carries only a label and a drawable resource id.
        val tool1 = WaverMenuItem()
        tool1.title = "Rankings"
        tool1.image = R.drawable.ic_rankings_modern

        val tool2 = WaverMenuItem()
        tool2.title = "Explore"
        tool2.image = R.drawable.ic_swim_modern

        val tool3 = WaverMenuItem()
        tool3.title = "Search"
        tool3.image = R.drawable.ic_search_modern

        val tool4 = WaverMenuItem()
        tool4.title = "Brush Session"
        tool4.image = R.drawable.ic_brush_modern

        val tool5 = WaverMenuItem()
        tool5.title = "Journey"
        tool5.image = R.drawable.ic_progress_log_modern

        val tool6 = WaverMenuItem()
        tool6.title = "Studio"
        tool6.image = R.drawable.ic_studio_modern

        val tool7 = WaverMenuItem()
        tool7.title = "Get Featured"
        tool7.image = R.drawable.ic_featured_modern

        val tool8 = WaverMenuItem()
        tool8.title = "Shop"
        tool8.image = R.drawable.ic_shop_modern

        val tool9 = WaverMenuItem()
        tool9.title = "Saved"
        tool9.image = R.drawable.ic_saved_modern

        val tool10 = WaverMenuItem()
        tool10.title = "Wolf Tracker"
        tool10.image = R.drawable.ic_wolf_modern

        val tool11 = WaverMenuItem()
        tool11.title = "Stories"
        tool11.image = R.drawable.ic_stories_lightning

        val tool12 = WaverMenuItem()
        tool12.title = "Upgrades"
        tool12.image = R.drawable.ic_upgrade_modern

        val tool13 = WaverMenuItem()
        tool13.title = "Share ExampleApp!"
        tool13.image = R.drawable.ic_share_app_rounded

        val tool14 = WaverMenuItem()
        tool14.title = "Instagram"
        tool14.image = R.drawable.ic_instagram_modern

        val tool15 = WaverMenuItem()
        tool15.title = "Twitter"
        tool15.image = R.drawable.ic_twitter_modern

        val tool16 = WaverMenuItem()
        tool16.title = "Browse"
        tool16.image = R.drawable.ic_browse_modern

        val tool17 = WaverMenuItem()
        tool17.title = "Points and Badges"
        tool17.image = R.drawable.ic_rewards_modern

        val tool18 = WaverMenuItem()
        tool18.title = "Library"
        tool18.image = R.drawable.ic_library_modern

        // IMPORTANT: THIS ORDER NUMBER MATCHES OUT THE ID OF EACH ITEM -
        // USE IT WITH READING THE SWITCH STATEMENT ABOVE
        toolsList.add(tool1) // 0
        toolsList.add(tool2) // 1
        toolsList.add(tool3) // 2
        toolsList.add(tool4) // 3
        toolsList.add(tool10) // 4
        toolsList.add(tool5) // 5
        toolsList.add(tool11) // 6
        toolsList.add(tool18) // 7
        toolsList.add(tool8) // 8
        toolsList.add(tool17) // 9
        toolsList.add(tool16) // 10
        toolsList.add(tool7) // 11
        toolsList.add(tool6) // 12
        toolsList.add(tool13) // 13
        toolsList.add(tool14) // 14
        toolsList.add(tool15) // 15
        toolsList.add(tool12) // 16
        toolsList.add(tool9) // 17

        // A new list is built on each call, so every onCreateView gets fresh item objects.
        return toolsList
    }

}
