/*
 * Robolectric tests for NotificationsActivity and the app's messaging service. notify() seeds each
 * notification one minute later than the one before, so the expected newest-first order is the
 * reverse of the seeding order. open() builds the activity and idles until Firestore results
 * arrive. It then measures and lays out the RecyclerView at a fixed 1080x1920, so that row() and
 * tap() find bound view holders. The last test follows a fresh token into preferences and the
 * waver document, then sends a push through a callable function and checks that it is delivered.
 */
package com.priteza.unlimited.notifications;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.PushTestHooks;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.battle.BattleActivity;
import com.priteza.unlimited.battle.BattleCommentActivity;
import com.priteza.unlimited.comments.AddCommentActivity;
import com.priteza.unlimited.main.App;
import com.priteza.unlimited.profile.ProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications screen (from the home feed's bell) and the messaging service. */
public class NotificationsTest extends AppTestBase {
    /**
     * Set by open() and read by tap() to fetch the intent the activity started; each open()
     * replaces it.
     */
    private NotificationsActivity activity;
    /**
     * Counter shared by the notify() calls within one test; both the timestamp offset and the
     * document id suffix come from it.
     */
    private long minute = 1;

    /** Seeds a notification as the other parts write it; each one a minute newer than the last. */
    private Map<String, Object> notify(String receiverId, String type, String postId) {
        Map<String, Object> n = new HashMap<>();
        n.put("postId", postId);
        n.put("senderId", "sender-" + type);
        n.put("receiverId", receiverId);
        n.put("senderName", "ann");
        n.put("message", "nice");
        n.put("profileImageUrl", "");
        n.put("type", type);
        // minute++ runs here, so the id below uses the increased value: the first call stamps base
        // + 60 000 ms and saves as n2, and the second stamps base + 120 000 ms and saves as n3.
        n.put("notificationDate", new Date(1_700_000_000_000L + 60_000L * minute++));
        n.put("receiverToken", "token");
        n.put("postMediaUrl", "file:///media.png");
        save("notifications", "n" + minute, n);
        // Returned so a test can alter the map and save it again under another id.
        return n;
    }

    private RecyclerView open() {
        activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.rvNotifications);
        // Without an explicit measure and layout the RecyclerView has no size under Robolectric.
        // It then binds no rows, and findViewHolderForAdapterPosition returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    /**
     * Reads a text view from a bound row; it throws if that position has no view holder.
     */
    private static String row(RecyclerView rv, int position, int textId) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    /**
     * Clicks the row and returns the intent the shadow recorded, or null if nothing started;
     * reading it consumes it, so the next tap sees only its own intent.
     */
    private Intent tap(RecyclerView rv, int position) {
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsTheUsersNotificationsNewestFirstTitledByType() {
        String uid = signIn("me");
        notify(uid, "follow", "");
        notify(uid, "like", "p1");
        // Addressed to another user, so the list must leave it out.
        notify("someone-else", "comment", "p2");
        notify(uid, "comment", "p3");
        notify(uid, "battleVote", "b1");
        notify(uid, "battlecomment", "b2");
        // The complete rate notification is already saved as n8; a copy without postMediaUrl is
        // saved again as "incomplete" with the same date.
        Map<String, Object> incomplete = notify(uid, "rate", "p4");
        incomplete.remove("postMediaUrl");
        save("notifications", "incomplete", incomplete); // skipped, not a crash

        RecyclerView rv = open();
        assertEquals("Notifications", activity.getTitle().toString());
        // Six notifications to this user are counted: follow, like, comment, battleVote,
        // battlecomment and the complete rate. The other user's notification and the incomplete
        // copy are left out.
        assertEquals(6, rv.getAdapter().getItemCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 6; i++) titles.add(row(rv, i, R.id.tvRewardName));
        assertEquals(Arrays.asList("ann rated your post", "ann commented on your battle", "ann voted for you in a battle",
                "ann commented on your photo", "ann liked your photo", "ann followed you"), titles);
        // Row 1 is the battlecomment, and its message shows wrapped in quotes.
        assertEquals("\"nice\"", row(rv, 1, R.id.tvRewardDescription));
        assertEquals(View.GONE, activity.findViewById(R.id.tvNotificationsEmpty).getVisibility());
    }

    @Test
    public void nothingHereWhenThereAreNoneOrForAGuest() {
        // Only a notification for someone else exists, so the signed-in user's list is empty.
        notify("someone-else", "like", "p1");
        signIn("me");
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNotificationsEmpty).getVisibility());
        FirebaseAuth.getInstance().signOut();
        // Signed out, a new activity is built and the empty text shows as well.
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNotificationsEmpty).getVisibility());
    }

    @Test
    public void tappingOpensTheFollowersProfileTheBattlesOrThePost() {
        String uid = signIn("me");
        // p1 is in the cached likes and not in App.ratings, so the post intent should carry
        // hasLikedPost true and hasRatedPost false.
        App.likes = new ArrayList<>(Collections.singletonList("p1"));
        notify(uid, "like", "p1");
        notify(uid, "battlecomment", "b2");
        notify(uid, "battleVote", "b1");
        notify(uid, "follow", "");
        RecyclerView rv = open();

        // Newest first, the rows are follow, battleVote, battlecomment and like, the reverse of
        // the seeding order.
        Intent profile = tap(rv, 0);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The follow's senderId, which notify() builds as "sender-" plus the type.
        assertEquals("sender-follow", profile.getStringExtra("profile_id"));
        assertEquals(BattleActivity.class.getName(), tap(rv, 1).getComponent().getClassName());
        Intent battleComments = tap(rv, 2);
        assertEquals(BattleCommentActivity.class.getName(), battleComments.getComponent().getClassName());
        assertEquals("b2", battleComments.getStringExtra("post_id"));
        Intent post = tap(rv, 3);
        assertEquals(AddCommentActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("p1", post.getStringExtra("post_id"));
        assertTrue(post.getBooleanExtra("hasLikedPost", false));
        // The default of true means the check only passes if the extra was put as false.
        assertFalse(post.getBooleanExtra("hasRatedPost", true));
    }

    @Test
    public void markAllReadClearsHasNotifications() {
        String uid = signIn("me");
        Map<String, Object> flag = new HashMap<>();
        flag.put("hasNotifications", true);
        // The flag is set first, so clearing it can be seen.
        await(com.google.firebase.firestore.FirebaseFirestore.getInstance().collection("wavers").document(uid).update(flag));
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        idle();
        assertEquals(false, doc("wavers", uid).get("hasNotifications"));
        assertEquals("All notifications marked as read", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newTokenIsStoredAndAPushToThisDeviceReachesTheMessagingService() {
        String uid = signIn("me");
        String token = await(FirebaseMessaging.getInstance().getToken()); // a fresh install's token reaches onNewToken
        // Lets the token callback's writes finish before preferences and the document are read.
        idle();
        assertEquals(token, prefs().getString("user_token", null));
        assertEquals(token, app.getSharedPreferences("user_token", 0).getString("token", null));
        DocumentSnapshot waver = doc("wavers", uid);
        assertEquals(token, waver.getString("token"));
        assertEquals("Android", waver.getString("deviceType"));
        // The name passed to signIn.
        assertEquals("me", waver.getString("userName"));

        Map<String, Object> push = new HashMap<>();
        push.put("token", token);
        push.put("title", "ann liked your photo");
        push.put("body", "");
        push.put("postid", "p1");
        // Sends to this device's own token through the sendNotification callable.
        await(FirebaseFunctions.getInstance().getHttpsCallable("sendNotification").call(push));
        idle();
        // The first recorded push must carry this device's token.
        assertEquals(token, PushTestHooks.deliveredPushes().get(0).token);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseMessaging")) {
            // Each FirebaseMessaging log line is checked for "dropped", and the line itself serves
            // as the failure message.
            assertFalse(item.msg, item.msg.contains("dropped"));
        }
    }
}
