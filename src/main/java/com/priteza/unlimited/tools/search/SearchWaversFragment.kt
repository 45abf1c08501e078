/*
 * Loads every waver from the Firestore "wavers" collection, ordered by userName, into a searchable
 * list, and opens a profile when a row is tapped. onCreate makes an adapter over the still-empty
 * list, so the query listener has a target before data arrives. onViewCreated starts the load. On
 * success, a new adapter over the filled list is attached to the RecyclerView, with this fragment
 * as its click listener. Typing in the SearchView feeds whichever adapter is current.
 */
package com.priteza.unlimited.tools.search

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.SearchView
import com.priteza.unlimited.BaseFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Waver
import com.priteza.unlimited.profile.ProfileActivity

class SearchWaversFragment() : BaseFragment(), SearchAdapter.ItemClickListener {
    lateinit var rvWavers: RecyclerView
    lateinit var searchAdapter: SearchAdapter
    lateinit var searchView: SearchView
    /**
     * Filled by getWavers. Each adapter made from it keeps this same list as its full source.
     */
    var waversList: ArrayList<Waver>  = arrayListOf()

    override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getWavers()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getLifecycleActivity()?.title = "Search"
        // Placeholder adapter so text typed before the load finishes has an adapter to filter.
        searchAdapter = context?.let { SearchAdapter(it, waversList) }!!
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: RelativeLayout = inflater.inflate(R.layout.fragment_search, container, false)  as RelativeLayout
        rvWavers = view.findViewById(R.id.rvWavers)
        rvWavers.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        rvWavers.layoutManager = LinearLayoutManager(context)
        rvWavers.addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL))

        searchView = view.findViewById(R.id.searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit to the SearchView's default handling, since filtering
            // already happens on each change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query is passed as "", which the adapter treats as show-all. Returning
                // true marks the change as handled.
                if(newText.isEmpty()){
                    searchAdapter.filter.filter("")
                }
                else
                    searchAdapter.filter.filter(newText)

                return true
            }

        })

        return view
    }

    private fun getWavers() {
        // Cleared first so a repeated load does not add duplicate entries.
        waversList.clear()
        // Create firebase instance
      FirebaseFirestore.getInstance().collection("wavers")
          .orderBy("userName")

          .get()
          .addOnSuccessListener { querySnapshot ->
              for (document in querySnapshot) {

                  val waver = Waver()
                  waver.id = document.id

                  if (document.get("imageUrl") != null) waver.imageUrl = document.getString("imageUrl") as String
                  // Names are copied only as a pair, so a waver gets both or neither, matching how
                  // the adapter shows the full name.
                  if (document.get("firstName") != null && document.get("lastName") != null) {
                      waver.lastName = document.get("lastName") as String
                      waver.firstName = document.get("firstName") as String
                  }
                  if (document.get("userName") != null) waver.username = document.get("userName") as String
                  if (document.get("accountType") != null) waver.accountType = document.get("accountType") as String

                  //dont add wavers without images or usernames, skip them
                  if(!waver.imageUrl.isNullOrEmpty() && !waver.username.isNullOrEmpty()){
                      waversList.add(waver)
                  }
              }
              // If the fragment was detached before the query returned, the UI step is skipped,
              // because context and views would no longer belong to a live screen.
              if(isAdded) {
                  searchAdapter = SearchAdapter(context, waversList)
                  rvWavers.adapter = searchAdapter
                  searchAdapter.setClickListener(this)
              }
          }
    }

    override fun onItemClick(view: View, position: Int) {
        // The position refers to the adapter's filtered list, so getID returns the id of the
        // tapped row. That id goes to ProfileActivity as "profile_id".
        if(searchAdapter.itemCount > 0) {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra("profile_id", searchAdapter.getID(position))
            context?.startActivity(intent)
        }
    }

}
