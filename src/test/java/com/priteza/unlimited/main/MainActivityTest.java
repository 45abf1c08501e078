/*
 * Robolectric tests for MainActivity and the static state on App and MainActivity. Every launch
 * goes through start(), so tab tints are settled before any check. The tests cover tab tinting and
 * the profile photo's visibility, the Firestore profile and rating sync on launch, the
 * session-point write when the activity is destroyed, the brush-session snackbar, the pager
 * adapter and sound player release. Documents are seeded before launch with the base class helpers
 * and the update and ratedPost wrappers. Results are read back from shared preferences, Firestore
 * documents and static fields. Static fields such as App.brushSessionActive and
 * MainActivity.sessionPoints are assigned directly, and only before start() when launch-time code
 * must see them.
 */
package com.priteza.unlimited.main;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.tools.brushsession.BrushSessionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    /**
     * Runs the activity through create, start and resume with setup(), then advances the clock 200
     * ms, which is past the delayed tint, so the tint assertions do not race it.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(Duration.ofMillis(200)); // the first tab is tinted after 100 ms
        return controller;
    }

    /**
     * Builds the filter expected on tab icons, the resolved color in SRC_IN mode; the assertions
     * compare it with the icon's filter by equals.
     */
    private PorterDuffColorFilter tint(int colorRes) {
        return new PorterDuffColorFilter(ContextCompat.getColor(app, colorRes), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Merges fields into an existing document and blocks until the write ends; a Firestore update
     * fails on a missing document, so it is only used on documents seeded earlier.
     */
    private static void update(String collection, String id, Map<String, Object> data) {
        await(FirebaseFirestore.getInstance().collection(collection).document(id).update(data));
    }

    /**
     * Seeds a post owned by owner, overwrites its rates_array_integers with the given ratings and
     * returns the post id; for example ratedPost(uid, 5, 3) stores [5, 3].
     */
    private static String ratedPost(String owner, Integer... ratings) {
        String id = seedPost(owner, owner, "photo", "file:///" + owner + ".png");
        Map<String, Object> data = new HashMap<>();
        data.put("rates_array_integers", Arrays.asList(ratings));
        update("post", id, data);
        return id;
    }

    @Test
    public void launcherOpensMainActivityWithFiveTintedTabsAndProfilePhotoOnlyOnToolsTab() {
        MainActivity activity = start().get();
        assertTrue(app instanceof App);
        assertSame(activity, MainActivity.context); // the brush session's sounds and receiver use it
        assertNotNull(App.digitalFont);
        // A fresh launch starts with no cached likes or ratings.
        assertTrue(App.likes.isEmpty() && App.ratings.isEmpty());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) assertNotNull(tabs.getTabAt(i).getIcon());
        assertEquals(0, tabs.getSelectedTabPosition());
        // Tab 0 is selected at launch, so it gets the app icon color while tab 4 gets the
        // unselected color.
        assertEquals(tint(R.color.appIconColor), tabs.getTabAt(0).getIcon().getColorFilter());
        assertEquals(tint(R.color.unselectedTabColor), tabs.getTabAt(4).getIcon().getColorFilter());
        View photo = activity.findViewById(R.id.ivProfilePhoto);
        assertEquals(View.GONE, photo.getVisibility());

        // Selecting tab 4 swaps the two tints and reveals the photo; idle lets the work queued by
        // the tab change run first.
        tabs.getTabAt(4).select();
        idle();
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(tint(R.color.appIconColor), tabs.getTabAt(4).getIcon().getColorFilter());
        assertEquals(tint(R.color.unselectedTabColor), tabs.getTabAt(0).getIcon().getColorFilter());

        // Moving to any other tab hides the photo again.
        tabs.getTabAt(2).select();
        idle();
        assertEquals(View.GONE, photo.getVisibility());
    }

    @Test
    public void startSignedInSyncsProfileRatingAverageAndMessagingToken() {
        String uid = signIn("ann");
        Map<String, Object> profile = new HashMap<>();
        profile.put("instagram", "ann_ig");
        profile.put("imageUrl", "file:///ann.png");
        profile.put("points", 42L);
        // Merged onto the waver document that signIn leaves for this user.
        update("wavers", uid, profile);
        // Two posts by this user with ratings 5, 3 and 4, and one by another owner rated 1. The
        // expected average is (5 + 3 + 4) / 3 = 4.0, and ratings_received is {3, 4, 5} without the
        // 1.
        ratedPost(uid, 5, 3);
        ratedPost(uid, 4);
        ratedPost("someone", 1);

        start();

        // Name and pattern values come from the profile signIn seeds, not from the fields merged
        // above.
        assertEquals("Firstann", prefs().getString("first_name", null));
        assertEquals("Last", prefs().getString("last_name", null));
        assertEquals("360", prefs().getString("wave_pattern", null));
        assertEquals("ann_ig", prefs().getString("instagram_username", null));
        assertEquals("file:///ann.png", prefs().getString("profile_photo_url", null));
        assertEquals(uid, prefs().getString("user_id", null));
        assertEquals(42L, MainActivity.totalPoints);
        DocumentSnapshot waver = doc("wavers", uid);
        assertEquals(4.0, ((Number) waver.get("averageRating")).doubleValue(), 1e-9);
        // Sorted copy, since ratings gathered across posts have no fixed order; Firestore hands
        // integers back as Long, hence 3L.
        List<Object> received = new ArrayList<>((List<?>) waver.get("ratings_received"));
        received.sort(null);
        assertEquals(Arrays.asList(3L, 4L, 5L), received);
        // The token fetched again must match what launch wrote to the waver document and to both
        // preference stores.
        String token = await(FirebaseMessaging.getInstance().getToken());
        assertEquals(token, waver.getString("token"));
        assertEquals("free", waver.getString("accountType"));
        assertEquals("ann@example.com", waver.getString("email"));
        assertEquals(token, prefs().getString("user_token", null));
        assertEquals(token, app.getSharedPreferences("user_token", 0).getString("token", null));
    }

    @Test
    public void noRatingsAverageZeroAndLeavingAddsSessionPointsOnlyWhenSignedIn() {
        String uid = signIn("bo");
        // A post with no ratings, so the average must come out as 0.0.
        seedPost(uid, "bo", "photo", "file:///bo.png");
        ActivityController<MainActivity> controller = start();
        assertEquals(0.0, ((Number) doc("wavers", uid).get("averageRating")).doubleValue(), 0);

        // The static counter is set directly; destroying the activity adds it to points and resets
        // it to 0.
        MainActivity.sessionPoints = 5;
        controller.pause().stop().destroy();
        idle();
        assertEquals(5L, (long) doc("wavers", uid).getLong("points"));
        assertEquals(0, MainActivity.sessionPoints);

        // Signed out, the 3 points are not written, so points stay at 5.
        FirebaseAuth.getInstance().signOut();
        MainActivity.sessionPoints = 3;
        start().pause().stop().destroy();
        idle();
        assertEquals(5L, (long) doc("wavers", uid).getLong("points"));
    }

    @Test
    public void runningBrushSessionShowsSnackbarWhoseResumeOpensTheSession() {
        // Set before start() so the check made at launch sees a running session.
        App.brushSessionActive = true;
        MainActivity activity = start().get();
        View root = activity.getWindow().getDecorView();
        TextView text = root.findViewById(R.id.snackbar_text);
        assertEquals("Brush Session Active", text.getText().toString());
        // The snackbar action must start BrushSessionActivity; the shadow records the intent
        // instead of launching it.
        root.findViewById(R.id.snackbar_action).performClick();
        assertEquals(BrushSessionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // The adapter hands back the home page the pager shows.
    @Test
    public void adapterGivesTheShownHomePage() {
        MainActivity activity = start().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // isAdded shows that the returned fragment is the attached one, not just any instance.
        assertTrue(((MainFragmentAdapter) pager.getAdapter()).getHomeFragment().isAdded());
    }

    // A new sound releases the player of the one before.
    @Test
    public void aNewSoundReleasesThePreviousPlayer() {
        // App's static sound helpers run without an activity, and App.mediaPlayer holds the latest
        // player.
        App.playLikeSound(app);
        MediaPlayer like = App.mediaPlayer;
        App.playRateSound(app);
        // END is the state the shadow reports after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(like).getState());
    }
}
