/*
 * Robolectric tests that drive the profile screen through real activity lifecycles against the
 * test Firestore. Each test seeds documents with update, seedWaver and seedPost, and opens screens
 * with Robolectric. It drains the main looper with idle so Firestore callbacks land, then reads
 * the header and rows from RecyclerViews. Adapter position 0 of the posts list is always the
 * header view holder. A RecyclerView only creates view holders after it is measured and laid out,
 * so rv and rows call layout before findViewHolderForAdapterPosition is used.
 */
package com.priteza.unlimited.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.PushTestHooks;
import com.google.firebase.messaging.StandInPushServer;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.battle.CreateBattleActivity;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Waver;
import com.priteza.unlimited.onboarding.OnboardingActivity;
import com.priteza.unlimited.tools.log.ProgressLogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen, follow/unfollow, the followers lists and the options sheet. */
public class ProfileTest extends AppTestBase {

    @Test
    public void toolbarPhotoOpensOwnProfileWithHeaderAndPosts() {
        // signIn returns the signed-in uid, which is also the id of that user's waver document.
        String me = signIn("ann");
        // Without a first name, last name and photo in the prefs, the own profile opens a settings
        // nag dialog, as the next test shows.
        completeProfilePrefs();
        update("wavers", me, "followers", list("bob-uid"), "following", list("bob-uid", "cat-uid"));
        // Ratings across both posts are 4, 5 and 3, so the average is 12 / 3 = 4.00 over 3
        // ratings, which the header shows as "4.00 … (3)".
        update("post", seedPost(me, "ann", "photo", "file:///a.jpg"), "rates_array_integers", list(4L, 5L));
        update("post", seedPost(me, "ann", "photo", "file:///b.jpg"), "rates_array_integers", list(3L));

        MainActivity main = openMain();
        // The battle record is written after MainActivity is open but before the profile opens, so
        // the header must read it from Firestore when it binds.
        update("wavers", me, "battleRecord", "3-1");
        main.findViewById(R.id.ivProfilePhoto).performClick();
        // Tapping the toolbar photo starts ProfileActivity with the signed-in uid as profile_id,
        // and that same intent is used to build the profile screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(me, next.getStringExtra("profile_id"));
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        idle();

        assertEquals("ann", profile.getToolbar().getTitle().toString());
        ProfileHeaderViewHolder header = header(profile);
        // The full name comes from the waver document ("First" + username + " Last"), not from the
        // "Ann Lee" written to the prefs.
        assertEquals("Firstann Last", header.getTvFullname().getText().toString());
        assertEquals("⚔️ 3-1", header.getTvBattleRecord().getText().toString());
        String rating = header.getTvRating().getText().toString();
        assertTrue(rating, rating.startsWith("4.00 ") && rating.endsWith(" (3)"));
        assertEquals("2", header.getTvPostCount().getText().toString());
        // Followers holds only bob-uid and following holds bob-uid and cat-uid, so the header
        // shows 1 and 2.
        assertEquals("1", header.getTvFollowersCount().getText().toString());
        assertEquals("2", header.getTvFollowingCount().getText().toString());
        // Three items: the header plus the two seeded posts.
        assertEquals(3, rv(profile).getAdapter().getItemCount());
    }

    @Test
    public void headerRulesNoPostsIncompleteOwnProfileAndSignedOut() {
        String me = signIn("ann");
        seedWaver("bob-uid", "bob", null);
        ProfileActivity bob = openProfile("bob-uid");
        ProfileHeaderViewHolder header = header(bob);
        assertEquals("Firstbob Last", header.getTvFullname().getText().toString());
        assertEquals("0", header.getTvPostCount().getText().toString());
        // With no posts there are no ratings, and the average must not come out as 0 / 0 = NaN.
        assertFalse(header.getTvRating().getText().toString().contains("NaN"));
        // Opening someone else's profile never shows the incomplete-profile nag.
        assertNull(ShadowDialog.getLatestDialog());

        // Own profile with no name or photo in the prefs: the nag, whose Settings opens the settings screen.
        ProfileActivity own = openProfile(me);
        // The own-profile nag is the latest dialog because the prefs are still empty in this test.
        AlertDialog nag = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(nag.isShowing());
        nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ProfileSettingsActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
        // The header still binds while the nag is showing.
        assertNotNull(header(own));

        // Once signed out, opening any profile sends the user to onboarding instead.
        FirebaseAuth.getInstance().signOut();
        ProfileActivity out = openProfile("bob-uid");
        assertEquals(OnboardingActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void followNotifiesAndUnfollowUndoes() {
        String me = signIn("ann");
        seedWaver("bob-uid", "bob", "tok-bob");
        // Registering bob's token lets the push sent on follow be delivered and recorded by
        // PushTestHooks.
        PushTestHooks.registerDevice("tok-bob");
        Button follow = header(openProfile("bob-uid")).getBtnFollow();
        assertEquals("FOLLOW", follow.getText().toString());
        follow.performClick();
        idle();

        assertEquals("FOLLOWING", follow.getText().toString());
        // A follow writes both sides: the follower's following list and the followed user's
        // followers list.
        assertEquals(list("bob-uid"), doc("wavers", me).get("following"));
        assertEquals(list(me), doc("wavers", "bob-uid").get("followers"));
        List<QueryDocumentSnapshot> notes = docs("notifications");
        assertEquals(1, notes.size());
        assertEquals("follow", notes.get(0).getString("type"));
        assertEquals("bob-uid", notes.get(0).getString("receiverId"));
        // The notification document carries the receiver's token, which is read from the token
        // field that seedWaver stored.
        assertEquals("tok-bob", notes.get(0).getString("receiverToken"));
        List<StandInPushServer.Push> pushes = PushTestHooks.deliveredPushes();
        assertEquals(1, pushes.size());
        assertEquals("tok-bob", pushes.get(0).token);
        // The push title is built from the follower's username.
        assertEquals("ann followed you", pushes.get(0).title);

        // Reopened, the button tells the stored state; tapping it asks, and YES unfollows.
        Button again = header(openProfile("bob-uid")).getBtnFollow();
        // A fresh screen derives the button label from the stored following list, not from earlier
        // in-memory state.
        assertEquals("FOLLOWING", again.getText().toString());
        again.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("FOLLOW", again.getText().toString());
        assertTrue(((List<?>) doc("wavers", me).get("following")).isEmpty());
        assertTrue(((List<?>) doc("wavers", "bob-uid").get("followers")).isEmpty());
        // Unfollowing clears both lists but leaves the earlier follow notification in place, so
        // the count stays at 1.
        assertEquals(1, docs("notifications").size());
    }

    @Test
    public void countsListFollowersAndFollowingAndRowsOpenProfiles() {
        String me = signIn("ann");
        seedWaver("bob-uid", "bob", null);
        seedWaver("cat-uid", "cat", null);
        seedWaver("dan-uid", "dan", null);
        // bob has followers ann and cat and follows dan, and the other three documents mirror
        // those links.
        update("wavers", "bob-uid", "followers", list(me, "cat-uid"), "following", list("dan-uid"));
        update("wavers", me, "following", list("bob-uid"));
        update("wavers", "cat-uid", "following", list("bob-uid"));
        update("wavers", "dan-uid", "followers", list("bob-uid"));
        ProfileActivity bob = openProfile("bob-uid");
        ProfileHeaderViewHolder header = header(bob);

        // Tapping the followers count starts FollowersActivity; openList checks the target class
        // and builds it.
        header.getTvFollowersCount().performClick();
        FollowersActivity followers = openList(shadowOf(bob).getNextStartedActivity());
        assertEquals("Followers", followers.getTitle().toString());
        // Rows are compared as a set because the order of the list is not checked.
        assertEquals(new HashSet<>(Arrays.asList("ann", "cat")), rowNames(followers));

        header.getTvFollowingCount().performClick();
        FollowersActivity following = openList(shadowOf(bob).getNextStartedActivity());
        assertEquals("Following", following.getTitle().toString());
        assertEquals(new HashSet<>(Arrays.asList("dan")), rowNames(following));
        // Tapping a row opens ProfileActivity for that waver, passing its uid as profile_id.
        rows(following).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(following).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("dan-uid", open.getStringExtra("profile_id"));
    }

    @Test
    public void optionsSheetOpensJourneyBattleInstagramAndOwnSettings() {
        String me = signIn("ann");
        seedWaver("bob-uid", "bob", null);
        // The instagram field holds the handle that the sheet's button turns into a web URL.
        update("wavers", "bob-uid", "instagram", "bobig");
        ProfileActivity bob = openProfile("bob-uid");

        // Each sheetAction call reopens the options sheet from the settings menu item, because
        // every action closes the sheet.
        Intent journey = sheetAction(bob, R.id.btnProgress);
        assertEquals(ProgressLogActivity.class.getName(), journey.getComponent().getClassName());
        assertEquals("bob-uid", journey.getStringExtra("userid"));
        Intent battle = sheetAction(bob, R.id.btnBattle);
        assertEquals(CreateBattleActivity.class.getName(), battle.getComponent().getClassName());
        // The battle screen receives the opponent's uid and username as its receiver extras.
        assertEquals("bob-uid", battle.getStringExtra("RECEIVER_ID"));
        assertEquals("bob", battle.getStringExtra("RECEIVER_NAME"));
        Intent instagram = sheetAction(bob, R.id.btnInstagram);
        assertEquals(Intent.ACTION_VIEW, instagram.getAction());
        // A VIEW intent with the plain http profile URL built from the stored handle.
        assertEquals("http://instagram.com/bobig", instagram.getDataString());

        ProfileActivity own = openProfile(me);
        // On the user's own profile, the same menu item opens the settings screen instead of the
        // options sheet.
        shadowOf(own).clickMenuItem(R.id.menu_settings);
        assertEquals(ProfileSettingsActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scrollingWhileARefreshLoadsKeepsTheListConsistent() {
        signIn("ann");
        seedWaver("bob-uid", "bob", null);
        for (int i = 0; i < 4; i++) seedPost("bob-uid", "bob", "photo", "file:///" + i + ".jpg");
        ProfileActivity bob = openProfile("bob-uid");
        RecyclerView rv = bob.findViewById(R.id.rvPosts);
        // A 1080 × 900 viewport is shorter than the header plus four posts, so scrolling by 3000
        // reaches the end of the list while a refresh is running.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 900);

        // The refresh empties the posts list first. The loop then runs main-looper tasks one at a
        // time, for at most 20 tasks, and stops as soon as the list is empty, so the reload has
        // not finished yet.
        bob.onReadyToRefresh();
        for (int i = 0; i < 20 && !bob.getPostsList().isEmpty(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(bob.getPostsList().isEmpty());
        // The scroll starts while the reload is still pending, and must neither duplicate nor drop
        // posts: 5 is the header plus the four posts.
        rv.scrollBy(0, 3000);
        idle();
        assertEquals(5, rv.getAdapter().getItemCount());
    }

    @Test
    public void recycledFollowerRowShowsOnlyItsOwnWaver() throws Exception {
        // The decoded bytes are written to a local file so that Glide loads the row photo from a
        // file URI rather than the network.
        File png = new File(app.getFilesDir(), "bob.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        }
        Waver bob = new Waver();
        bob.setUsername("bob");
        bob.setFirstName("Bob");
        bob.setLastName("Lee");
        bob.setAccountType("elite");
        bob.setImageUrl(Uri.fromFile(png).toString());
        Waver bare = new Waver();
        bare.setImageUrl(null);
        // The adapter is built directly with two wavers: bob with every field set, and a bare one
        // with a null image URL.
        FollowersAdapter adapter = new FollowersAdapter(app, list(bob, bare));
        // The FrameLayout serves only as the parent for inflation; view type 0 is the only type
        // used here.
        FollowersAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Laying out the row gives the ImageView a size, which Glide needs before it will load
        // into it.
        layout(row.itemView);
        adapter.onBindViewHolder(row, 0);
        ImageView photo = row.itemView.findViewById(R.id.ivRewardPhoto);
        // The drawable right after binding is the placeholder; the loop below compares against it
        // by identity.
        Drawable placeholder = photo.getDrawable();
        // Glide decodes off the main thread.
        for (int i = 0; i < 100 && photo.getDrawable() == placeholder; i++) {
            // Each pass drains the main looper to deliver Glide's result, then sleeps 50 ms, for
            // at most 100 passes (about 5 seconds).
            idle();
            Thread.sleep(50);
        }
        Drawable bobsPhoto = photo.getDrawable();
        assertNotSame(placeholder, bobsPhoto);

        // Rebinding the same holder to the bare waver must clear bob's name and account type and
        // replace his photo, so nothing from bob stays on a recycled row.
        adapter.onBindViewHolder(row, 1);
        for (int id : new int[]{R.id.tvFullName, R.id.tvAccountType}) assertEquals("", ((TextView) row.itemView.findViewById(id)).getText().toString());
        assertNotSame(bobsPhoto, photo.getDrawable());
        // Glide is a process-wide singleton, so tearing it down keeps its loads and caches from
        // carrying into later tests.
        Glide.tearDown();
    }

    // --- helpers ---

    private Intent sheetAction(ProfileActivity activity, int button) {
        // On another user's profile, the settings menu item shows the options BottomSheetDialog,
        // which is then taken as the latest dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("More Options", ((TextView) sheet.findViewById(R.id.tv_bottom_sheet_heading)).getText().toString());
        sheet.findViewById(button).performClick();
        // Every sheet action dismisses the sheet before starting its screen.
        assertFalse(sheet.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Rejects any intent that does not target FollowersActivity, then builds it and idles so its
     * Firestore queries complete.
     */
    private FollowersActivity openList(Intent intent) {
        assertEquals(FollowersActivity.class.getName(), intent.getComponent().getClassName());
        FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView rows(FollowersActivity activity) {
        // Layout is needed so rows exist for findViewHolderForAdapterPosition.
        RecyclerView rv = activity.findViewById(R.id.rvWavers);
        layout(rv);
        return rv;
    }

    private static Set<String> rowNames(FollowersActivity activity) {
        RecyclerView rv = rows(activity);
        Set<String> names = new HashSet<>();
        // Works only if every row is bound, which the 8000-pixel layout height in layout allows
        // for the small lists used here.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvUsername)).getText().toString());
        }
        return names;
    }

    static MainActivity openMain() {
        // setup runs create, start and resume; idle then delivers the pending Firestore results.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static ProfileActivity openProfile(String profileId) {
        // profile_id selects whose profile is shown, and the test compares it with the signed-in
        // uid to tell an own profile from another.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("profile_id", profileId);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static RecyclerView rv(ProfileActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.rvPosts);
        layout(rv);
        return rv;
    }

    static ProfileHeaderViewHolder header(ProfileActivity activity) {
        // Position 0 of the posts list is always the header; the cast fails if any other holder
        // type sits there.
        return (ProfileHeaderViewHolder) rv(activity).findViewHolderForAdapterPosition(0);
    }

    static <T> T fragment(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment of the requested type, and throws an AssertionError
        // when there is none.
        for (Object f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void layout(View view) {
        // Exact 1080 × 8000 specs make the view tall enough to bind every row of the short lists
        // in these tests at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
    }

    void completeProfilePrefs() {
        // commit writes synchronously, so the values are in the prefs before any activity that
        // reads them starts.
        prefs().edit().putString("first_name", "Ann").putString("last_name", "Lee")
                .putString("profile_photo_url", "file:///ann.jpg").commit();
    }

    /**
     * Builds the full name as "First" + username with last name "Last", so bob shows as "Firstbob
     * Last". The token field is written only when it is non-null, which leaves it out entirely for
     * users with no device.
     */
    static void seedWaver(String uid, String username, String token) {
        Map<String, Object> waver = new HashMap<>();
        waver.put("uid", uid);
        waver.put("userName", username);
        waver.put("firstName", "First" + username);
        waver.put("lastName", "Last");
        if (token != null) waver.put("token", token);
        save("wavers", uid, waver);
    }

    static void update(String collection, String id, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            // Arguments come in field/value pairs and each pair is a separate, awaited update. An
            // odd count throws ArrayIndexOutOfBoundsException, and Firestore's update needs the
            // document to exist, so callers seed it first.
            await(FirebaseFirestore.getInstance().collection(collection).document(id).update((String) fieldsAndValues[i], fieldsAndValues[i + 1]));
        }
    }

    @SafeVarargs
    static <T> ArrayList<T> list(T... items) {
        // A mutable ArrayList copy, which compares equal to the lists read back from Firestore.
        return new ArrayList<>(Arrays.asList(items));
    }
}
