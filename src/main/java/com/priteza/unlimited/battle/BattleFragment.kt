/*
 * Loads battle documents from Firestore each time the fragment resumes and shows them in a
 * RecyclerView under two tabs: every accepted battle, or the battles the signed-in user sent or
 * received. onCreate makes the three lists and onCreateView builds the tabs and the list. onResume
 * calls getBattles, which clears the lists, hides the view, fills the lists in the query callback
 * and then attaches an adapter. The same callback counts the user's wins and losses over accepted
 * battles and writes them to the user's profile document as a "wins - losses" string. Changing
 * tabs only swaps the list the adapter is built on, and onItemClick indexes that same list by
 * position.
 */
package com.priteza.unlimited.battle

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Battle

import java.util.ArrayList

import kotlin.KotlinNullPointerException

class BattleFragment: BaseFragment(), BattleAdapter.ItemClickListener {


    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var rvBattles: RecyclerView
    private lateinit var battlesAdapter: BattleAdapter
    /**
     * After each load this list gets a copy of allBattles and backs the All Battles adapter built
     * in the callback. The tab listener uses allBattles directly, which has the same items in the
     * same order.
     */
    private lateinit var battlesList: MutableList<Battle>
    /**
     * Holds battles where the signed-in user is sender or receiver, whether accepted or not.
     */
    private lateinit var myBattles: MutableList<Battle>
    /**
     * Holds accepted battles only, kept in the query's newest-first order.
     */
    private lateinit var allBattles: MutableList<Battle>


    override fun onResume() {
        super.onResume()

        // Reloading on every resume means that coming back from the accept or detail screens shows
        // current votes and acceptance.
        getBattles()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The lists are created here, before onCreateView and onResume run, so getBattles can
        // clear them. They outlive a recreated view.
        allBattles = ArrayList<Battle>()
        battlesList = ArrayList<Battle>()
        myBattles = ArrayList<Battle>()
        lifecycleActivity?.setTitle("Wave Battles")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_battles, container, false)

        rvBattles = rootView.findViewById(R.id.rvBattles)
        rvBattles.addItemDecoration(DividerItemDecoration(context!!, LinearLayoutManager.VERTICAL))
        rvBattles.layoutManager = LinearLayoutManager(context)

        tabLayout = rootView.findViewById(R.id.tabLayout)
        viewPager = rootView.findViewById(R.id.viewPager)

        tabLayout.addTab(tabLayout.newTab().setText("All Battles"))
        tabLayout.addTab(tabLayout.newTab().setText("My Battles"))
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL)
        // The listener is added after the tabs, so the first tab's automatic selection during
        // addTab fires nothing. The list has no adapter until the first query completes.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) { }

            override fun onTabUnselected(tab: TabLayout.Tab) { }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // Each switch builds a new adapter over the backing list itself rather than a
                // copy, so that list is shared with the query callback.
                if (tab.position == 1) {
                    battlesAdapter = BattleAdapter(parentActivity, myBattles)
                    battlesAdapter.setClickListener(this@BattleFragment)
                    rvBattles.adapter = battlesAdapter
                } else {
                    battlesAdapter = BattleAdapter(parentActivity, allBattles)
                    battlesAdapter.setClickListener(this@BattleFragment)
                    rvBattles.adapter = battlesAdapter
                }
            }
        })

        return rootView
    }

    private fun getBattles() {
        // Forces the first tab, whose list of accepted battles the query's adapter shows unless the
        // user picks My Battles before it completes.
        tabLayout.selectTab(tabLayout.getTabAt(0))
        // The view stays hidden until the callback attaches a new adapter, so the lists are never
        // shown while they are being cleared and refilled.
        rvBattles.visibility = View.GONE
        battlesList.clear()
        myBattles.clear()
        allBattles.clear()

        // These local counters are captured by the callback and start at zero on each load, so the
        // record is recounted from every battle each time.
        var wins = 0
        var losses = 0
        var battleRecord = ""

        FirebaseFirestore.getInstance().collection("battle")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener(object: OnCompleteListener<QuerySnapshot> {
                override fun onComplete(task: Task<QuerySnapshot>) {
                    // A failed query leaves the list hidden and the saved record as it was.
                    if (!task.isSuccessful) return
                    for (doc: QueryDocumentSnapshot in task.result!!) {
                        // Required fields are cast directly. A missing field throws a
                        // NullPointerException and a wrong type throws a ClassCastException, and
                        // either one skips only that document. Cover URLs are required only when
                        // type is "video".
                        try {
                            val battle = Battle()
                            battle.id = doc.id
                            battle.senderPhotoUrl = doc.get("senderPhotoUrl") as String
                            battle.senderProfile = doc.get("senderProfile") as String
                            battle.senderName = doc.get("senderUserName") as String
                            battle.receiverPhotoUrl = doc.get("receiverPhotoUrl") as String
                            battle.receiverProfile = doc.get("receiverProfile") as String
                            battle.receiverName = doc.get("receiverUserName") as String
                            battle.isAccepted = doc.get("isAccepted") as Boolean
                            battle.isActive = doc.get("isActive") as Boolean
                            battle.threshold = doc.get("threshold") as Long
                            battle.type = doc.get("type") as String
                            if (battle.type == "video") {
                                battle.senderCoverUrl = doc.get("senderCoverUrl") as String
                                battle.receiverCoverUrl = doc.get("receiverCoverUrl") as String
                            }
                            // Optional fields are assigned only when present; otherwise the Battle
                            // keeps its own defaults.
                            if (doc.get("votes") != null) battle.votes = doc.get("votes") as ArrayList<String>
                            if (doc.get("voters") != null) battle.voters = doc.get("voters") as ArrayList<String>
                            if (doc.get("senderVotes") != null) battle.senderVotes = doc.get("senderVotes") as ArrayList<String>
                            if (doc.get("receiverVotes") != null) battle.receiverVotes = doc.get("receiverVotes") as ArrayList<String>
                            if (doc.get("senderToken") != null) battle.senderToken = doc.get("senderToken") as String
                            if (doc.get("receiverToken") != null) battle.receiverToken = doc.get("receiverToken") as String

                            // Accepted battles count toward the current user's win/loss record; ties count as losses
                            if (battle.isAccepted) {
                                allBattles.add(battle)

                                // When nobody is signed in, uid is null and never equals the
                                // String profile ids, so no wins or losses are counted.
                                if (battle.senderProfile == FirebaseAuth.getInstance().uid) {
                                    // For example, a sender with 3 senderVotes against 2
                                    // receiverVotes gains a win, while 2 against 2 adds a loss.
                                    if (battle.senderVotes.size > battle.receiverVotes.size) wins++ else losses++
                                }
                                if (battle.receiverProfile == FirebaseAuth.getInstance().uid) {
                                    if (battle.receiverVotes.size > battle.senderVotes.size) wins++ else losses++
                                }
                            }
                            // Checking for a signed-in user keeps myBattles empty when nobody is
                            // signed in.
                            if (FirebaseAuth.getInstance().currentUser != null) {
                                if (battle.senderProfile == FirebaseAuth.getInstance().uid || battle.receiverProfile == FirebaseAuth.getInstance().currentUser?.uid) {
                                    myBattles.add(battle)
                                }
                            }

                            battlesList.add(battle)
                        } catch (e: NullPointerException) { } catch (e: ClassCastException) { }
                    }

                    // The record is written even when nothing matches, as "0 - 0", so every
                    // successful load overwrites the stored value.
                    battleRecord = "$wins - $losses"
                    syncBattleRecord(battleRecord)

                    // When parentActivity is null, the lists are still filled but the view stays
                    // hidden.
                    if (parentActivity != null) {
                        // The adapter shows the list of the selected tab: the accepted battles, the
                        // same set as allBattles, or myBattles. The battles collected in the loop
                        // above are discarded.
                        battlesList.clear()
                        battlesList.addAll(allBattles)

                        // This reads the tab selected now, which may no longer be the first tab
                        // forced at the start if the user switched tabs during the query.
                        battlesAdapter = BattleAdapter(parentActivity, if (tabLayout.selectedTabPosition == 1) myBattles else battlesList)
                        battlesAdapter.setClickListener(this@BattleFragment)
                        rvBattles.adapter = battlesAdapter
                        rvBattles.visibility = View.VISIBLE
                    }
                }
            })
    }

    private fun syncBattleRecord(battleRecord: String) {
        // The write is skipped when nobody is signed in. The Task returned by update is not
        // observed, so its outcome is not reported here.
        if (FirebaseAuth.getInstance().uid != null) {
            val profile = FirebaseFirestore.getInstance().collection("wavers").document(FirebaseAuth.getInstance().currentUser!!.uid)
            profile.update("battleRecord", battleRecord)
        }
    }

    override fun onItemClick(view: View, position: Int) {
        // On the first tab, position indexes allBattles, which matches battlesList item for item,
        // the list shown by the adapter built after a load.
        if (tabLayout.selectedTabPosition == 0) {
            val detail = Intent(getContext(), BattleDetailActivity::class.java)
            detail.putExtra("BATTLE", allBattles[position])
            startActivity(detail)
        } else {
            // Only My Battles can hold unaccepted battles, so only this tab sends them to the
            // accept screen. Accepted ones open the detail screen, as on the first tab.
            if (myBattles[position].isAccepted == false) {
                val accept = Intent(getContext(), AcceptBattleActivity::class.java)
                accept.putExtra("BATTLE", myBattles[position])
                startActivity(accept)
            } else {
                val detail = Intent(getContext(), BattleDetailActivity::class.java)
                detail.putExtra("BATTLE", myBattles[position])
                startActivity(detail)
            }
        }



    }
}
