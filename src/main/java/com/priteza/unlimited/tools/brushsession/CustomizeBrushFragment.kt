/*
 * Shows brushes from the Firestore "brushes" collection in a two-column grid and decides what a
 * tap does. onAttach stores the context, onCreateView builds the RecyclerView, and onViewCreated
 * starts the query. Its success callback fills videoCategoryList and attaches a new
 * CustomizeBrushAdapter over that same list. A tap on a premium brush from a free account opens an
 * upsell dialog. Any other tap saves the brush image URL to shared preferences and opens
 * BrushSessionActivity.
 */
package com.priteza.unlimited.tools.brushsession

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.priteza.unlimited.AccountType
import com.priteza.unlimited.BaseFragment
import com.priteza.unlimited.R
import com.priteza.unlimited.model.Brush
import com.priteza.unlimited.subscriptions.UpgradeActivity

class CustomizeBrushFragment: BaseFragment(), CustomizeBrushAdapter.ItemClickListener {

    lateinit var videoCategoryRecyclerView: RecyclerView
    lateinit var videoCategoryAdapter: CustomizeBrushAdapter
    lateinit var ctx: Context
    /**
     * Adapter positions index this list directly, so its order must match the order of the grid.
     */
    var videoCategoryList = ArrayList<Brush>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleActivity?.setTitle("Customize Your Brush")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The query starts here, after onCreateView has assigned videoCategoryRecyclerView,
        // because the success callback needs that view.
        getBrushes()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_customize_brush, container, false)
        // The cast requires the layout root to be a RelativeLayout; otherwise it throws
        // ClassCastException.
        val viewGroup = view as RelativeLayout

        // instantiate and initialize the RecyclerView
        videoCategoryRecyclerView = viewGroup.findViewById(R.id.recyclerview_brushes)

        // set a two-column GridLayoutManager to handle Android
        // RecyclerView behavior
        videoCategoryRecyclerView.layoutManager = GridLayoutManager(ctx, 2)

        return viewGroup
    }

    private fun getBrushes() {
        // Clearing first keeps a repeated call from appending the same documents a second time.
        videoCategoryList.clear()

        FirebaseFirestore.getInstance().collection("brushes")
            .get()
            .addOnSuccessListener {
                for (document in it) {

                    // Fields missing from a document keep the Brush defaults, while fields present
                    // with the wrong type make the as-casts throw.
                    val brush = Brush()

                    if (document["imageurl"] != null) {
                        brush.imageurl = document.getString("imageurl")!!
                    }
                    if (document["title"] != null) {
                        brush.title = document["title"] as String
                    }
                    if (document["premium"] != null) {
                        brush.isPremium = document["premium"] as Boolean
                    }

                    videoCategoryList.add(brush)
                }

                // instantiate the CustomizeBrushAdapter and pass in the list we just filled
                videoCategoryAdapter = CustomizeBrushAdapter(ctx, videoCategoryList)

                // set the adapter
                videoCategoryRecyclerView.adapter = videoCategoryAdapter

                // Sets click listener
                videoCategoryAdapter.setClickListener(this)

            }

    }


    override fun onItemClick(view: View, position: Int) {

        val hotSpotsPref = ctx.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        val editor = hotSpotsPref.edit()
        // When the key was never written, 0 is used and compared with AccountType.FREE.value.
        var accountValue = hotSpotsPref.getInt("account_value", 0)

        // For example, a premium brush with a FREE account shows the dialog. A non-premium brush,
        // or a premium one with any other account value, goes on to the brush session.
        if (videoCategoryList[position].isPremium && accountValue == AccountType.FREE.value){

            showUpsellDialog()

        } else{
            editor.putString("brush", videoCategoryList[position].imageurl)
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background, so the value can already be read when the next activity starts.
            editor.apply()

            val intent = Intent(lifecycleActivity, BrushSessionActivity::class.java)
            lifecycleActivity?.startActivity(intent)
        }


    }

    fun showUpsellDialog(){
        // The !! throws if the fragment has no activity. The content root is passed only for
        // layout parameters, since attachToRoot is false.
        val rootView = lifecycleActivity!!.findViewById<View>(android.R.id.content)
        val viewGroup = rootView as ViewGroup
        val inflater: LayoutInflater = LayoutInflater.from(getContext())
        val dialogView: View = inflater.inflate(R.layout.upsell_dialog, viewGroup, false)

        val tvTitle = dialogView.findViewById<TextView>(R.id.tvUpsellDialogTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.tvUpsellDialogMessage)
        val btnUpgrade = dialogView.findViewById<Button>(R.id.btnUpgrade)

        btnUpgrade.setOnClickListener {
            val intent = Intent(lifecycleActivity, UpgradeActivity::class.java)
            startActivity(intent)
        }

        tvTitle.text = "Premium Brush"
        tvMessage.text = "Please upgrade to at least EveryWaver Pro to use this brush"

        // No builder buttons are set, so the dialog closes only when it is cancelled.
        AlertDialog.Builder(getContext())
            .setView(dialogView)
            .show()
    }

}
