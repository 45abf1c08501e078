/*
 * Opens MainActivity on its tools tab, clicks list rows by position and reads the intent each
 * click starts. openToolsTab() runs after the test's signIn or setAccount calls, and it drains
 * intents already started so clickRow() returns only the one its own click causes, or null when
 * the click starts nothing. Rows behind sign-in or account gates show a dialog instead, and the
 * tests press its button to follow where it leads. Row positions used directly (3, 5, 11, 12, 14)
 * follow the order checked in the first test.
 */
package com.priteza.unlimited.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.priteza.unlimited.AccountType;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.onboarding.OnboardingActivity;
import com.priteza.unlimited.profile.EditPhotoActivity;
import com.priteza.unlimited.providers.fav.ui.SavedActivity;
import com.priteza.unlimited.providers.woocommerce.ui.ShopActivity;
import com.priteza.unlimited.providers.wordpress.ui.WordpressActivity;
import com.priteza.unlimited.subscriptions.UpgradeActivity;
import com.priteza.unlimited.swim.SwimActivity;
import com.priteza.unlimited.tools.ambassador.AmbassadorActivity;
import com.priteza.unlimited.tools.brushsession.BrushSessionActivity;
import com.priteza.unlimited.tools.log.ProgressLogActivity;
import com.priteza.unlimited.tools.magazine.MagazineActivity;
import com.priteza.unlimited.tools.rankings.RankingsActivity;
import com.priteza.unlimited.tools.rewards.RewardsActivity;
import com.priteza.unlimited.tools.search.SearchActivity;
import com.priteza.unlimited.tools.wolftracker.WolfTrackerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tools tab (MainActivity tab 4, MenuFragment): its 18 rows, the sign-in gates and the paid gate of Get Featured. */
public class MenuFragmentTest extends AppTestBase {
    /**
     * Set by openToolsTab() and used by clickRow() and the assertions.
     */
    private MainActivity activity;
    private ListView list;

    private void openToolsTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Tab index 4 holds the tools list.
        activity.<com.google.android.material.tabs.TabLayout>findViewById(R.id.tabLayout).getTabAt(4).select();
        idle();
        list = activity.findViewById(R.id.toolsListView);
        // Empties the queue of started intents, discarding any started while the main screen
        // opened.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    private Intent clickRow(int pos) {
        // A row view built fresh from the adapter is enough for performItemClick, which calls the
        // list's item click listener; the position also serves as the row id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachRowOpensWhatItsTitleNames() {
        String uid = signIn("menuwaver");
        // A signed-in SPIN account passes the sign-in gates and the paid gate of Get Featured, so
        // every row starts an intent.
        setAccount(AccountType.SPIN);
        openToolsTab();
        // Each pair gives the title expected at that position and what its click should start: a
        // class, a URL opened with ACTION_VIEW, ACTION_PICK for the photo picker, or
        // ACTION_CHOOSER for sharing.
        Object[][] rows = {
                {"Rankings", RankingsActivity.class}, {"Explore", SwimActivity.class}, {"Search", SearchActivity.class},
                {"Brush Session", BrushSessionActivity.class}, {"Wolf Tracker", WolfTrackerActivity.class},
                {"Journey", ProgressLogActivity.class}, {"Stories", WordpressActivity.class},
                {"Library", MagazineActivity.class}, {"Shop", ShopActivity.class},
                {"Points and Badges", RewardsActivity.class}, {"Browse", "http://www.exampleapp.example"},
                {"Get Featured", AmbassadorActivity.class}, {"Studio", Intent.ACTION_PICK},
                {"Share ExampleApp!", Intent.ACTION_CHOOSER}, {"Instagram", "http://instagram.com/exampleapp"},
                {"Twitter", "https://twitter.com/exampleapp"}, {"Upgrades", UpgradeActivity.class},
                {"Saved", SavedActivity.class}};
        // The row count must equal the table length, so adding or removing a row fails here before
        // any title check.
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.tvToolName);
            assertEquals(rows[i][0], title.getText().toString());
            Intent started = clickRow(i);
            Object want = rows[i][1];
            if (want instanceof Class) {
                assertEquals("row " + i, ((Class<?>) want).getName(), started.getComponent().getClassName());
            } else if (Intent.ACTION_PICK.equals(want)) {
                assertEquals(Intent.ACTION_PICK, started.getAction());
                assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.getData());
            } else if (Intent.ACTION_CHOOSER.equals(want)) {
                // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, shared.getAction());
                assertEquals("www.exampleapp.example/download", shared.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertEquals("row " + i, Intent.ACTION_VIEW, started.getAction());
                assertEquals(want, started.getDataString());
            }
            // Row 3, Brush Session, must set FLAG_ACTIVITY_CLEAR_TOP; row 5, Journey, carries the
            // signed-in uid; row 14 is bound to a named app package.
            if (i == 3) assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            if (i == 5) assertEquals(uid, started.getStringExtra("userid"));
            if (i == 14) assertEquals("com.instagram.android", started.getPackage());
        }
    }

    @Test
    public void studioOpensTheEditorWithThePickedPhotoOncePerPick() {
        signIn("studiowaver");
        openToolsTab();
        for (int pick = 0; pick < 2; pick++) {
            // Row 12 is Studio; its pick intent is the one the result is delivered against.
            Intent pickIntent = clickRow(12);
            Uri photo = Uri.parse("file:///photo" + pick + ".jpg");
            // Delivers the picked photo back as though the picker returned it.
            shadowOf(activity).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().setData(photo));
            idle();
            Intent editor = shadowOf(activity).getNextStartedActivity();
            assertEquals(EditPhotoActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(photo.toString(), editor.getStringExtra("photoUri"));
            // No second intent may follow, so each of the two picks starts the editor just once.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void guestGetsAccountRequiredForBrushSessionAndJourney() {
        // No signIn call, so the tab opens for a guest.
        openToolsTab();
        String[] messages = {"Log in or create an account to start a brush session",
                "Log in or create an account to keep track of your hair journey"};
        int[] rows = {3, 5};
        for (int i = 0; i < rows.length; i++) {
            // Guest clicks on Brush Session and Journey start nothing directly; an account dialog
            // appears instead, with a message per row.
            assertNull(clickRow(rows[i]));
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(messages[i], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(OnboardingActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void freeAccountGetsTheUpsellForGetFeaturedAndItsButtonOpensUpgrades() {
        signIn("freewaver");
        openToolsTab();
        // This user gets no setAccount call; row 11, Get Featured, starts nothing and shows the
        // upsell.
        assertNull(clickRow(11));
        // The upsell is a platform AlertDialog, found with ShadowAlertDialog rather than the
        // androidx dialog used for sign-in prompts.
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(upsell.isShowing());
        assertEquals("Feature Locked", ((TextView) upsell.findViewById(R.id.tvUpsellDialogTitle)).getText().toString());
        upsell.findViewById(R.id.btnUpgrade).performClick();
        idle();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening Upgrades leaves the main screen running.
        assertFalse(activity.isFinishing());
    }
}
