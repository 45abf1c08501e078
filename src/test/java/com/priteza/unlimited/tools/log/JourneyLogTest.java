/*
 * Tests the journey log by seeding event documents straight into the store and opening
 * ProgressLogActivity, either from the main screen's tools tab or with a userid extra. It then
 * reads the rows of its hand-laid-out RecyclerView. The seeding helpers event, seedEvent and
 * photoUrl write documents in the shape the add forms produce. They are static, so the form and
 * detail tests reuse them along with awaitImage and onlyEvent. The tests cover ordering and
 * filtering, the empty state, read-only viewing of another user, the signed-out prompt, the add
 * chooser, and the 100-event cap, which holds for the default account and RIPPLE and is lifted for
 * SPIN.
 */
package com.priteza.unlimited.tools.log;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.priteza.unlimited.AccountType;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.ProgressDetailActivity;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.subscriptions.UpgradeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The journey log, its add chooser and the free log's limit. */
public class JourneyLogTest extends AppTestBase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000; the long literal keeps multiples
     * such as 3 * DAY in long arithmetic.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Bytes that photoUrl writes as the content of every seeded photo file; flag 0 is
     * Base64.DEFAULT.
     */
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    @After
    public void releaseGlide() {
        Glide.tearDown();
    }

    @Test
    public void toolsRowOpensOwnLogNewestFirstWithLabelsDatesAndPhotos() throws Exception {
        String uid = signIn("ann");
        long now = System.currentTimeMillis();
        // The dates put wash at now, wolf_start one day back and growth three days back, so
        // newest-first gives the order expected below.
        seedEvent(uid, "growth", "4 millimeters in 3 days", now - 3 * DAY, null);
        String photo = photoUrl(app, "wash.png");
        seedEvent(uid, "wash", "Plain", now, photo);
        seedEvent(uid, "wolf_start", "Started Wolf", now - DAY, null);
        // Another user's event and, below, an event without a type are seeded; the count of 3
        // shows the own log leaves out both.
        seedEvent("someone-else", "haircut", "Fade", now, null);
        Map<String, Object> incomplete = event(uid, "wash", "Plain", now - 2 * DAY, null);
        incomplete.remove("type");
        save("events", "incomplete", incomplete);

        // Row 5 of the tools list is the one that starts the log.
        Intent intent = openToolsRow(5);
        assertEquals(ProgressLogActivity.class.getName(), intent.getComponent().getClassName());
        ProgressLogActivity log = Robolectric.buildActivity(ProgressLogActivity.class, intent).setup().get();
        idle();

        assertEquals("Journey", log.getTitle().toString());
        assertEquals(View.VISIBLE, log.findViewById(R.id.btnAddToLog).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.tvNotificationsEmpty).getVisibility());
        RecyclerView rv = layOut(log);
        assertEquals(3, rv.getAdapter().getItemCount());
        // A row's label comes from the event type, so wolf_start shows as Wolf Started, while its
        // description is shown as stored.
        String[][] expected = {{"Wash", "Plain"}, {"Wolf Started", "Started Wolf"}, {"Growth", "4 millimeters in 3 days"}};
        for (int i = 0; i < 3; i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(expected[i][0], text(row, R.id.tvRewardName));
            assertEquals(expected[i][1], text(row, R.id.tvRewardDescription));
            assertNotNull(((ImageView) row.findViewById(R.id.ivEventIcon)).getDrawable());
        }
        // Only the oldest row's date is checked, in MM/dd/yyyy form.
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(now - 3 * DAY),
                text(rv.findViewHolderForAdapterPosition(2).itemView, R.id.tvEventDate));

        RecyclerView.ViewHolder first = rv.findViewHolderForAdapterPosition(0);
        ImageView photoView = first.itemView.findViewById(R.id.ivEventPhoto);
        // Glide loads the photo off the main thread, so the first row's image is polled for; the
        // second row has no imageurl and stays empty.
        assertNotNull(awaitImage(photoView));
        assertNull(((ImageView) rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivEventPhoto)).getDrawable());
        // A recycled row that next shows an event without a photo drops the one it showed.
        rv.getAdapter().bindViewHolder(first, 1);
        idle();
        assertNull(photoView.getDrawable());
    }

    @Test
    public void emptyLogShowsItsEmptyState() {
        String uid = signIn("ann");
        ProgressLogActivity log = openLog(uid).get();
        assertEquals(View.VISIBLE, log.findViewById(R.id.tvNotificationsEmpty).getVisibility());
        assertEquals(View.VISIBLE, log.findViewById(R.id.ivLogEmpty).getVisibility());
        assertEquals(View.GONE, log.findViewById(R.id.rvNotifications).getVisibility());
    }

    @Test
    public void anotherUsersLogIsReadOnly() {
        signIn("ann");
        // The viewer is ann while the log and its event belong to bob.
        String eventId = seedEvent("bob", "haircut", "Fade", System.currentTimeMillis(), null);
        ProgressLogActivity log = openLog("bob").get();
        assertEquals(View.GONE, log.findViewById(R.id.btnAddToLog).getVisibility());

        RecyclerView rv = layOut(log);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(log).getNextStartedActivity();
        assertEquals(ProgressDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The click hands the detail screen the event's document id and the log owner's id, not
        // the viewer's.
        assertEquals(eventId, detail.getStringExtra("EVENT_ID"));
        assertEquals("bob", detail.getStringExtra("userid"));

        ProgressDetailActivity screen = Robolectric.buildActivity(ProgressDetailActivity.class, detail).setup().get();
        idle();
        // On this screen the haircut type reads Hair Cut.
        assertEquals("Hair Cut", ((TextView) screen.findViewById(R.id.tvRewardName)).getText().toString());
        // A viewer who is not the owner gets no delete menu item, a hidden save button and a photo
        // view that cannot be tapped.
        assertNull(((androidx.appcompat.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_settings));
        assertEquals(View.GONE, screen.findViewById(R.id.btnSaveProgress).getVisibility());
        assertFalse(screen.findViewById(R.id.ivEventPhoto).isEnabled());
    }

    @Test
    public void signedOutToolRowsAskForAnAccount() {
        // Nobody is signed in here, so rows 3 and 5 each start nothing and show the account prompt
        // instead.
        for (int row : new int[]{3, 5}) {
            assertNull(openToolsRow(row));
            androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Log in or create an account"));
        }
    }

    @Test
    public void chooserOpensEachFormAndTheNewEventShowsOnReturn() {
        String uid = signIn("ann");
        ActivityController<ProgressLogActivity> controller = openLog(uid);
        ProgressLogActivity log = controller.get();
        String[] types = {"growth", "brush_session", "wash", "haircut", "wolf", "rag"};
        // Chooser row i must start the form with types[i], in the order growth, brush_session,
        // wash, haircut, wolf, rag.
        for (int i = 0; i < types.length; i++) {
            log.findViewById(R.id.btnAddToLog).performClick();
            idle();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Add a new event", shadowOf(chooser).getTitle().toString());
            ListView rows = chooser.getListView();
            assertEquals(6, rows.getAdapter().getCount());
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            idle();
            Intent form = shadowOf(log).getNextStartedActivity();
            assertEquals(AddEventActivity.class.getName(), form.getComponent().getClassName());
            assertEquals(types[i], form.getStringExtra("EVENT_TYPE"));
            // Only the growth form is actually filled and saved, with a length but no picked date.
            if (i == 0) {
                AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, form).setup().get();
                idle();
                ((TextView) add.findViewById(R.id.etLength)).setText("6");
                add.findViewById(R.id.btnLogBrushSession).performClick();
                idle();
                assertTrue(add.isFinishing());
            }
        }
        // Pausing and resuming the still-open log makes it show the event written while the form
        // was in front.
        controller.pause().resume();
        idle();
        RecyclerView rv = layOut(log);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Growth", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvRewardName));
        // With no date picked the day count is 0, and the unit left in place is millimeters.
        assertEquals("6 millimeters in 0 days", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvRewardDescription));
    }

    @Test
    public void freeAndRippleLogsOfAHundredEventsGetTheUpsellSpinDoesNot() {
        String uid = signIn("ann");
        long now = System.currentTimeMillis();
        // Washes one second apart with the lowest index newest; 101 is one past the cap of 100.
        for (int i = 0; i < 101; i++) seedEvent(uid, "wash", "Plain " + i, now - i * 1000L, null);

        ProgressLogActivity log = openLog(uid).get();
        // The capped log lists only 100 of the 101.
        assertEquals(100, layOut(log).getAdapter().getItemCount());
        log.findViewById(R.id.btnAddToLog).performClick();
        idle();
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Free Journey Limit Reached", ((TextView) upsell.findViewById(R.id.tvUpsellDialogTitle)).getText().toString());
        upsell.findViewById(R.id.btnUpgrade).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());

        // RIPPLE keeps the cap: tapping add again shows the upsell.
        setAccount(AccountType.RIPPLE);
        log = openLog(uid).get();
        log.findViewById(R.id.btnAddToLog).performClick();
        idle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvUpsellDialogTitle));

        // SPIN lifts the cap: all 101 rows show and add opens the normal chooser.
        setAccount(AccountType.SPIN);
        log = openLog(uid).get();
        assertEquals(101, layOut(log).getAdapter().getItemCount());
        log.findViewById(R.id.btnAddToLog).performClick();
        idle();
        assertEquals("Add a new event", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Clicks the tools tab's row as a person does; returns the activity it starts (null if none). */
    private Intent openToolsRow(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Tab index 4, the fifth tab, holds the tools list; tabLayout is static on MainActivity.
        MainActivity.tabLayout.getTabAt(4).select();
        idle();
        ListView tools = main.findViewById(R.id.toolsListView);
        tools.performItemClick(tools.getAdapter().getView(row, null, tools), row, row);
        idle();
        // Null when the click started nothing, as in the signed-out case where a dialog shows
        // instead.
        return shadowOf(main).getNextStartedActivity();
    }

    private ActivityController<ProgressLogActivity> openLog(String userId) {
        Intent intent = new Intent(app, ProgressLogActivity.class).putExtra("userid", userId);
        // The controller is returned, not just the activity, so a test can pause and resume the
        // log.
        ActivityController<ProgressLogActivity> controller = Robolectric.buildActivity(ProgressLogActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static RecyclerView layOut(ProgressLogActivity log) {
        RecyclerView rv = log.findViewById(R.id.rvNotifications);
        // The list is measured and laid out by hand so that findViewHolderForAdapterPosition has
        // bound holders to return. The width is exactly 1080 px and the height at most 1920 × 40 =
        // 76,800 px, room for the rows inspected here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920 * 40, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 1920 * 40);
        return rv;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds an event in the shape the add forms write, with timeofday always empty. imageurl is
     * added only for a non-null url, so a seeded event without a photo has no imageurl key at all.
     */
    static Map<String, Object> event(String userId, String type, String description, Long date, String imageUrl) {
        Map<String, Object> event = new HashMap<>();
        event.put("userid", userId);
        event.put("type", type);
        event.put("description", description);
        event.put("date", date);
        event.put("timeofday", "");
        if (imageUrl != null) event.put("imageurl", imageUrl);
        return event;
    }

    /** Seeds an event as the add forms write it (plus imageurl, as the event screen merges it). */
    static String seedEvent(String userId, String type, String description, Long date, String imageUrl) {
        // document() makes a fresh id on the client without writing, so the id is known before the
        // save and can be returned for later lookups.
        String id = FirebaseFirestore.getInstance().collection("events").document().getId();
        save("events", id, event(userId, type, description, date, imageUrl));
        return id;
    }

    static String photoUrl(android.content.Context context, String name) throws IOException {
        // The name may include a subfolder; FileOutputStream creates no folders, so that folder
        // must already exist.
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PNG);
        }
        // Returns a file: Uri string, the form that both the seeded imageurl and the test's pick
        // result use.
        return android.net.Uri.fromFile(file).toString();
    }

    /** Glide decodes off the main thread: idles until the view shows a picture or time runs out. */
    static android.graphics.drawable.Drawable awaitImage(ImageView view) throws InterruptedException {
        // Up to 100 rounds of idling plus a 50 ms sleep, about 5 s in all; a drawable that is not
        // a BitmapDrawable does not count as loaded.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); i++) {
            idle();
            Thread.sleep(50);
        }
        // Null when time ran out, so callers assert that the result is non-null.
        return view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable ? view.getDrawable() : null;
    }

    static QueryDocumentSnapshot onlyEvent() {
        // Fails unless the events collection holds exactly one document, then returns that one.
        assertEquals(1, docs("events").size());
        return docs("events").get(0);
    }
}
