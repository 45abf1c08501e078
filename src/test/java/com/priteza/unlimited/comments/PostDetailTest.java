/*
 * Drives AddCommentActivity under Robolectric against seeded Firestore documents and registered
 * push devices, then checks what the screen shows and what each action writes, notifies, pushes
 * and scores. Helpers seed an owner's post and waver document, seed comments, open the screen with
 * a hand-built Post extra, and lay out the comment list so its rows exist. Data is seeded before
 * the activity is built because the assertions expect it on the opened screen; the freshness tests
 * instead change stored data after opening. After each click or build the test idles so pending
 * asynchronous work has settled before documents or views are read. The back-navigation test also
 * builds BattleDetailActivity.
 */
package com.priteza.unlimited.comments;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.PushTestHooks;
import com.google.android.exoplayer2.ui.PlayerView;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.battle.BattleDetailActivity;
import com.priteza.unlimited.main.App;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Battle;
import com.priteza.unlimited.model.Post;
import com.priteza.unlimited.onboarding.OnboardingActivity;
import com.priteza.unlimited.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.priteza.unlimited.battle.BattlesTest.onlyNotification;
import static com.priteza.unlimited.battle.BattlesTest.onlyPushes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A post's screen with likes, ratings and comments; leaving post and battle screens. */
public class PostDetailTest extends AppTestBase {

    /** Seeds bob's photo post, his waver document with a push token, and registers that token's device. */
    private String seedBobsPost(String ownerId) {
        Map<String, Object> bob = new HashMap<>();
        bob.put("userName", "bob");
        bob.put("token", "token-bob");
        // The waver document is keyed by ownerId, so a test that passes its own signed-in uid here
        // becomes the post's owner.
        save("wavers", ownerId, bob);
        // The same token goes on the waver document and, through openPost, on the Post extra, so
        // push assertions naming token-bob hold whichever source the screen reads.
        PushTestHooks.registerDevice("token-bob");
        // Returns the new post's id, which callers pass to openPost and use to read the post
        // document back.
        return seedPost(ownerId, "bob", "photo", "https://example.com/p.jpg");
    }

    /** Opens the post's screen as the feed adapters do: the Post, hasRatedPost and hasLikedPost. */
    private AddCommentActivity openPost(String id, String ownerId) {
        // The Post is built by hand, not read from Firestore, so these fields, including
        // receiverToken, are what the screen starts with even after the stored data changes.
        Post post = new Post();
        post.setId(id);
        post.setProfile(ownerId);
        post.setImageUrl("https://example.com/p.jpg");
        post.setCaption("caption of bob");
        post.setUserName("bob");
        post.setReceiverToken("token-bob");
        post.setType("photo");
        // Both flags are false, so like and rate begin enabled; videoPostOpenedByIdPlaysVideo
        // covers the true case.
        Intent intent = new Intent(app, AddCommentActivity.class).putExtra("post", post)
                .putExtra("hasRatedPost", false).putExtra("hasLikedPost", false);
        // setup() takes the activity through create, start and resume; idle() then lets its loads
        // finish before the caller looks at views.
        AddCommentActivity activity = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Adds a comment with an auto id; because commentDate is a server timestamp, comments seeded
     * later sort first on the screen. A non-empty token makes the commenter an earlier commenter
     * who gets comment pushes, as commentNotifiesOwnerAndEarlierCommenters checks.
     */
    public static void seedComment(String postId, String profileId, String userName, String text, String token) {
        Map<String, Object> c = new HashMap<>();
        c.put("postId", postId);
        c.put("profileId", profileId);
        c.put("userName", userName);
        c.put("profileImageUrl", "");
        c.put("text", text);
        c.put("commentDate", FieldValue.serverTimestamp());
        c.put("receiverToken", token);
        // Blocks until the write completes, so the comment exists before any screen is opened.
        await(FirebaseFirestore.getInstance().collection("comments").add(c));
    }

    /**
     * RecyclerView creates view holders only after measure and layout; an exact 1080 by 1920 pass
     * makes findViewHolderForAdapterPosition return holders for visible rows instead of null.
     */
    private static RecyclerView comments(AddCommentActivity a) {
        RecyclerView rv = a.findViewById(R.id.rvComments);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * Casts to TextView, which also covers EditText, so it reads the comment input as well as
     * labels.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * AlertDialog puts its body text in the platform message view, so this reads what the latest
     * account dialog says.
     */
    private static String latestDialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Sets the text, taps post and idles so the write and any notifications and pushes finish
     * before assertions.
     */
    private static void comment(AddCommentActivity a, String text) {
        ((EditText) a.findViewById(R.id.etComment)).setText(text);
        a.findViewById(R.id.btnPostComment).performClick();
        idle();
    }

    // The post's screen shows the photo, owner, caption, likes, rating average and comments newest first.
    @Test
    public void postScreenShowsStatsAndCommentsNewestFirst() {
        String id = seedBobsPost("bobId");
        // The stored arrays, not the Post extra, drive the stats: two likers, one rater, and
        // ratings 4 and 5 averaging (4 + 5) / 2 = 4.5.
        await(FirebaseFirestore.getInstance().collection("post").document(id).update(
                "likes_array", Arrays.asList("u1", "u2"), "rates_array", Arrays.asList("u1"),
                "rates_array_integers", Arrays.asList(4, 5)));
        seedComment(id, "carolId", "carol", "first!", "");
        seedComment(id, "daveId", "dave", "second", "");
        // A comment on another post; the count of 2 below shows the list is filtered by postId.
        seedComment("otherPost", "daveId", "dave", "elsewhere", "");

        AddCommentActivity activity = openPost(id, "bobId");

        View root = activity.getWindow().getDecorView();
        assertEquals("bob's post", activity.getToolbar().getTitle().toString());
        assertEquals("caption of bob", text(root, R.id.tvCaption));
        // Ratings counts entries in rates_array (one), not the two integers in
        // rates_array_integers.
        assertEquals("2 Likes   1 Rating", text(root, R.id.tvStats));
        // The average is shown with two decimals, so 4.5 appears as 4.50.
        assertEquals("\ud83d\udc8e 4.50", text(root, R.id.tvAverageRating));
        assertEquals(View.GONE, activity.findViewById(R.id.vvVideo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvNoComments).getVisibility());
        RecyclerView rv = comments(activity);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Position 0 holds the comment seeded second, confirming newest-first order.
        assertEquals("second", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvComment));
        assertEquals("first!", text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.tvComment));
    }

    // A video post opened by id (from a notification) keeps its type and plays; liked/rated icons are locked.
    @Test
    public void videoPostOpenedByIdPlaysVideo() {
        String id = seedPost("bobId", "bob", "video", "https://example.com/v.mp4");
        // Only post_id is passed, no Post extra, so the screen loads the post itself and takes the
        // video type from the stored document.
        Intent intent = new Intent(app, AddCommentActivity.class).putExtra("post_id", id)
                .putExtra("hasRatedPost", true).putExtra("hasLikedPost", true);
        AddCommentActivity activity = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
        idle();
        PlayerView video = activity.findViewById(R.id.vvVideo);
        assertEquals(View.VISIBLE, video.getVisibility());
        // A non-null player shows the video view was given a player, not merely made visible.
        assertNotNull(video.getPlayer());
        // With hasLikedPost and hasRatedPost true, both icons start disabled.
        assertFalse(activity.findViewById(R.id.ivLike).isEnabled());
        assertFalse(activity.findViewById(R.id.ivRate).isEnabled());
    }

    // A like updates the post and the user's waver document, notifies and pushes once, scores, plays the sound.
    @Test
    public void likeNotifiesOwnerOnce() {
        String alice = signIn("alice");
        String id = seedBobsPost("bobId");
        AddCommentActivity activity = openPost(id, "bobId");
        // App.mediaPlayer is static; nulling it means the source checked below is the player this
        // like creates.
        App.mediaPlayer = null;

        activity.findViewById(R.id.ivLike).performClick();
        idle();

        assertTrue(((List<?>) doc("post", id).get("likes_array")).contains(alice));
        assertTrue(((List<?>) doc("wavers", alice).get("likes")).contains(id));
        onlyNotification("like", "bobId", alice);
        onlyPushes("alice liked your post", "token-bob");
        // A like is worth 2 session points; the rate test expects 3 and the comment test 2.
        assertEquals(2, MainActivity.sessionPoints);
        assertEquals(R.raw.lilepop, shadowOf(App.mediaPlayer).getSourceResId());
        // The icon is disabled once liked, so the same user cannot like again from this screen.
        assertFalse(activity.findViewById(R.id.ivLike).isEnabled());
    }

    // A 4-star rating is stored on the post and waver document, notifies and pushes once, scores 3.
    @Test
    public void rateNotifiesOwnerOnce() {
        String alice = signIn("alice");
        String id = seedBobsPost("bobId");
        AddCommentActivity activity = openPost(id, "bobId");
        App.mediaPlayer = null;

        activity.findViewById(R.id.ivRate).performClick();
        // Tapping rate shows a bottom sheet, read back as the latest dialog; its heading names the
        // owner.
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate bob's post", text(sheet.getWindow().getDecorView(), R.id.tv_bottom_sheet_heading));
        sheet.findViewById(R.id.btnRate4).performClick();
        idle();

        DocumentSnapshot post = doc("post", id);
        assertTrue(((List<?>) post.get("rates_array")).contains(alice));
        // The rating reads back as 4.0, a Double, so it is stored as a floating value; a Long 4
        // would not equal this list.
        assertEquals(Arrays.asList(4.0), post.get("rates_array_integers"));
        assertTrue(((List<?>) doc("wavers", alice).get("ratings")).contains(id));
        // Whatever star text the screen builds, the notification message and the push body must
        // match.
        String stars = onlyNotification("rate", "bobId", alice).getString("message");
        assertEquals(stars, onlyPushes("alice rated your post", "token-bob").body);
        assertEquals(3, MainActivity.sessionPoints);
        // The rated post id is also kept in the static App.ratings collection.
        assertTrue(App.ratings.contains(id));
        assertEquals(R.raw.ratepop, shadowOf(App.mediaPlayer).getSourceResId());
        assertFalse(activity.findViewById(R.id.ivRate).isEnabled());
    }

    // A comment is stored and listed, notifies the owner, flags their notifications, pushes owner and earlier commenters.
    @Test
    public void commentNotifiesOwnerAndEarlierCommenters() {
        String alice = signIn("alice");
        String id = seedBobsPost("bobId");
        // carol's comment carries a token that is registered next, making her an earlier commenter
        // who should receive the push.
        seedComment(id, "carolId", "carol", "first!", "token-carol");
        PushTestHooks.registerDevice("token-carol");
        AddCommentActivity activity = openPost(id, "bobId");

        comment(activity, "great wave");

        // Two comments: carol's seeded one plus alice's new one.
        assertEquals(2, docs("comments").size());
        assertEquals("great wave", onlyNotification("comment", "bobId", alice).getString("message"));
        assertEquals(true, doc("wavers", "bobId").get("hasNotifications"));
        // One push whose body is the comment text, sent to both the owner's and carol's tokens.
        assertEquals("great wave", onlyPushes("alice commented", "token-bob", "token-carol").body);
        assertEquals(2, MainActivity.sessionPoints);
        RecyclerView rv = comments(activity);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("great wave", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvComment));
        // The input is cleared after posting.
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.etComment));
    }

    // Rating and commenting for the owner: no rating sheet on their own post; their own comment notifies nobody.
    @Test
    public void ownerCannotRateAndIsNotNotifiedOfOwnComment() {
        String bob = signIn("bob");
        // Passing the signed-in uid as owner makes bob the post's owner.
        String id = seedBobsPost(bob);
        AddCommentActivity activity = openPost(id, bob);
        activity.findViewById(R.id.ivRate).performClick();
        // No dialog at all: for the owner the rating sheet is not shown, rather than shown
        // disabled.
        assertNull(ShadowDialog.getLatestDialog());

        comment(activity, "thanks all");
        // The owner's comment is still stored; only notifications and pushes are left out.
        assertEquals(1, docs("comments").size());
        assertTrue(docs("notifications").isEmpty());
        assertTrue(PushTestHooks.deliveredPushes().isEmpty());
    }

    // A guest gets "Account Required" for like, rate, comment and the owner's profile; OK opens onboarding.
    @Test
    public void guestGetsAccountRequiredForEachAction() {
        // No signIn, so the screen runs as a guest.
        String id = seedBobsPost("bobId");
        AddCommentActivity activity = openPost(id, "bobId");

        activity.findViewById(R.id.ivLike).performClick();
        assertEquals("Log in or sign up to like posts and interact with other wavers", latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the account dialog must start onboarding.
        idle();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Each guest action has its own dialog text; the rating one names the owner.
        activity.findViewById(R.id.ivRate).performClick();
        assertEquals("Log in or sign up to rate bob's post", latestDialogMessage());
        comment(activity, "hi");
        assertEquals("Log in or create an account to view and comment on posts", latestDialogMessage());
        shadowOf(activity).clickMenuItem(R.id.menu_profile);
        assertEquals("Log in or sign up to view waver profiles", latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button dismisses without starting any activity.
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A further idle lets any pending writes land, so the empty collections prove the guest
        // actions wrote nothing.
        idle();
        assertTrue(docs("notifications").isEmpty());
        assertTrue(docs("comments").isEmpty());
    }

    // The owner's menu item opens their profile.
    @Test
    public void ownerMenuOpensOwnersProfile() {
        signIn("alice");
        AddCommentActivity activity = openPost(seedBobsPost("bobId"), "bobId");
        // The menu item opens ProfileActivity for the post's owner, bobId, not for the signed-in
        // user.
        shadowOf(activity).clickMenuItem(R.id.menu_profile);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bobId", next.getStringExtra("profile_id"));
    }

    // A commenter's photo opens their profile.
    @Test
    public void commenterPhotoOpensCommentersProfile() {
        String id = seedBobsPost("bobId");
        seedComment(id, "carolId", "carol", "first!", "");
        AddCommentActivity activity = openPost(id, "bobId");
        // ivRewardPhoto in a comment row is the commenter's photo; clicking it passes that
        // comment's profileId.
        comments(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivRewardPhoto).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("carolId", next.getStringExtra("profile_id"));
    }

    // With a free account the interstitial stand-in loads nothing, so back or Up closes the screen at once.
    @Test
    public void leavingWithFreeAccountClosesAtOnce() {
        signIn("alice");
        AddCommentActivity post = openPost(seedBobsPost("bobId"), "bobId");
        // isFinishing is true straight after back, with no further idle, so nothing delays the
        // exit.
        post.onBackPressed();
        assertTrue(post.isFinishing());

        // An accepted, active battle with two names is enough to build BattleDetailActivity.
        Battle battle = new Battle();
        battle.setId("b1");
        battle.setSenderName("bob");
        battle.setReceiverName("carol");
        battle.setAccepted(true);
        battle.setActive(true);
        BattleDetailActivity detail = Robolectric.buildActivity(BattleDetailActivity.class,
                new Intent(app, BattleDetailActivity.class).putExtra("BATTLE", battle)).setup().get();
        idle();
        // android.R.id.home is the toolbar's Up button.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
        // A fresh activity is built for the back-button case because the first one is already
        // finishing.
        BattleDetailActivity back = Robolectric.buildActivity(BattleDetailActivity.class,
                new Intent(app, BattleDetailActivity.class).putExtra("BATTLE", battle)).setup().get();
        idle();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    // A rating is added to the ratings as stored, not to the copy the screen was opened with.
    @Test
    public void ratingKeepsRatingsGivenSinceThePostWasLoaded() {
        signIn("alice");
        String id = seedBobsPost("bobId");
        AddCommentActivity activity = openPost(id, "bobId");
        // Changes the stored ratings after the screen opened, so the new rating must be appended
        // to the stored [5], not to the empty list in the opened copy.
        await(FirebaseFirestore.getInstance().collection("post").document(id).update("rates_array_integers", Arrays.asList(5)));
        activity.findViewById(R.id.ivRate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRate4).performClick();
        idle();
        // The existing 5 was written as an integer and reads back as a Long, while the new rating
        // is a Double, hence the mixed printout [5, 4.0].
        assertEquals("[5, 4.0]", String.valueOf(doc("post", id).get("rates_array_integers")));
    }

    // A deleted post opened by id leaves an empty screen; a comment with an empty username lists.
    @Test
    public void missingPostAndNamelessCommenterDoNotCrash() {
        // A post_id with no document behind it and no hasRatedPost or hasLikedPost extras.
        AddCommentActivity gone = Robolectric.buildActivity(AddCommentActivity.class,
                new Intent(app, AddCommentActivity.class).putExtra("post_id", "deleted")).setup().get();
        idle();
        // The screen stays open rather than finishing or crashing.
        assertFalse(gone.isFinishing());

        String id = seedBobsPost("bobId");
        seedComment(id, "carolId", "", "hi", "");
        RecyclerView rv = comments(openPost(id, "bobId"));
        assertEquals("hi", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tvComment));
    }

    // A blank comment is not stored and scores nothing.
    @Test
    public void blankCommentIsNotStored() {
        signIn("alice");
        AddCommentActivity activity = openPost(seedBobsPost("bobId"), "bobId");
        // Three spaces count as blank, so nothing is stored and a toast is shown instead.
        comment(activity, "   ");
        assertTrue(docs("comments").isEmpty());
        assertEquals("You didn't even say anything....", ShadowToast.getTextOfLatestToast());
        // Zero points shows scoring follows only a stored comment.
        assertEquals(0, MainActivity.sessionPoints);
    }

    // The comment push goes to the owner's current token, not the one the post was loaded with.
    @Test
    public void commentPushGoesToTheOwnersCurrentToken() {
        signIn("alice");
        String id = seedBobsPost("bobId");
        Map<String, Object> token = new HashMap<>();
        token.put("token", "token-bob-new");
        // Only the waver document's token changes; openPost still passes token-bob on the Post, so
        // a push to token-bob-new shows the token is read from the owner's stored document.
        await(FirebaseFirestore.getInstance().collection("wavers").document("bobId").update(token));
        PushTestHooks.registerDevice("token-bob-new");
        comment(openPost(id, "bobId"), "great wave");
        onlyPushes("alice commented", "token-bob-new");
    }
}
