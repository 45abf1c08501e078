/*
 * Lists the wavers linked to one profile. The "type" argument names an array field in the
 * Firestore "wavers" collection, and only documents whose array holds profile_id are listed. The
 * query starts in onCreate and completes asynchronously. Each result is copied into a Waver, with
 * fields missing from the document left unset. The list is then handed to a new FollowersAdapter.
 * Tapping a row opens ProfileActivity for that waver's id.
 */
package com.priteza.unlimited.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Waver

class FollowersFragment : Fragment(), FollowersAdapter.ItemClickListener {
    var waversList = ArrayList<Waver>()
    lateinit var rvWavers: RecyclerView

    lateinit var followersAdapter: FollowersAdapter
    var profileId = ""
    var type = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.title = "Followers"
        profileId = arguments?.getString("profile_id") ?: ""
        type = arguments?.getString("type") ?: ""
        // The query starts here, before onCreateView, so rvWavers is normally inflated by the time
        // the success callback runs on the main thread.
        getWavers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_followers, container, false)
        rvWavers = view.findViewById(R.id.rvWavers)
        rvWavers.addItemDecoration(
                DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        rvWavers.layoutManager = LinearLayoutManager(context)
        if (type == "following") {
            activity?.title = "Followers"

        }
        else {
            activity?.title = "Following"
        }
        return view
    }

    private fun getWavers() {

        waversList.clear()
        // For example, type "following" and profileId "abc" match every waver whose "following"
        // array contains "abc".
        FirebaseFirestore.getInstance().collection("wavers")
                .whereArrayContains(type, profileId)
                .get()
                .addOnSuccessListener { waverResults ->

                    for (document in waverResults) {
                        val waver = Waver()
                        waver.id = document.id
                        if (document["imageUrl"] != null) {
                            waver.imageUrl = document.getString("imageUrl")!!
                        }
                        // The first and last names are set only as a pair, because the adapter
                        // shows a full name only when both are present.
                        if (document["firstName"] != null && document["lastName"] != null) {
                            waver.lastName = document["lastName"] as String
                            waver.firstName = document["firstName"] as String
                        }
                        if (document["userName"] != null) {
                            waver.username = document["userName"] as String
                        }
                        if (document["accountType"] != null) {
                            waver.accountType = document["accountType"] as String
                        }

                        waversList.add(waver)

                    }
                    // the fragment may have been detached before the query finished
                    if (context != null)
                    {
                        // A fresh adapter is built for each query result. The fragment registers
                        // itself as the click listener so that taps reach onItemClick.
                        followersAdapter = FollowersAdapter(requireContext(), waversList)
                        rvWavers.adapter = followersAdapter
                        followersAdapter.setClickListener(this)
                    }

                }

    }

    /**
     * The adapter's rows follow waversList order, so position picks the waver whose document id is
     * passed to ProfileActivity as profile_id.
     */
    override fun onItemClick(view: View, position: Int) {
        val intent = Intent(context, ProfileActivity::class.java)
        intent.putExtra("profile_id", waversList[position].id)
        context?.startActivity(intent)
    }
}
