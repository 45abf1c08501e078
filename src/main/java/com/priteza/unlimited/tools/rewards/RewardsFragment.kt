/*
 * Shows the user's point balance, how far they are from the next status tier, and a list of
 * rewards loaded from the Firestore "rewards" collection. onCreate makes the rewards list once.
 * onCreateView wires the views, works out the tier text from MainActivity.totalPoints and then
 * starts the query. The query callback fills the list, and only after that attaches a
 * RewardsAdapter and shows the RecyclerView. An options menu item opens an info dialog.
 */
package com.priteza.unlimited.tools.rewards

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.main.MainActivity
import com.priteza.unlimited.model.Reward

class RewardsFragment : BaseFragment() {

    private lateinit var rvRewards: RecyclerView
    private lateinit var tvCurrentPoints: TextView
    private lateinit var tvFuturePoints: TextView
    /**
     * Created once in onCreate, so it outlives view recreation. The adapter is built over this
     * same list object rather than a copy.
     */
    private lateinit var rewardsList: MutableList<Reward>
    private lateinit var rewardsAdapter: RewardsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rewardsList = ArrayList()
        getLifecycleActivity()?.setTitle("Points and Badges")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_rewards, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_points -> {
                showRewardsInfo()
                // Returning true marks the item as handled, so it is not passed on to super.
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showRewardsInfo(){
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Rewards are coming this summer!")
        val message = "You can earn more points by completing certain actions and challenges throughout the app " +
                "including but not limited to rating posts, commenting on posts, starting battles, and completing wolf intervals. " +
                "Badges and rewards will be added and awarded to you on this screen while your points accumulate. Stay active to stay on top!"
        builder.setMessage(message)
        // The listener does nothing, so the positive button only dismisses the dialog.
        builder.setPositiveButton("Got it") { dialogInterface: DialogInterface?, which: Int -> }
        builder.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_rewards, container, false)
        // The layout's root must be a RelativeLayout, or this cast throws ClassCastException.
        val relativeLayout = view as RelativeLayout
        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the points menu
        // item never appears.
        setHasOptionsMenu(true);
        rvRewards = relativeLayout.findViewById(R.id.rvRewards)
        rvRewards.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                DividerItemDecoration.VERTICAL
            )
        )
        rvRewards.layoutManager = LinearLayoutManager(context)
        tvCurrentPoints = relativeLayout.findViewById(R.id.tvPointsBalance)
        tvFuturePoints = relativeLayout.findViewById(R.id.tvFuturePoints)
        tvCurrentPoints.text = MainActivity.totalPoints.toString()
        // Worked example: totalPoints 250 gives "750 left until Silver Status", and 3000 gives
        // "2000 left until Gold Status". Exactly 5000 matches the Gold branch first and gives 0;
        // above 5000, Gold (the last tier) is reached, so it reads "0 left until Gold Status".
        var pointsToNextStatus:Int = 0
        var nextStatus:String = "Gold Status"
        if(MainActivity.totalPoints < 1000){
            // totalPoints is a Long. For totals from 0 to 999 the difference is 1 to 1000, so
            // narrowing it to Int keeps the value.
            pointsToNextStatus =  (1000 - MainActivity.totalPoints).toInt()
            nextStatus = "Silver Status"
        }
        else if(MainActivity.totalPoints <= 5000L && MainActivity.totalPoints >= 1000L) {
            pointsToNextStatus =  (5000 - MainActivity.totalPoints).toInt()
            nextStatus = "Gold Status"
        }
        else if(MainActivity.totalPoints <= 9999L && MainActivity.totalPoints >= 5000L) {
        }
        tvFuturePoints.text = "$pointsToNextStatus left until $nextStatus"
        getAvailableRewards()
        return relativeLayout
    }

    private fun getAvailableRewards(){

        // The list stays hidden until the query callback attaches an adapter.
        rvRewards.visibility = View.GONE
        // A repeated onCreateView reuses the list kept from onCreate, so clearing it stops the
        // same rewards from being appended twice.
        rewardsList.clear()

        // get() reads the collection once, so later changes to it are not picked up while the
        // screen is open.
        FirebaseFirestore.getInstance().collection("rewards")
            .get()
            .addOnCompleteListener { task: Task<QuerySnapshot> ->
                // A failed query has no result to read, so the list stays hidden.
                if (!task.isSuccessful) return@addOnCompleteListener
                // Each document must hold string imageurl, name and description fields and a Long
                // points field. A missing or differently typed field makes the cast throw inside
                // this callback.
                for (document in task.result!!) {
                        val reward = Reward()
                        reward.id = document.id
                        reward.imageurl = document.get("imageurl") as String
                        reward.name = document.get("name") as String
                        reward.description = document.get("description") as String
                        reward.points = document.get("points") as Long
                        rewardsList.add(reward)
                }
                // The adapter needs a Context, so it is created and the list shown only when
                // parentActivity is non-null. Otherwise the RecyclerView stays hidden.
                if (parentActivity != null) {
                    rewardsAdapter = RewardsAdapter(
                        parentActivity!!, rewardsList
                    )
                    rvRewards.adapter = rewardsAdapter
                    rvRewards.visibility = View.VISIBLE
                }
            }

    }



}
