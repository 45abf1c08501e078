/*
 * Robolectric tests for the subscription screen. By default the screen holds the billing library's
 * own client, which never connects here, so no prices load and buying starts nothing. goOnline
 * uses reflection to replace the private billingClient field with OnlinePlay, which answers every
 * call synchronously, and then invokes the private loadAllSKUs. Purchases are delivered by calling
 * onPurchasesUpdated directly. The outcome is read from the account_type and account_value prefs,
 * the address dialog, the waver document and the latest toast.
 */
package com.priteza.unlimited.subscriptions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeActivityTest extends AppTestBase {

    /** Opens the upgrade screen from the menu tab's "Upgrade" row (16), as a person does. */
    private UpgradeActivity openFromMenu() {
        // The 200 ms idle lets the main screen fill its menu list before row 16 is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(Duration.ofMillis(200));
        ListView menu = main.findViewById(R.id.toolsListView);
        menu.performItemClick(null, 16, 16);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, next).setup().get();
        idle();
        return activity;
    }

    private static BillingResult result(int code) {
        // Only the response code matters to the code under test; the debug message is left unset.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static Purchase purchase(String sku, int state) throws Exception {
        // The billing library's JSON form of a purchase. purchaseState 0 maps to PURCHASED and 4
        // to PENDING, and the purchase token is "token-" + sku so acknowledgements can be matched
        // to it.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.priteza.unlimited\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + sku
                + "\",\"acknowledged\":false}", "sig");
    }

    /** Play answering as it would online: the three products, and every acknowledge OK. Test code only. */
    private static class OnlinePlay extends BillingClient {
        /**
         * Purchase tokens passed to acknowledgePurchase, in call order.
         */
        final List<String> acknowledged = new ArrayList<>();
        /**
         * Every launchBillingFlow call, so a test can count buy attempts.
         */
        final List<BillingFlowParams> launched = new ArrayList<>();
        final List<SkuDetails> products = new ArrayList<>();

        OnlinePlay() throws Exception {
            for (String sku : Arrays.asList("ripple", "spin", "elite")) {
                // The price is "$" + sku length + ".99", so ripple, spin and elite cost $6.99,
                // $4.99 and $5.99; the micros value is the same for all three.
                products.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"$" + sku.length()
                        + ".99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"" + sku + "\",\"description\":\"d\"}"));
            }
        }

        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.OK); }
        /**
         * Records the request and reports OK without producing a purchase; tests then deliver the
         * purchase through onPurchasesUpdated themselves.
         */
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { launched.add(params); return result(BillingResponseCode.OK); }
        @Override @SuppressWarnings("deprecation") public Purchase.PurchasesResult queryPurchases(String type) { return null; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Acknowledgement succeeds at once, on the calling thread.
            acknowledged.add(params.getPurchaseToken());
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
        @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { }
        /**
         * Returns all three products whatever the query asks for.
         */
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { listener.onSkuDetailsResponse(result(BillingResponseCode.OK), products); }
        /**
         * Connection setup reports OK synchronously, so code waiting on it continues at once.
         */
        @Override public void startConnection(BillingClientStateListener listener) { listener.onBillingSetupFinished(result(BillingResponseCode.OK)); }
        @Override public boolean isReady() { return true; }
    }

    /** Puts the online Play answer in place of the screen's offline client and lets the screen load the products. */
    private static OnlinePlay goOnline(UpgradeActivity activity) throws Exception {
        OnlinePlay play = new OnlinePlay();
        // Reflection ties the tests to the private names billingClient and loadAllSKUs; renaming
        // either makes getDeclaredField or getDeclaredMethod throw.
        java.lang.reflect.Field client = UpgradeActivity.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        client.set(activity, play);
        java.lang.reflect.Method load = UpgradeActivity.class.getDeclaredMethod("loadAllSKUs");
        load.setAccessible(true);
        load.invoke(activity);
        // Lets the UI work posted by the product load run, such as the price labels.
        idle();
        return play;
    }


    @Test
    public void upgradeFromMenuShowsFreePlanAndOfflineBillingOffersNothingToBuy() throws Exception {
        signIn("ann");
        UpgradeActivity activity = openFromMenu();
        java.lang.reflect.Field client = UpgradeActivity.class.getDeclaredField("billingClient");
        client.setAccessible(true);
        BillingClient play = (BillingClient) client.get(activity);
        // The library's own client, which is never ready under Robolectric.
        assertEquals("com.android.billingclient.api.BillingClientImpl", play.getClass().getName());
        assertFalse(play.isReady());

        assertEquals("Current Subscription: FREE", ((TextView) activity.findViewById(R.id.tvCurrentPlan)).getText().toString());
        for (int id : new int[]{R.id.tvRipplePrice, R.id.tvSpinPrice, R.id.tvElitePrice}) {
            // With no products loaded, no price label gets its "/mo" suffix.
            assertFalse(((TextView) activity.findViewById(id)).getText().toString().contains("/mo"));
        }
        activity.findViewById(R.id.btnBuyElite).performClick();
        idle();
        // Buying while offline starts nothing and stores no plan.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs().contains("account_value"));
        assertFalse(prefs().contains("account_type"));
    }

    @Test
    public void purchaseReportedWhileBillingIsOfflineIsNotAcknowledgedSoTheAccountStaysFree() throws Exception {
        String uid = signIn("ann");
        UpgradeActivity activity = openFromMenu();

        // A completed purchase arrives, but the offline client cannot acknowledge it, so no plan
        // is stored, no dialog opens and no address is written.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                new ArrayList<>(Collections.singletonList(purchase("elite", 0))));
        idle();

        assertFalse(prefs().contains("account_value"));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(doc("wavers", uid).get("address"));
    }

    @Test
    public void elitePurchaseIsAcknowledgedStoredAndTheMailingAddressMergedIntoTheProfile() throws Exception {
        String uid = signIn("ann");
        UpgradeActivity activity = openFromMenu();
        OnlinePlay play = goOnline(activity);
        // Elite's price is $5.99 because "elite" has 5 letters.
        assertEquals("$5.99/mo", ((TextView) activity.findViewById(R.id.tvElitePrice)).getText().toString());

        activity.findViewById(R.id.btnBuyElite).performClick();
        assertEquals(1, play.launched.size());
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                new ArrayList<>(Collections.singletonList(purchase("elite", 0))));
        idle();

        // The purchase is acknowledged by its token before the plan is stored.
        assertEquals(Collections.singletonList("token-elite"), play.acknowledged);
        assertEquals("elite", prefs().getString("account_type", null));
        // An elite purchase stores account value 4.
        assertEquals(4, prefs().getInt("account_value", 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText address = findEditText(dialog.getWindow().getDecorView());
        // The address field is prefilled with the signed-in account's email before the user
        // replaces it.
        assertEquals("ann@example.com", address.getText().toString());
        address.setText("1 Wave Street, Springfield");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The address is merged into the waver document: the existing userName stays, so the write
        // does not replace the whole document.
        assertEquals("1 Wave Street, Springfield", doc("wavers", uid).getString("address"));
        assertEquals("ann", doc("wavers", uid).getString("userName"));
        assertEquals("Thank you for subscribing to EveryWaver Elite! Your address will be verified.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyCompletedPurchasesCountAndASpinPlanShowsAsCurrentWithoutAddressDialog() throws Exception {
        signIn("ann");
        UpgradeActivity activity = openFromMenu();
        OnlinePlay play = goOnline(activity);
        activity.findViewById(R.id.btnBuySpin).performClick();

        // A canceled result, a pending purchase (state 4) and a null list are each ignored, with
        // no acknowledgement and no stored plan; the null list must not throw.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED),
                new ArrayList<>(Collections.singletonList(purchase("spin", 0))));
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                new ArrayList<>(Collections.singletonList(purchase("spin", 4))));
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
        idle();
        assertTrue(play.acknowledged.isEmpty());
        assertFalse(prefs().contains("account_value"));

        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK),
                new ArrayList<>(Collections.singletonList(purchase("spin", 0))));
        idle();
        // A completed spin purchase stores account value 2 and, unlike elite, shows no address
        // dialog.
        assertEquals(2, prefs().getInt("account_value", 0));
        assertNull(ShadowDialog.getLatestDialog());

        // A fresh screen started with no extras reads the stored plan, so the current plan label
        // comes from the prefs.
        UpgradeActivity again = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        assertEquals("Current Subscription: SPIN", ((TextView) again.findViewById(R.id.tvCurrentPlan)).getText().toString());
    }
}
