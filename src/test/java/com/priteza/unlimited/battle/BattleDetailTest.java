/*
 * Robolectric tests for the battle detail screen and the battle comments screen, run against
 * seeded Firestore documents. A typical test signs in, seeds a battle with a BattlesTest helper,
 * and opens it through the list the way a user would. It then clicks, waits on idle() and checks
 * the stored documents, the notification written, the pushes delivered, the dialogs shown and the
 * static MainActivity.sessionPoints counter. Pushes only reach tokens registered with
 * PushTestHooks beforehand, so each test registers the token it expects to be hit.
 */
package com.priteza.unlimited.battle;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.PushTestHooks;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.attachmentviewer.model.MediaAttachment;
import com.priteza.unlimited.attachmentviewer.ui.AttachmentActivity;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Battle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.priteza.unlimited.comments.PostDetailTest.seedComment;
import static com.priteza.unlimited.battle.BattlesTest.dialogTitle;
import static com.priteza.unlimited.battle.BattlesTest.onlyNotification;
import static com.priteza.unlimited.battle.BattlesTest.onlyPushes;
import static com.priteza.unlimited.battle.BattlesTest.seedBattle;
import static com.priteza.unlimited.battle.BattlesTest.tapBattleRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A battle's screen, voting, its photos and its comments. */
public class BattleDetailTest extends AppTestBase {

    /** Opens the battle in this All Battles row (newest first) as the list does. */
    private static BattleDetailActivity openBattle(int row) {
        // Tab 0 is All Battles, newest first, so row 0 is the most recently seeded accepted
        // battle. For example, with an older battle and a newer one, row 1 reaches the older one.
        Intent open = tapBattleRow(0, row);
        // An accepted battle's row must lead to the detail screen. The pending rows in BattlesTest
        // lead to AcceptBattleActivity instead.
        assertEquals(BattleDetailActivity.class.getName(), open.getComponent().getClassName());
        // setup() runs create, start and resume; idle() then lets the asynchronous battle load
        // fill the views before the caller reads them.
        BattleDetailActivity activity = Robolectric.buildActivity(BattleDetailActivity.class, open).setup().get();
        idle();
        return activity;
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The text is set even when empty, so the same helper drives the empty-comment case. idle()
     * lets the write, notification and push finish before assertions.
     */
    private static void postComment(BattleCommentActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.etComment)).setText(text);
        activity.findViewById(R.id.btnPostComment).performClick();
        idle();
    }

    // The battle's screen from the list: title, scores, rules; a photo opens the attachment viewer.
    @Test
    public void battleScreenShowsScoresAndOpensPhotos() {
        // The signed-in user is neither side of the battle, so this user may vote and view.
        signIn("dave");
        seedBattle("bobId", "bob", "carolId", "carol", true, 2, 1);
        BattleDetailActivity activity = openBattle(0);

        assertEquals("bob VS carol", activity.getTitle().toString());
        // The count is pluralised: 2 gives "Votes" and 1 gives "Vote".
        assertEquals("2 Votes", text(activity, R.id.tvSenderScore));
        assertEquals("1 Vote", text(activity, R.id.tvReceiverScore));
        // The 5 is the threshold that seedBattle always writes.
        assertEquals("The first waver to reach 5 votes will win this battle", text(activity, R.id.tvBattleDetails));

        activity.findViewById(R.id.ivSenderPhoto).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(AttachmentActivity.class.getName(), viewer.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<MediaAttachment> photos = (ArrayList<MediaAttachment>) viewer.getSerializableExtra("attachments");
        assertEquals(2, photos.size());
        // Tapping the sender's photo still hands the viewer both photos, with the receiver's first
        // and the sender's second.
        assertEquals("https://example.com/carol.jpg", photos.get(0).getUrl());
        assertEquals("https://example.com/bob.jpg", photos.get(1).getUrl());
        assertEquals("bob", photos.get(1).getDescription());
    }

    // A waver votes for the receiver: the side's votes, a battleVote notification and a push.
    @Test
    public void voteCountsAndNotifiesTheVotedSide() {
        String dave = signIn("dave");
        // With one vote on each side, one more vote cannot reach the threshold of 5, so the battle
        // must stay active.
        String id = seedBattle("bobId", "bob", "carolId", "carol", true, 1, 1);
        PushTestHooks.registerDevice("token-carol");
        BattleDetailActivity activity = openBattle(0);

        activity.findViewById(R.id.btnSubmitVote).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        TextView voteReceiver = sheet.findViewById(R.id.btnVoteReceiver);
        // The receiver is the right-hand side in the vote sheet.
        assertEquals("carol (Right)", voteReceiver.getText().toString());
        voteReceiver.performClick();
        idle();

        DocumentSnapshot b = doc("battle", id);
        assertTrue(((List<?>) b.get("receiverVotes")).contains(dave));
        // Two entries: the seeded rfan0 plus the new voter.
        assertEquals(2, ((List<?>) b.get("receiverVotes")).size());
        assertEquals(1, ((List<?>) b.get("senderVotes")).size());
        assertTrue(((List<?>) b.get("voters")).contains(dave));
        assertEquals(true, b.get("isActive"));
        assertEquals(id, onlyNotification("battleVote", "carolId", dave).getString("postId"));
        onlyPushes("dave voted for you in a battle", "token-carol");
        // A successful vote closes the detail screen.
        assertTrue(activity.isFinishing());
    }

    // The vote that reaches the threshold ends the battle; a sender-side win credits 2 points; the push
    // names the voter even once the screen, finished by the vote, is gone.
    @Test
    public void winningVoteEndsBattle() {
        signIn("dave");
        // The sender has 4 of 5 votes, so one sender vote brings the count to 4 + 1 = 5, which
        // reaches the threshold.
        String id = seedBattle("bobId", "bob", "carolId", "carol", true, 4, 0);
        PushTestHooks.registerDevice("token-bob");
        // A controller is kept here instead of using openBattle so the test can destroy the
        // activity before the push is sent.
        ActivityController<BattleDetailActivity> c = Robolectric.buildActivity(BattleDetailActivity.class, tapBattleRow(0, 0)).setup();
        idle();
        c.get().findViewById(R.id.btnSubmitVote).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnVoteSender).performClick();
        c.pause().stop().destroy(); // the vote finished the screen; it may be gone before the push is sent
        idle();
        onlyPushes("dave voted for you in a battle", "token-bob");
        assertEquals(false, doc("battle", id).get("isActive"));
        assertEquals(5, ((List<?>) doc("battle", id).get("senderVotes")).size());
        // Checks the 2 session points credited for the sender-side win.
        assertEquals(2, MainActivity.sessionPoints);
    }

    // A guest, a participant, a repeat voter and an ended battle get a dialog and no vote.
    @Test
    public void voteRefusedToGuestParticipantRepeatVoterAndEndedBattle() {
        // No signIn yet, so the first refusal is the guest case.
        String first = seedBattle("bobId", "bob", "carolId", "carol", true, 1, 1);
        openBattle(0).findViewById(R.id.btnSubmitVote).performClick();
        assertEquals("Account Required", dialogTitle());

        String eve = signIn("eve");
        // The signed-in user is this battle's sender, which makes them a participant.
        seedBattle(eve, "eve", "carolId", "carol", true, 0, 0);
        openBattle(0).findViewById(R.id.btnSubmitVote).performClick();
        assertEquals("Nice Try", dialogTitle());

        // Writes the vote directly, as if this user had already voted on the first battle.
        await(FirebaseFirestore.getInstance().collection("battle").document(first).update("voters", FieldValue.arrayUnion(eve)));
        // The participant's battle is newer, so the first battle is now row 1.
        BattleDetailActivity voted = openBattle(1);
        // The button already shows the locked state before it is tapped.
        assertEquals("Vote Locked In", text(voted, R.id.btnSubmitVote));
        voted.findViewById(R.id.btnSubmitVote).performClick();
        assertEquals("Vote Locked", dialogTitle());

        String ended = seedBattle("bobId", "bob", "carolId", "carol", true, 2, 1);
        // Seeded as active and then ended, so the battle has vote counts but refuses votes.
        await(FirebaseFirestore.getInstance().collection("battle").document(ended).update("isActive", false));
        BattleDetailActivity over = openBattle(0);
        // The ending text takes the winner and the 2 to 1 score from the vote lists.
        assertEquals("This battle has ended. bob won with a score of 2 to 1", text(over, R.id.tvBattleDetails));
        over.findViewById(R.id.btnSubmitVote).performClick();
        assertEquals("Voting Inactive", dialogTitle());
        assertTrue(docs("notifications").isEmpty());
        // Three voters: the seeded fan0 and rfan0 plus the direct update. None of the refused taps
        // added one.
        assertEquals(3, ((List<?>) doc("battle", first).get("voters")).size());
    }

    // The comments menu opens the battle's comments; a comment is listed and notifies the sender.
    @Test
    public void battleCommentIsListedAndNotifiesSender() {
        String dave = signIn("dave");
        String id = seedBattle("bobId", "bob", "carolId", "carol", true, 1, 1);
        // One comment exists before the screen opens, so the list starts with one row.
        seedComment(id, "carolId", "carol", "bring it", "");
        PushTestHooks.registerDevice("token-bob");
        BattleDetailActivity detail = openBattle(0);
        shadowOf(detail).clickMenuItem(R.id.menu_comments);
        Intent open = shadowOf(detail).getNextStartedActivity();
        assertEquals(BattleCommentActivity.class.getName(), open.getComponent().getClassName());
        BattleCommentActivity activity = Robolectric.buildActivity(BattleCommentActivity.class, open).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.rvComments);
        assertEquals(1, rv.getAdapter().getItemCount());

        postComment(activity, "nice shot");

        // The posted comment is appended to the open list without reopening it.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, docs("comments").size());
        // The battle's sender is the addressee here, and the type is the lowercase
        // "battlecomment".
        assertEquals("nice shot", onlyNotification("battlecomment", "bobId", dave).getString("message"));
        // The push carries the comment text as its body.
        assertEquals("nice shot", onlyPushes("dave commented", "token-bob").body);
        assertEquals(2, MainActivity.sessionPoints);
        // The input is cleared after a successful post.
        assertEquals("", text(activity, R.id.etComment));
        // Both the seeded comment and the posted one must store commentDate as a Timestamp.
        for (DocumentSnapshot c : docs("comments")) assertTrue(c.get("commentDate") instanceof com.google.firebase.Timestamp);
    }

    // Opened by id (a battlecomment notification) it loads the battle; the sender is not notified of their own comment.
    @Test
    public void commentsOpenedByIdAndSenderNotNotified() {
        // The signed-in user is the battle's sender, so their own comment must not notify them.
        String bob = signIn("bob");
        String id = seedBattle(bob, "bob", "carolId", "carol", true, 0, 0);
        seedComment(id, "carolId", "carol", "bring it", "");
        // Only the id is passed, so the activity has to fetch the battle itself before it can set
        // the title.
        BattleCommentActivity activity = Robolectric.buildActivity(BattleCommentActivity.class,
                new Intent(app, BattleCommentActivity.class).putExtra("post_id", id)).setup().get();
        idle();
        // The title comes from the fetched battle document.
        assertEquals("bob VS carol", activity.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.rvComments)).getAdapter().getItemCount());

        postComment(activity, "watch me");
        assertEquals(2, docs("comments").size());
        assertTrue(docs("notifications").isEmpty());
        assertTrue(PushTestHooks.deliveredPushes().isEmpty());

        // The id of a deleted battle opens the screen without crashing.
        Robolectric.buildActivity(BattleCommentActivity.class, new Intent(app, BattleCommentActivity.class).putExtra("post_id", "deleted")).setup();
        // idle() lets the lookup of the missing document complete inside the test.
        idle();
    }

    // A guest gets "Account Required" and writes nothing; an empty comment gets a toast and no notification.
    @Test
    public void battleCommentNeedsAccountAndText() {
        // A Battle object is passed as "post" instead of an id. No such document or comments
        // exist, so the empty-list view shows.
        Battle battle = new Battle();
        battle.setId("b1");
        battle.setSenderProfile("bobId");
        BattleCommentActivity activity = Robolectric.buildActivity(BattleCommentActivity.class,
                new Intent(app, BattleCommentActivity.class).putExtra("post", battle)).setup().get();
        idle();
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.tvNoComments).getVisibility());
        // Nobody is signed in yet, so posting is refused with a dialog.
        postComment(activity, "hello");
        assertEquals("Account Required", dialogTitle());
        assertTrue(docs("comments").isEmpty());

        signIn("dave");
        // Signed in, but the text is empty, so a toast is shown and nothing is written.
        postComment(activity, "");
        assertEquals("You didn't even say anything....", ShadowToast.getTextOfLatestToast());
        assertTrue(docs("notifications").isEmpty());
        assertTrue(docs("comments").isEmpty());
        // No session points are credited when no comment is written.
        assertEquals(0, MainActivity.sessionPoints);
    }
}
