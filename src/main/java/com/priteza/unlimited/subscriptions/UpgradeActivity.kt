/*
 * Shows three monthly subscription plans and runs their purchase through the Play Billing client.
 * onCreate binds the views, shows the stored plan and calls setupBillingClient. Once connected,
 * loadAllSKUs fetches the product details and loadProuctsIntoUI fills in prices and wires the buy
 * buttons. A click records selectedAccountType and launches the billing flow. onPurchasesUpdated
 * acknowledges each purchased item, and a confirmed acknowledgement saves the plan to shared
 * preferences. An elite purchase then opens a dialog that stores a mailing address in Firestore
 * under the signed-in user's uid.
 */
package com.priteza.unlimited.subscriptions

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.priteza.unlimited.R

class UpgradeActivity : AppCompatActivity(), PurchasesUpdatedListener {
    // Subscription product ids
    private val skuList = listOf("ripple", "spin", "elite")
    private lateinit var txtRippleTitle: TextView
    private lateinit var txtRippleDescription: TextView
    private lateinit var txtRipplePrice: TextView
    private lateinit var btnBuyRipple: Button
    private lateinit var txtSpinTitle: TextView
    private lateinit var txtSpinDescription: TextView
    private lateinit var txtSpinPrice: TextView
    private lateinit var btnBuySpin: Button
    private lateinit var txtEliteTitle: TextView
    private lateinit var txtEliteDescription: TextView
    private lateinit var txtElitePrice: TextView
    private lateinit var btnBuyElite: Button
    private lateinit var billingClient: BillingClient
    private lateinit var toolbar: Toolbar
    private lateinit var tvCurrentPlan: TextView
    /**
     * Filled only by loadAllSKUs and read by loadProuctsIntoUI. Each successful query appends to
     * it without clearing it first.
     */
    private val productList = ArrayList<SkuDetails>()

    /**
     * Stays empty until a buy button is clicked. It links that click to the later, asynchronous
     * purchase callbacks, and its value at acknowledgement time is what gets stored.
     */
    private var selectedAccountType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)

        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Enable the Up button
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        //set up variables for Ripple Subscription
        txtRippleTitle = findViewById(R.id.tvRippleTitle)
        txtRippleDescription = findViewById(R.id.tvRippleDescription)
        txtRipplePrice = findViewById(R.id.tvRipplePrice)
        btnBuyRipple = findViewById(R.id.btnBuyRipple)

        //set up variables for SPIN Subscription
        txtSpinTitle = findViewById(R.id.tvSpinTitle)
        txtSpinDescription = findViewById(R.id.tvSpinDescription)
        txtSpinPrice = findViewById(R.id.tvSpinPrice)
        btnBuySpin = findViewById(R.id.btnBuySpin)
        //set up variables for ELITE Subscription
        txtEliteTitle = findViewById(R.id.tvEliteTitle)
        txtEliteDescription = findViewById(R.id.tvEliteDescription)
        txtElitePrice = findViewById(R.id.tvElitePrice)
        btnBuyElite = findViewById(R.id.btnBuyElite)

        tvCurrentPlan = findViewById(R.id.tvCurrentPlan)
        //set the plan type
        val sharedPref = this.getSharedPreferences("EveryWaver", Context.MODE_PRIVATE)
        // A missing key falls back to "FREE". Stored plan ids are lower-case and are upper-cased
        // for display, so "spin" shows as "Current Subscription: SPIN".
        val currPlan = sharedPref.getString("account_type", "FREE")
        tvCurrentPlan.text = "Current Subscription: " + currPlan?.toUpperCase()

        // Prices and click listeners appear only after this asynchronous connection and the
        // product query succeed. Until then the buy buttons do nothing.
        setupBillingClient()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item!!.itemId == android.R.id.home) { // handle close button click here
            finish() // close this activity and return to preview activity (if there is any)
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Matches each fetched product to its fixed card by sku id. A plan missing from the query
     * result keeps its default price text and gets no click listener. The title and description
     * views bound in onCreate are not filled here.
     */
    private fun loadProuctsIntoUI() {
        for (product in productList) {
            if (product.sku == "ripple") {
                // The billing library's price is an already formatted string with its currency, so
                // a price of "$4.99" is shown as "$4.99/mo".
                txtRipplePrice.text = "${product.price}/mo"
                // The lambda captures this loop's product, so each button launches the flow with
                // its own plan's details.
                btnBuyRipple.setOnClickListener {
                    selectedAccountType = "ripple"
                    val billingParameter =
                        BillingFlowParams.newBuilder().setSkuDetails(product).build()
                    // The result of this flow does not come back here. It arrives in
                    // onPurchasesUpdated, because this activity was registered as the client's
                    // listener.
                    billingClient.launchBillingFlow(this, billingParameter)
                }
            }
            if (product.sku == "spin") {
                txtSpinPrice.text = "${product.price}/mo"
                btnBuySpin.setOnClickListener {
                    selectedAccountType = "spin"
                    val billingParameter =
                        BillingFlowParams.newBuilder().setSkuDetails(product).build()
                    billingClient.launchBillingFlow(this, billingParameter)
                }
            }
            if (product.sku == "elite") {
                txtElitePrice.text = "${product.price}/mo"
                btnBuyElite.setOnClickListener {
                    selectedAccountType = "elite"
                    val billingParameter =
                        BillingFlowParams.newBuilder().setSkuDetails(product).build()
                    billingClient.launchBillingFlow(this, billingParameter)
                }
            }
        }
    }

    /**
     * Requests details for all three ids in one call, typed as subscriptions. Ids of another type
     * would not come back from this query.
     */
    private fun loadAllSKUs() {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        // Any response other than OK leaves productList and the UI unchanged.
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                for (productDetails in skuDetailsList) {
                    productList.add(productDetails)
                }
                loadProuctsIntoUI()
            }
        }
    }

    private fun setupBillingClient() {
        // setListener(this) routes every purchase update from this client to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            // Products are queried only when setup reports OK. Any other setup result leaves the
            // screen without prices.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadAllSKUs()
                }
            }
        })
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        // Only items in the PURCHASED state are acknowledged. Pending purchases, which
        // enablePendingPurchases allows, are passed over in this call.
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    acknowledgePurchase(purchase.purchaseToken)
                }
            }
        } else if (billingResult != null) {
            billingResult.responseCode
        }
    }

    /**
     * The plan is saved only from this callback, so a purchase whose acknowledgement fails never
     * changes the stored account type.
     */
    private fun acknowledgePurchase(purchaseToken: String) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                updateAccountToDeviceAndFirebase()
            }
        }
    }

    /**
     * Maps the plan id to a numeric rank: ripple 1, spin 2, wolf 3, elite 4, and any other value
     * 0. For example, "spin" stores account_type "spin" and account_value 2. Only the elite branch
     * goes on to touch Firebase, and it does so through the dialog.
     */
    private fun updateAccountToDeviceAndFirebase() {
        val sharedPref = applicationContext.getSharedPreferences(
            "EveryWaver",
            Context.MODE_PRIVATE
        )
        val editor = sharedPref.edit()
        editor.putString("account_type", selectedAccountType)
        var accountValue = 0
        when (selectedAccountType) {
            "ripple" -> {
                accountValue = 1
            }
            "spin" -> {
                accountValue = 2
            }
            "wolf" -> {
                accountValue = 3
            }
            "elite" -> {
                accountValue = 4
            }
        }
        editor.putInt("account_value", accountValue)
        // commit() writes synchronously, so both values are on disk before the elite dialog
        // appears.
        editor.commit()

        if (selectedAccountType == "elite") {
            confirmEliteEmailAddress()
        }
    }

    private fun confirmEliteEmailAddress() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm your mailing address for Elite Subscription")
        val input = EditText(this).apply {
            // prefill with the signed-in user's email, if any
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            setText(user?.email)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
            gravity = Gravity.TOP or Gravity.LEFT
        }
        builder.setView(input)
        // Only CONFIRM saves the text, whatever the user typed or left prefilled. Dismissing the
        // dialog saves nothing, because there is no other button.
        builder.setPositiveButton("CONFIRM") { _, _ ->
            saveEmailAddress(input.text.toString())
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * SetOptions.merge() writes only the "address" field and keeps the document's other fields.
     * The success toast is the only feedback, since no failure listener is attached.
     */
    private fun saveEmailAddress(email: String) {
        val data = hashMapOf("address" to email)
        FirebaseFirestore.getInstance().collection("wavers")
            .document(FirebaseAuth.getInstance().currentUser?.uid.toString())
            .set(data, SetOptions.merge())
            .addOnSuccessListener {
                Toast.makeText(
                    this@UpgradeActivity,
                    "Thank you for subscribing to EveryWaver Elite! Your address will be verified.",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    private fun setAccountValue(sku: String) {

    }
}
