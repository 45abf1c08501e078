/*
 * Loads wavers from Firestore and shows them as a sortable ranking list, where tapping a row opens
 * that waver's profile. The query keeps wavers whose averageRating is at least 3. Client-side
 * checks then drop any entry without a picture, without a username, or with 20 or fewer ratings.
 * The shared waversList and sortType drive both the first load and later re-sorts from the filter
 * sheet. Each sort builds a new RankingsAdapter over the same list. The order onCreate, then
 * onCreateView, then onViewCreated matters, because the query callback uses the views bound in
 * onCreateView.
 */
package com.priteza.unlimited.tools.rankings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Waver
import com.priteza.unlimited.profile.ProfileActivity

/**
 * The adapter reports row taps back to this fragment through the ItemClickListener interface,
 * which leads to onItemClick.
 */
class RankingsFragment : BaseFragment(), RankingsAdapter.ItemClickListener {

    lateinit var rvWavers: RecyclerView
    lateinit var rankingsAdapter: RankingsAdapter
    /**
     * Shared by the fetch, the sorts and every adapter built here. It is cleared at the start of
     * each fetch and sorted in place.
     */
    var waversList = ArrayList<Waver>()
    /**
     * One of "top", "most", "total" or "points". Any other value skips sorting, so the list stays
     * in query order, highest averageRating first.
     */
    var sortType: String = "top"
    lateinit var pbLoading: ProgressBar
    lateinit var searchView: SearchView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fetch starts only after the view exists, so rvWavers and pbLoading are already
        // assigned when the success callback uses them.
        getWavers()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        lifecycleActivity?.title = "Top Rated"

        // The first adapter wraps the shared, still-empty list with the "top" mode. getWavers
        // replaces it once data arrives, and the !! throws if the fragment has no context yet.
        rankingsAdapter = context?.let {

            RankingsAdapter(it, waversList, "top")

        }!!
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: RelativeLayout =
            inflater.inflate(R.layout.fragment_rankings, container, false) as RelativeLayout

        // Without this call, onCreateOptionsMenu is never called and the filter item never
        // appears.
        setHasOptionsMenu(true)

        rvWavers = view.findViewById(R.id.rvWavers)

        rvWavers.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        rvWavers.layoutManager = LinearLayoutManager(context)

        rvWavers.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL)
        )

        pbLoading = view.findViewById(R.id.pbLoading)

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_rankings, menu)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.menu_filter -> {
                // Filter
                showFilterOptions()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs one Firestore query, turns each document into a Waver, keeps the entries that pass the
     * listing checks, sorts them by sortType and binds a new adapter. Results arrive
     * asynchronously in the success listener.
     */
    private fun getWavers() {

        val firebaseFirestore = FirebaseFirestore.getInstance()

        waversList.clear()

        // The inequality filter and the ordering use the same field, averageRating, so results
        // come back highest average first.
        val usersRef = firebaseFirestore.collection("wavers").whereGreaterThanOrEqualTo("averageRating", 3)
            .orderBy("averageRating", Query.Direction.DESCENDING)

        usersRef.get()
            .addOnSuccessListener { queryDocumentSnapshots ->
                for (docSnapshot in queryDocumentSnapshots) {

                    val waver = Waver()

                    waver.id = (docSnapshot.id)

                    // The rating count and sum come from the same array. For example, ratings [5,
                    // 4, 3] give numberOfRatings 3 and add 12.0 to rateTotal.
                    if (docSnapshot.get("ratings_received") != null) {

                        waver.ratings = docSnapshot.get("ratings_received") as ArrayList<Number>

                        waver.numberOfRatings = waver.ratings.size

                        for(rating in waver.ratings) {
                            waver.rateTotal += rating.toDouble()
                        }

                    }

                    if (docSnapshot.get("imageUrl") != null) {

                        waver.imageUrl = docSnapshot.getString("imageUrl") as String

                    }

                    // First and last name are set only as a pair. A document with just one of them
                    // leaves both unset.
                    if (docSnapshot.get("firstName") != null && docSnapshot.get("lastName") != null) {

                        waver.lastName = docSnapshot.get("lastName") as String

                        waver.firstName = docSnapshot.get("firstName") as String
                    }

                    if (docSnapshot.get("userName") != null) {

                        waver.username = docSnapshot.get("userName") as String

                    }

                    if (docSnapshot.get("accountType") != null) {

                        waver.accountType = docSnapshot.get("accountType") as String

                    }

                    if (docSnapshot.get("averageRating") != null) {

                        waver.rateAverage = docSnapshot.get("averageRating") as Double

                    }

                    // A missing points value becomes 0L, so the points sort still has a value to
                    // compare for every entry.
                    if (docSnapshot.get("points") != null) {

                        waver.points = docSnapshot.get("points") as Long

                    } else {

                        waver.points = 0L
                    }

                    // Only list wavers with a picture, a username and more than 20 ratings
                    if (waver.imageUrl?.isNotEmpty()!! && waver.username?.isNotEmpty()!!) {

                        // The rule is strictly more than 20, so a waver with exactly 20 ratings is
                        // left out and one with 21 is listed.
                        if (waver.numberOfRatings > 20) {
                            waversList.add(waver)
                        }
                    }

                }

                // The callback can arrive after the fragment has been detached. This check skips
                // all view work in that case.
                if (isAdded) {

                    // sortByDescending is stable, so ties keep their earlier order. For example,
                    // two wavers with 30 ratings each stay in query order, higher averageRating
                    // first, under "most".
                    if (sortType == "top") {

                        if (waversList.size > 1) {
                            waversList.sortByDescending { it.rateAverage }
                        }

                    }

                    if (sortType == "most") {

                        if (waversList.size > 1) {
                            waversList.sortByDescending { it.numberOfRatings }
                        }

                    }


                    if (sortType == "total") {

                        if (waversList.size > 1) {
                            waversList.sortByDescending { it.rateTotal }
                        }

                    }

                    if (sortType == "points") {

                        if (waversList.size > 1) {
                            waversList.sortByDescending { it.points }
                        }

                    }

                    // A fresh adapter is created here, so the click listener has to be attached
                    // again.
                    rankingsAdapter = RankingsAdapter(context, waversList, sortType)

                    rvWavers.adapter = rankingsAdapter

                    rankingsAdapter.setClickListener(this)

                    // The spinner is hidden only when the callback runs while the fragment is
                    // added.
                    pbLoading.visibility = View.GONE

                }


            }

    }

    /**
     * Re-sorts the already fetched and filtered list in place without querying again, then rebinds
     * a new adapter built over it.
     */
    private fun sortAdapter() {

        if (sortType == "top") {

            if (waversList.size > 1) {

                waversList.sortByDescending { it.rateAverage }

            }

        }

        if (sortType == "most") {

            if (waversList.size > 1) {

                waversList.sortByDescending { it.numberOfRatings }

            }

        }

        if (sortType == "total") {

            if (waversList.size > 1) {

                waversList.sortByDescending { it.rateTotal }

            }

        }

        if (sortType == "points") {

            if (waversList.size > 1) {

                waversList.sortByDescending { it.points }

            }

        }

        rankingsAdapter = RankingsAdapter(context, waversList, sortType)

        rvWavers.adapter = rankingsAdapter

        rankingsAdapter.setClickListener(this)

        (rvWavers.adapter as RankingsAdapter).notifyDataSetChanged()

    }

    /**
     * Opens a bottom sheet with one button per sort mode. The !! calls assume the layout contains
     * every id looked up here.
     */
    private fun showFilterOptions() {

        val dialog = BottomSheetDialog(parentActivity)

        dialog.setContentView(R.layout.layout_filter_rankings)

        val btnTopRated = dialog.findViewById<TextView>(R.id.btnTopRated)!!

        val btnMostRated = dialog.findViewById<TextView>(R.id.btnMostRated)!!

        val btnTotalScore = dialog.findViewById<TextView>(R.id.btnCumulativeScore)!!

        val btnCancel = dialog.findViewById<TextView>(R.id.btnCancelFilter)!!

        val btnPoints = dialog.findViewById<TextView>(R.id.btnPoints)!!

        // Each sort button follows the same order: set sortType, set the activity title, re-sort,
        // then dismiss the sheet.
        btnTopRated.setOnClickListener {

            sortType = "top"

            lifecycleActivity?.title = "Top Rated"

            sortAdapter()

            dialog.dismiss()

        }

        btnMostRated.setOnClickListener {

            sortType = "most"

            lifecycleActivity?.title = "Most Rated"

            sortAdapter()

            dialog.dismiss()

        }

        btnTotalScore.setOnClickListener {

            sortType = "total"

            lifecycleActivity?.title = "Top Scorers"

            sortAdapter()

            dialog.dismiss()

        }

        btnPoints.setOnClickListener {

            sortType = "points"

            lifecycleActivity?.title = "Most Points"

            sortAdapter()

            dialog.dismiss()

        }

        // Cancel only closes the sheet. sortType and the current order stay as they are.
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

    }

    /**
     * Opens ProfileActivity for the tapped row and passes the waver's id from the adapter under
     * the "profile_id" extra.
     */
    override fun onItemClick(view: View?, position: Int) {

        if (rankingsAdapter.itemCount > 0) {

            val intent = Intent(context, ProfileActivity::class.java)

            intent.putExtra("profile_id", rankingsAdapter.getID(position))

            context?.startActivity(intent)
        }
    }

}
