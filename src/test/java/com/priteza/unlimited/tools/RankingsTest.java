/*
 * Seeds seven waver documents, opens RankingsActivity and reads its rows, checking who is listed,
 * how each of the four sorts orders them, the highlighted own row and the profile a row opens.
 * ranked() writes one document whose ratings list repeats a single value count times, so counts
 * and cumulative scores are easy to derive by hand. row() measures and lays out the list before
 * every lookup so holders follow the current order after a sort. A last test drives
 * RankingsAdapter's filter directly, with no activity.
 */
package com.priteza.unlimited.tools;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.model.Waver;
import com.priteza.unlimited.profile.ProfileActivity;
import com.priteza.unlimited.tools.rankings.RankingsActivity;
import com.priteza.unlimited.tools.rankings.RankingsAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Rankings: who is listed, the four sorts, the own row, and the profile a row opens. */
public class RankingsTest extends AppTestBase {
    private RankingsActivity activity;
    private RecyclerView rv;

    private static void ranked(String id, String userName, double average, int count, long rating, long points, String imageUrl) {
        Map<String, Object> w = new HashMap<>();
        // Leaving userName out entirely is how a waver without a name is seeded.
        if (userName != null) w.put("userName", userName);
        w.put("firstName", "F" + id);
        w.put("lastName", "L");
        w.put("imageUrl", imageUrl);
        w.put("averageRating", average);
        List<Object> ratings = new ArrayList<>();
        // count copies of rating, e.g. bravo gets 30 fives, for a cumulative score of 150.
        for (int i = 0; i < count; i++) ratings.add(rating);
        w.put("ratings_received", ratings);
        w.put("points", points);
        save("wavers", id, w);
    }

    /** alpha (4.5, 21 x 4, 10 points), bravo (3.5, 30 x 5, 500), and the signed-in charlie (4.0, 25 x 3, 50); four left out. */
    private String seed(boolean signedIn) {
        // A guest run stores charlie under a fixed id, since there is no uid.
        String me = signedIn ? signIn("charlie") : "charlie-id";
        ranked(me, "charlie", 4.0, 25, 3, 50, "file:///c.png");
        ranked("alpha-id", "alpha", 4.5, 21, 4, 10, "file:///a.png");
        ranked("bravo-id", "bravo", 3.5, 30, 5, 500, "file:///b.png");
        // Each of these four differs from the listed three in one field: an average of 2.9, only
        // 20 ratings, an empty image URL or no userName; the tests expect all of them left out.
        ranked("low-id", "lowavg", 2.9, 30, 3, 900, "file:///l.png");
        ranked("few-id", "fewratings", 5.0, 20, 5, 900, "file:///f.png");
        ranked("noimage-id", "noimage", 5.0, 30, 5, 900, "");
        ranked("noname-id", null, 5.0, 30, 5, 900, "file:///n.png");
        return me;
    }

    private void open() {
        activity = Robolectric.buildActivity(RankingsActivity.class).setup().get();
        idle();
        rv = activity.findViewById(R.id.rvWavers);
    }

    private View row(int pos) {
        // Repeated on every lookup so holders reflect any sort applied since the last layout.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private String text(int pos, int id) {
        return ((TextView) row(pos).findViewById(id)).getText().toString();
    }

    @Test
    public void topRatedListsOnlyEligibleWaversMarksOwnRowAndOpensProfile() {
        seed(true);
        open();
        assertEquals("Top Rated", activity.getTitle().toString());
        assertEquals(3, rv.getAdapter().getItemCount());
        String[] names = {"alpha", "charlie", "bravo"};
        // Top Rated shows the average with two decimals, so 4.5 appears as 4.50.
        String[] stats = {"4.50", "4.00", "3.50"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], text(i, R.id.tvUsername));
            assertEquals(stats[i], text(i, R.id.tvAccountType));
        }
        // The first position shows a fixed marker string.
        assertEquals("\uD83E\uDD47", text(0, R.id.tvPosition));
        int green = ContextCompat.getColor(activity, R.color.green_my_ranking);
        // Charlie, the signed-in waver, sits at position 1 in Top Rated and gets the green
        // own-ranking background.
        assertEquals(green, ((ColorDrawable) row(1).findViewById(R.id.layout).getBackground()).getColor());
        row(0).performClick();
        idle();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("alpha-id", profile.getStringExtra("profile_id"));
    }

    @Test
    public void eachSortReordersAndRowsStillOpenProfiles() {
        String me = seed(true);
        open();
        // Each entry holds the dialog button, the resulting title, the expected order and the top
        // row's stat. Most Rated sorts by ratings count (30, 25, 21), Top Scorers by count times
        // rating (bravo 30 x 5 = 150, alpha 21 x 4 = 84, charlie 25 x 3 = 75), Most Points by
        // points (500, 50, 10); Top Rated comes last and restores the first order.
        Object[][] sorts = {
                {R.id.btnMostRated, "Most Rated", new String[]{"bravo", "charlie", "alpha"}, "30"},
                {R.id.btnCumulativeScore, "Top Scorers", new String[]{"bravo", "alpha", "charlie"}, "150"},
                {R.id.btnPoints, "Most Points", new String[]{"bravo", "charlie", "alpha"}, "500"},
                {R.id.btnTopRated, "Top Rated", new String[]{"alpha", "charlie", "bravo"}, "4.50"}};
        for (Object[] sort : sorts) {
            // The filter menu item opens the sort dialog whose button is clicked next.
            shadowOf(activity).clickMenuItem(R.id.menu_filter);
            idle();
            ShadowDialog.getLatestDialog().findViewById((Integer) sort[0]).performClick();
            idle();
            assertEquals(sort[1], activity.getTitle().toString());
            String[] names = (String[]) sort[2];
            for (int i = 0; i < 3; i++) assertEquals(names[i], text(i, R.id.tvUsername));
            assertEquals(sort[3], text(0, R.id.tvAccountType));
            row(2).performClick();
            idle();
            Intent profile = shadowOf(activity).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
            // Charlie's id is the signed-in uid; the others were seeded as name plus -id.
            assertEquals(names[2].equals("charlie") ? me : names[2] + "-id", profile.getStringExtra("profile_id"));
        }
    }

    @Test
    public void guestTappingARowGetsAccountRequired() {
        seed(false);
        open();
        row(0).performClick();
        idle();
        // A guest tap starts no profile and shows an account dialog instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Log in or create an account to view this waver's profile",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Dismissing with the negative button must also start nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void filterSearchesEveryWaverSoAShorterQueryBringsRowsBack() throws Exception {
        List<Waver> wavers = new ArrayList<>();
        // Ids are built by string concatenation, so the null-named waver gets id null-id and keeps
        // a null name.
        for (String name : new String[]{"wavekid", "wavemaster", null}) wavers.add(new Waver(name + "-id", name, "360"));
        RankingsAdapter adapter = new RankingsAdapter(app, wavers, "top");
        // wavem matches one name, wave both named ones and the empty query all three, so narrowing
        // then widening shows rows come back from the full list.
        for (Object[] step : new Object[][]{{"wavem", 1}, {"wave", 2}, {"", 3}}) {
            adapter.getFilter().filter((String) step[0]);
            // The result can arrive later, so this polls up to 200 times at 10 ms, idling each
            // time, until the count matches.
            for (int i = 0; i < 200 && adapter.getItemCount() != (int) step[1]; i++) {
                Thread.sleep(10);
                idle();
            }
            // The query is the assertion message, naming the step that failed.
            assertEquals((String) step[0], step[1], adapter.getItemCount());
        }
    }
}
