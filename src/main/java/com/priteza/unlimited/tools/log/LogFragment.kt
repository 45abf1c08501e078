/*
 * Shows one user's hair journey log: a list of Event records read from the Firestore "events"
 * collection, filtered by the "userid" argument, with pull-to-refresh, an empty state and a button
 * for adding events. onCreate reads the argument and creates eventsList. onCreateView wires the
 * views and the add button. onResume calls getLog, which refills that shared list and builds a new
 * LogAdapter over it. The add button checks login and the account level kept in shared
 * preferences. It then either offers event types that open AddEventActivity or shows an upsell
 * dialog. Tapping a row opens ProgressDetailActivity for that event.
 */
package com.priteza.unlimited.tools.log

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.AccountType
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.ProgressDetailActivity
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Event
import com.priteza.unlimited.onboarding.OnboardingActivity
import com.priteza.unlimited.subscriptions.UpgradeActivity

class LogFragment : BaseFragment(), LogAdapter.ItemClickListener {

    /**
     * Whose log is shown. It is the Firestore filter in getLog and is compared with the signed-in
     * uid to decide whether the add button is visible. A missing argument leaves it empty.
     */
    private var userId: String = ""

    lateinit var rvEvents: RecyclerView
    lateinit var btnAddEvent: Button
    lateinit var logAdapter: LogAdapter

    /**
     * One list object is shared by getLog, which fills it, the add button, which checks its size
     * against 100, the adapter, and onItemClick, which looks up rows by position.
     */
    lateinit var eventsList: MutableList<Event>

    lateinit var tvLogEmpty: TextView
    lateinit var ivLogEmpty: ImageView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleActivity?.title = "Journey"
        userId = arguments?.getString("userid","") ?: ""
        eventsList = ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_log, container, false) as RelativeLayout

        //SET UP THE SWIPE REFRESH LAYOUT
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        // A pull reruns getLog, which turns the spinner on itself and off again once results are
        // shown.
        swipeRefreshLayout.setOnRefreshListener { getLog() }
        val refreshColour = ContextCompat.getColor(requireContext(), R.color.myAccentColor)
        // Passing the same colour three times keeps the spinner from cycling through colours.
        swipeRefreshLayout.setColorSchemeColors(refreshColour, refreshColour, refreshColour)

        rvEvents = view.findViewById(R.id.rvNotifications)
        rvEvents.addItemDecoration(DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL))
        rvEvents.layoutManager = LinearLayoutManager(context)

        btnAddEvent = view.findViewById(R.id.btnAddToLog)
        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // A null current user gives a null uid, which never equals the non-null userId. So the
        // button is hidden when nobody is signed in as well as on someone else's log.
        if (userId != user?.uid) btnAddEvent.visibility = View.GONE

        btnAddEvent.setOnClickListener {

            val authCheck = FirebaseAuth.getInstance()
            val loggedInUser = authCheck.currentUser
            if (loggedInUser != null) {

                // FREE ACCOUNT - IS ITS LOG TOO LONG
                val sharedPreferences = this.lifecycleActivity!!.getSharedPreferences(
                    "EveryWaver", Context.MODE_PRIVATE
                )
                // A missing key reads as 0.
                val accountValue = sharedPreferences.getInt("account_value", 0)


                // The size is that of the last loaded list, which getLog caps at 100 below SPIN.
                // For example, 99 loaded entries open the options, while 100 entries on a lower
                // account show the upsell.
                if (eventsList.size < 100 || accountValue >= AccountType.SPIN.value) {

                    showAddEventOptions()

                } else {

                    showUpsellDialog()

                }

            } else {

                // The appcompat builder is fully qualified because the framework AlertDialog is
                // the one imported.
                val alertBuilder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
                alertBuilder.setMessage("Log in or create an account to keep track of your hair journey")
                    .setTitle("Account Required").setCancelable(false).setPositiveButton(
                    "OK"

                ) { _, _ ->
                    val intent = Intent(context,OnboardingActivity::class.java)
                    // setCancelable(false) means the dialog closes only through OK, which opens
                    // onboarding, or through "Not Now", which does nothing else.
                    lifecycleActivity?.startActivity(intent)
                }.setNegativeButton("Not Now") { _, _ ->
                }
                val dialog = alertBuilder.create()
                dialog.show()
            }
        }

        tvLogEmpty = view.findViewById(R.id.tvNotificationsEmpty)
        ivLogEmpty = view.findViewById(R.id.ivLogEmpty)

        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume makes the list reflect events added or changed in the
        // activities this screen starts.
        getLog()
    }

    private fun getLog() {

        val sharedPreferences = this.lifecycleActivity!!.getSharedPreferences(
            "EveryWaver", Context.MODE_PRIVATE
        )
        // Read once per load and used both for capping the list and for isLimitReached.
        val accountValue = sharedPreferences.getInt("account_value", 0)


        swipeRefreshLayout.isRefreshing = true
        // The list stays hidden until a non-empty result has been bound to a new adapter.
        rvEvents.visibility = View.GONE

        val fbAuth = FirebaseAuth.getInstance()
        val user = fbAuth.currentUser

        // With no user, the host activity is replaced by onboarding, and the check below skips the
        // query.
        if (user == null){
            val intent = Intent(context,OnboardingActivity::class.java)
            lifecycleActivity!!.startActivity(intent)
            lifecycleActivity!!.finish()
        }

        if (user != null){
            // The filter uses the userId argument, not the signed-in uid, so a signed-in user can
            // view another user's log.
            FirebaseFirestore.getInstance().collection("events").whereEqualTo("userid", userId).get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        if (task.result!!.isEmpty) {

                            // SHOW THE EMPTY TEXT AND IMAGE
                            tvLogEmpty.visibility = View.VISIBLE
                            ivLogEmpty.visibility = View.VISIBLE
                            swipeRefreshLayout.isRefreshing = false

                        } else {

                            // HIDE THE EMPTY TEXT AND IMAGE IF THEY ARE ON
                            if (tvLogEmpty.visibility == View.VISIBLE && ivLogEmpty.visibility == View.VISIBLE) {
                                tvLogEmpty.visibility = View.GONE
                            }
                            ivLogEmpty.visibility = View.GONE

                            // Cleared before refilling so that repeated refreshes do not duplicate
                            // rows.
                            eventsList.clear()
                            for (document in task.result!!) {
                                try {
                                    // A document without "imageurl" gets an empty string.
                                    val imageUrl =
                                        if (document.getString("imageurl") != null) document.getString(
                                            "imageurl"
                                        )!! else ""
                                    // A missing userid, type, description or timeofday makes !!
                                    // throw NullPointerException. The catch below then skips only
                                    // that document.
                                    val event = Event(
                                        document.getString("userid")!!,
                                        document.getString("type")!!,
                                        document.getString("description")!!,
                                        document.getLong("date"),
                                        document.getString("timeofday")!!,
                                        imageUrl
                                    )
                                    // Kept so onItemClick can pass it as EVENT_ID.
                                    event.id = document.id

                                    // Below SPIN, documents are kept while the list holds fewer
                                    // than 100. Of 150 valid documents, the first 100 in query
                                    // order are kept and the other 50 are dropped.
                                    if (accountValue < AccountType.SPIN.value) {

                                        // FREE ACCOUNTS ONLY GET 100 ENTRIES IN THEIR LOG
                                        if (eventsList.size < 100) {

                                            eventsList.add(event)

                                        }
                                    } else {
                                        eventsList.add(event)
                                    }

                                } catch (e: NullPointerException) {

                                }
                                // These run after every document. Because sort starts from scratch
                                // each time, the final list is always in the reverse of Event's
                                // natural order.
                                eventsList.sort()
                                eventsList.reverse()
                            }


                            // Set from the account level alone, whatever the list size, and handed
                            // to LogAdapter.
                            var isLimitReached = false
                            if ( accountValue < AccountType.SPIN.value) {

                                // FREE ACCOUNTS ARE LIMITED
                                isLimitReached = true

                            }else{

                                isLimitReached = false
                            }

                            // SET UP RECYCLER VIEW
                            parentActivity?.let {
                                logAdapter = LogAdapter(it, eventsList, isLimitReached)
                                // Row taps come back to onItemClick.
                                logAdapter.setClickListener(this)
                                rvEvents.adapter = logAdapter
                                rvEvents.visibility = View.VISIBLE
                                swipeRefreshLayout.isRefreshing = false
                            }
                        }
                    }
                }
        }
    }

    fun showUpsellDialog(){

        // The content root only supplies layout params for inflation, since attachToRoot is false.
        val root = lifecycleActivity!!.findViewById<ViewGroup>(android.R.id.content)

        val upsellDlglayout = LayoutInflater.from(context).inflate(R.layout.upsell_dialog,root,false)
        val tvUpsellDialogTitle = upsellDlglayout.findViewById(R.id.tvUpsellDialogTitle) as TextView
        val tvUpsellDialogMessage = upsellDlglayout.findViewById(R.id.tvUpsellDialogMessage) as TextView
        val btnUpgrade = upsellDlglayout.findViewById(R.id.btnUpgrade) as Button
        btnUpgrade.setOnClickListener {
            // Opens the upgrade screen without dismissing the dialog.
            startActivity(Intent(lifecycleActivity, UpgradeActivity::class.java))
        }

        tvUpsellDialogTitle.text = "Free Journey Limit Reached"
        tvUpsellDialogMessage.text = "Please upgrade to at least EveryWaver Pro to enjoy unlimited journey logging! "

        val upsellDlg = AlertDialog.Builder(context)
            .setView(upsellDlglayout)
        // The builder's show creates and displays the dialog in one step.
        upsellDlg.show()



    }

    internal fun showAddEventOptions() {

        // The order of these entries must match the which indices 0 to 5 handled below.
        val items = arrayOf<Item>(
            Item("Growth"),
            Item("Brush Session"),
            Item("Wash"),
            Item("Hair Cut"),
            Item("Start / End Wolf"),
            Item("Rag / Unrag")
        )
        // ArrayAdapter displays each Item through toString, which is its label.
        val adapter: ListAdapter =
            object : ArrayAdapter<Item>(context!!, android.R.layout.select_dialog_item, android.R.id.text1, items) {

            }
        var eventType = ""
        AlertDialog.Builder(context)
            .setTitle("Add a new event")
            .setAdapter(
                adapter
            ) { dialog, which ->
                if (which == 0) {
                    eventType = "growth"
                    val intent = Intent(lifecycleActivity,AddEventActivity::class.java)
                    intent.putExtra("EVENT_TYPE",eventType)
                    startActivity(intent)
                }
                if (which == 1) {
                    eventType = "brush_session"
                    val intent = Intent(lifecycleActivity,AddEventActivity::class.java)
                    intent.putExtra("EVENT_TYPE",eventType)
                    startActivity(intent)
                } else if (which == 2) {
                    eventType = "wash"
                    val intent = Intent(lifecycleActivity,AddEventActivity::class.java)
                    intent.putExtra("EVENT_TYPE",eventType)
                    startActivity(intent)
                } else if (which == 3) {
                    eventType = "haircut"
                    val intent = Intent(lifecycleActivity,AddEventActivity::class.java)
                    intent.putExtra("EVENT_TYPE",eventType)
                    startActivity(intent)
                } else if (which == 4) {
                    eventType = "wolf"
                    val intent = Intent(lifecycleActivity,AddEventActivity::class.java)
                    intent.putExtra("EVENT_TYPE",eventType)
                    startActivity(intent)
                } else if (which == 5) {
                    eventType = "rag"
                    val intent = Intent(lifecycleActivity,AddEventActivity::class.java)
                    intent.putExtra("EVENT_TYPE",eventType)
                    startActivity(intent)
                }
            }
            .show()
    }

    class Item(val text: String) {

        /**
         * Returning the label is what the list dialog shows for this item.
         */
        override fun toString(): String { return text }
    }


    override fun onItemClick(view: View, position: Int) {
        val intent = Intent(lifecycleActivity,ProgressDetailActivity::class.java)
        // The position indexes eventsList, the same list the current adapter was built over. The
        // owner's userid is passed along with the event id.
        intent.putExtra("EVENT_ID",eventsList[position].id)
        intent.putExtra("userid",this.userId)
        startActivity(intent)
    }
}
