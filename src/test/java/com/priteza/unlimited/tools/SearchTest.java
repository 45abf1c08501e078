/*
 * Checks the search screen. Four wavers are stored and the activity lists them. type() sets the
 * query and polls until the asynchronously filtered adapter reaches the expected row count, then
 * lays the list out so rows can be read. A signed-in user tapping a row starts the profile
 * activity with that waver's document id, while a guest gets a sign-in dialog instead. One test
 * drives the adapter's Filter directly, with no activity.
 */
package com.priteza.unlimited.tools;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.model.Waver;
import com.priteza.unlimited.profile.ProfileActivity;
import com.priteza.unlimited.tools.search.SearchActivity;
import com.priteza.unlimited.tools.search.SearchAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Search: wavers whose username holds the typed text, a row opens the profile, guests are asked to sign in. */
public class SearchTest extends AppTestBase {
    private SearchActivity activity;
    private RecyclerView rv;

    /**
     * A null firstName leaves both name fields out of the stored map, and a null imageUrl leaves
     * that field out, so tests can check rows for wavers missing them.
     */
    private static void waver(String id, String userName, String firstName, String imageUrl) {
        Map<String, Object> w = new HashMap<>();
        w.put("userName", userName);
        if (firstName != null) {
            w.put("firstName", firstName);
            w.put("lastName", "Last");
        }
        if (imageUrl != null) w.put("imageUrl", imageUrl);
        save("wavers", id, w);
    }

    /**
     * Only "spinner" lacks "wave" in its username, yet the tests expect three rows for an empty
     * query and two for "WAVE". The waver saved without an imageUrl, "waveless", is therefore
     * expected never to be listed.
     */
    private void open() {
        waver("kid-id", "wavekid", "Kid", "file:///k.png");
        waver("master-id", "wavemaster", null, "file:///m.png");
        waver("spin-id", "spinner", "Spin", "file:///s.png");
        waver("bare-id", "waveless", "Bare", null);
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        idle();
        rv = activity.findViewById(R.id.rvWavers);
    }

    /** Types into the search field; the adapter's Filter works on its own thread, then posts to the main looper. */
    private void type(String query, int expectedRows) throws InterruptedException {
        SearchView searchView = activity.findViewById(R.id.searchView);
        // Passing false sets the text without submitting it, so only the filter reacts.
        searchView.setQuery(query, false);
        // Polls up to 200 times with 10 ms sleeps, about two seconds in all, and stops as soon as
        // the count matches. The assertion after it names the query if the count never arrives.
        for (int i = 0; i < 200 && rv.getAdapter().getItemCount() != expectedRows; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(query, expectedRows, rv.getAdapter().getItemCount());
        // Laying the list out makes RecyclerView bind holders for the visible rows, which text()
        // and the row clicks depend on.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    private String text(int pos, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void typedTextFiltersByUsernameAndARowOpensTheProfile() throws Exception {
        signIn("searcher");
        open();
        assertEquals("Search", activity.getTitle().toString());
        type("", 3);
        // "WAVE" in upper case is expected to match the lower-case "wavekid" and "wavemaster", so
        // matching ignores case.
        type("WAVE", 2);
        assertEquals("wavekid", text(0, R.id.tvUsername));
        assertEquals("Kid Last", text(0, R.id.tvFullName));
        assertEquals("wavemaster", text(1, R.id.tvUsername));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The extra carries the id the waver was saved under, not its username.
        assertEquals("master-id", profile.getStringExtra("profile_id"));
        // Narrowing to "wav" and clearing again must still give the same counts after a row has
        // been opened.
        type("wav", 2);
        type("", 3);
    }

    @Test
    public void aRowReboundForAWaverWithoutNamesShowsNoOldFullName() throws Exception {
        signIn("searcher");
        open();
        // "spinner" first binds the single row with a full name, so the next query rebinds that
        // same position for a waver stored without names.
        type("spinner", 1);
        assertEquals("Spin Last", text(0, R.id.tvFullName));
        type("wavemaster", 1);
        assertEquals("wavemaster", text(0, R.id.tvUsername));
        // An empty full name shows the rebound row was cleared rather than keeping "Spin Last"
        // from the earlier bind.
        assertEquals("", text(0, R.id.tvFullName));
    }

    @Test
    public void guestTappingARowGetsAccountRequired() throws Exception {
        // No signIn call is made, so the screen runs as a guest.
        open();
        type("", 3);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // A guest's tap starts no activity. The dialog is an AppCompat one, so it comes from
        // ShadowDialog and its title is read by the AppCompat alertTitle id.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Account Required",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Log in or create an account to view this waver's profile",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aWaverWithoutAUsernameMatchesNoQuery() throws Exception {
        java.util.List<Waver> wavers = new java.util.ArrayList<>();
        wavers.add(new Waver("kid-id", "wavekid", "360"));
        wavers.add(new Waver("none-id", null, "360"));
        // Built straight on the application context with one waver whose username is null, to show
        // the filter skips it instead of matching it.
        SearchAdapter adapter = new SearchAdapter(app, wavers);
        adapter.getFilter().filter("wave");
        // The same polling as type() is needed, since the Filter delivers its results
        // asynchronously even without an activity.
        for (int i = 0; i < 200 && adapter.getItemCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, adapter.getItemCount());
        assertEquals("kid-id", adapter.getID(0));
    }
}
