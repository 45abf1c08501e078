/*
 * Exercises the buttons of PostsViewHolder rows bound by PostsAdapter on the home feed, on a
 * profile and on the saved screen. Tests seed wavers and posts in Firestore, click row views
 * directly, then read back documents, notifications, delivered pushes, session points and started
 * intents. feedRow locates a post's row on the home RecyclerView, allowing for the extra row ahead
 * of the posts when the view's adapter is not postsAdapter itself. Several tests rebind one row
 * through onBindViewHolder to check that a recycled view takes its enabled, visible and text state
 * from the newly bound post. idle() after each action lets writes and pushes land.
 */
package com.priteza.unlimited.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.PushTestHooks;
import com.google.firebase.messaging.StandInPushServer;
import com.priteza.unlimited.AccountType;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.battle.CreateBattleActivity;
import com.priteza.unlimited.comments.AddCommentActivity;
import com.priteza.unlimited.main.App;
import com.priteza.unlimited.main.HomeFragment;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Post;
import com.priteza.unlimited.onboarding.OnboardingActivity;
import com.priteza.unlimited.providers.fav.ui.SavedActivity;
import com.priteza.unlimited.swim.SwimActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import static com.priteza.unlimited.profile.ProfileTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The actions of post rows on the home feed and on a profile. */
public class PostRowsTest extends AppTestBase {

    @Test
    public void likeOnHomeFeedStoresNotifiesAndScores() {
        String me = signIn("ann");
        seedWaver("bob-uid", "bob", "tok-bob");
        // Registers bob's token as a device, so a push sent to it is recorded in deliveredPushes.
        PushTestHooks.registerDevice("tok-bob");
        String post = seedPost("bob-uid", "bob", "photo", "file:///bob.jpg");
        MainActivity main = openMain();

        PostsViewHolder row = feedRow(main, post);
        // Clearing the player first means the player that assertSoundPlayed inspects must have
        // been created by this like.
        App.mediaPlayer = null;
        row.getIvLikePost().performClick();
        idle();

        // A like is recorded on both sides: the post id in ann's likes and ann's uid in the post's
        // likes_array.
        assertEquals(list(post), doc("wavers", me).get("likes"));
        assertEquals(list(me), doc("post", post).get("likes_array"));
        QueryDocumentSnapshot note = docs("notifications").get(0);
        assertEquals("like", note.getString("type"));
        assertEquals("bob-uid", note.getString("receiverId"));
        List<StandInPushServer.Push> pushes = PushTestHooks.deliveredPushes();
        assertEquals(1, pushes.size());
        assertEquals("tok-bob", pushes.get(0).token);
        assertEquals("ann liked your post", pushes.get(0).title);
        // One like is worth 1 session point here, against 3 for the rating in the next test.
        assertEquals(1, MainActivity.sessionPoints);
        assertSoundPlayed();
    }

    @Test
    public void rateOnProfileStoresRatingAndNotifies() {
        String me = signIn("ann");
        seedWaver("bob-uid", "bob", "tok-bob");
        PushTestHooks.registerDevice("tok-bob");
        String post = seedPost("bob-uid", "bob", "photo", "file:///bob.jpg");
        ProfileActivity bob = openProfile("bob-uid");

        // Position 0 of the profile list is the header, so the single post's row is at position 1.
        PostsViewHolder row = (PostsViewHolder) rv(bob).findViewHolderForAdapterPosition(1);
        row.getIvRatePost().performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate bob's post", ((TextView) sheet.findViewById(R.id.tv_bottom_sheet_heading)).getText().toString());
        App.mediaPlayer = null;
        // btnRate4 stores 4.0 as a double in rates_array_integers, and the notification message
        // shows it as "4.0/5".
        sheet.findViewById(R.id.btnRate4).performClick();
        idle();

        assertEquals(list(4.0), doc("post", post).get("rates_array_integers"));
        assertEquals(list(me), doc("post", post).get("rates_array"));
        assertEquals(list(post), doc("wavers", me).get("ratings"));
        QueryDocumentSnapshot note = docs("notifications").get(0);
        assertEquals("rate", note.getString("type"));
        assertEquals("4.0/5", note.getString("message"));
        assertEquals("ann rated your post", PushTestHooks.deliveredPushes().get(0).title);
        assertEquals(3, MainActivity.sessionPoints);
        // The sheet is dismissed once a rating is chosen.
        assertFalse(sheet.isShowing());
        assertSoundPlayed();
    }

    @Test
    public void feedRowOpensCommentsTagAndChallenge() {
        signIn("ann");
        // A null token leaves bob with no push target; this test checks only the intents the row
        // starts.
        seedWaver("bob-uid", "bob", null);
        String post = seedPost("bob-uid", "bob", "photo", "file:///bob.jpg");
        // The tag is stored without '#'; the row shows it with one and passes the bare tag to
        // SwimActivity.
        update("post", post, "tag", "waves");
        MainActivity main = openMain();
        PostsViewHolder row = feedRow(main, post);

        row.getIvProfilePhoto().performClick();
        assertEquals("bob-uid", shadowOf(main).getNextStartedActivity().getStringExtra("profile_id"));
        row.getIvPostComment().performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(AddCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(post, ((Post) comments.getSerializableExtra("post")).getId());

        assertEquals("#waves", row.getTvTag().getText().toString());
        row.getTvTag().performClick();
        Intent swim = shadowOf(main).getNextStartedActivity();
        assertEquals(SwimActivity.class.getName(), swim.getComponent().getClassName());
        assertEquals("waves", swim.getStringExtra("TAG"));

        // The more-options sheet is headed with the poster's username, and its battle button
        // passes the poster's id and name.
        row.getIvMoreOptions().performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals("bob", ((TextView) sheet.findViewById(R.id.tv_bottom_sheet_heading)).getText().toString());
        sheet.findViewById(R.id.btnBattle).performClick();
        Intent battle = shadowOf(main).getNextStartedActivity();
        assertEquals(CreateBattleActivity.class.getName(), battle.getComponent().getClassName());
        assertEquals("bob-uid", battle.getStringExtra("RECEIVER_ID"));
        assertEquals("bob", battle.getStringExtra("RECEIVER_NAME"));
    }

    @Test
    public void deleteOwnPostAfterConfirmingOnFeedAndProfile() {
        String me = signIn("ann");
        String first = seedPost(me, "ann", "photo", "file:///one.jpg");
        String second = seedPost(me, "ann", "photo", "file:///two.jpg");
        // Each post is given a different rating, so the profile header's rating reflects which
        // posts remain.
        update("post", first, "rates_array_integers", list(5L));
        update("post", second, "rates_array_integers", list(3L));
        MainActivity main = openMain();

        PostsViewHolder row = feedRow(main, first);
        // The options icon is visible only on the signed-in user's own post.
        assertEquals(View.VISIBLE, row.getIvPostOptions().getVisibility());
        row.getIvPostOptions().performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button keeps the post; only the positive button deletes it.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(doc("post", first).exists());
        row.getIvPostOptions().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(doc("post", first).exists());

        // On the profile the header is rebuilt from the remaining post alone.
        update("post", seedPost(me, "ann", "photo", "file:///three.jpg"), "rates_array_integers", list(4L));
        // Deletes whichever post the profile lists first, leaving one of the two remaining posts.
        // Both the rating's count in parentheses and the post count then read 1.
        ProfileActivity profile = openProfile(me);
        ((PostsViewHolder) rv(profile).findViewHolderForAdapterPosition(1)).getIvPostOptions().performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, docs("post").size());
        String rating = header(profile).getTvRating().getText().toString();
        assertTrue(rating, rating.endsWith(" (1)"));
        assertEquals("1", header(profile).getTvPostCount().getText().toString());
    }

    @Test
    public void rowShowsOnlyItsOwnPostsState() {
        String me = signIn("ann");
        seedWaver("bob-uid", "bob", null);
        String mine = seedPost(me, "ann", "photo", "file:///mine.jpg");
        // Ann's own post gets a tag and a rating of 5, her likes list holds her own post, and her
        // ratings list holds bob's post.
        update("post", mine, "tag", "waves", "rates_array_integers", list(5L));
        String bobs = seedPost("bob-uid", "bob", "photo", "file:///bob.jpg");
        update("wavers", me, "likes", list(mine), "ratings", list(bobs));
        MainActivity main = openMain();

        PostsAdapter adapter = fragment(main, HomeFragment.class).postsAdapter;
        PostsViewHolder row = feedRow(main, mine);
        assertEquals(View.VISIBLE, row.getIvPostOptions().getVisibility());
        // A post in ann's likes shows its like button disabled, and the ratings text ends with the
        // average to two decimals, here 5.00.
        assertFalse(row.getIvLikePost().isEnabled());
        assertTrue(row.getTvRatings().getText().toString().endsWith("5.00"));

        // The same row view, recycled for someone else's untouched post.
        adapter.onBindViewHolder(row, indexOf(adapter, bobs));
        // Bound to bob's post: no options icon, like enabled, rate disabled because ann's ratings
        // list holds this post, tag hidden because there is none, and "No ratings" because the
        // post has no rates.
        assertEquals(View.GONE, row.getIvPostOptions().getVisibility());
        assertTrue(row.getIvLikePost().isEnabled());
        assertFalse(row.getIvRatePost().isEnabled());
        assertEquals(View.GONE, row.getTvTag().getVisibility());
        assertEquals("No ratings", row.getTvRatings().getText().toString());

        // Rating one's own post shows no sheet.
        adapter.onBindViewHolder(row, indexOf(adapter, mine));
        assertTrue(row.getIvRatePost().isEnabled());
        // Clearing the latest dialog makes the null check below mean that this click showed
        // nothing.
        ShadowDialog.reset();
        row.getIvRatePost().performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signedOutActionsAskForAnAccount() {
        // Bob and his post are seeded before sign-in, so the feed has the post when MainActivity
        // opens.
        seedWaver("bob-uid", "bob", null);
        String post = seedPost("bob-uid", "bob", "photo", "file:///bob.jpg");
        signIn("ann");
        MainActivity main = openMain();
        PostsViewHolder row = feedRow(main, post);
        // Signs out after the feed loaded, so the row exists while no user is signed in.
        FirebaseAuth.getInstance().signOut();

        row.getIvLikePost().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The account dialog cannot be cancelled, leaving its buttons as the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        idle();
        // Nothing is written: no likes_array on the post and no notification.
        assertNull(doc("post", post).get("likes_array"));
        assertTrue(docs("notifications").isEmpty());
    }

    @Test
    public void savedScreenRowsRateAndChallenge() {
        String me = signIn("ann");
        setAccount(AccountType.SPIN);
        seedWaver("bob-uid", "bob", null);
        String post = seedPost("bob-uid", "bob", "photo", "file:///bob.jpg");
        // The post is put in ann's likes list, and the saved screen's first row is that post.
        update("wavers", me, "likes", list(post));
        SavedActivity saved = Robolectric.buildActivity(SavedActivity.class).setup().get();
        idle();
        RecyclerView rv = saved.findViewById(R.id.rvPosts);
        layout(rv);
        PostsViewHolder row = (PostsViewHolder) rv.findViewHolderForAdapterPosition(0);

        row.getIvRatePost().performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnRate5).performClick();
        idle();
        // A rating of 5 is stored as the double 5.0.
        assertEquals(list(5.0), doc("post", post).get("rates_array_integers"));
        row.getIvMoreOptions().performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnBattle).performClick();
        assertEquals("bob-uid", shadowOf(saved).getNextStartedActivity().getStringExtra("RECEIVER_ID"));
    }

    @Test
    public void rateKeepsRatingsMadeSinceLoadAndRateAndLikeGoOnce() {
        signIn("ann");
        seedWaver("bob-uid", "bob", null);
        seedPost("bob-uid", "bob", "photo", "file:///one.jpg");
        seedPost("bob-uid", "bob", "photo", "file:///two.jpg");
        MainActivity main = openMain();
        ProfileActivity bob = openProfile("bob-uid");
        // The feed row of one post, the profile row of the other.
        PostsViewHolder[] rows = {feedRow(main, bob.getPostsList().get(1).getId()), (PostsViewHolder) rv(bob).findViewHolderForAdapterPosition(1)};

        // Others rate both posts after the screens loaded them; ann rates one on each screen, and likes.
        for (Post post : bob.getPostsList()) update("post", post.getId(), "rates_array_integers", list(5L, 4L));
        // For each row, rate 4 and like, then check that both buttons are disabled, and still
        // disabled after the row is rebound from its own adapter at its own position.
        for (PostsViewHolder row : rows) {
            row.getIvRatePost().performClick();
            ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.btnRate4).performClick();
            row.getIvLikePost().performClick();
            idle();
            assertFalse(row.getIvRatePost().isEnabled());
            assertFalse(row.getIvLikePost().isEnabled());
            ((RecyclerView.Adapter) row.getBindingAdapter()).onBindViewHolder(row, row.getBindingAdapterPosition());
            assertFalse(row.getIvRatePost().isEnabled());
            assertFalse(row.getIvLikePost().isEnabled());
        }
        // Each post's rates end as 5, 4, 4.0: ann's rating is appended after the ratings written
        // since the screens loaded, not written over them with the screen's older copy.
        for (Post post : bob.getPostsList()) assertEquals(list(5L, 4L, 4.0), doc("post", post.getId()).get("rates_array_integers"));
        // The profile row recycled for the other post, which ann has neither rated nor liked there.
        bob.getPostsAdapter().onBindViewHolder(rows[1], 1);
        assertTrue(rows[1].getIvRatePost().isEnabled() && rows[1].getIvLikePost().isEnabled());
    }

    // --- helpers ---

    private static void assertSoundPlayed() {
        // PLAYBACK_COMPLETED is accepted as well as STARTED, because the sound may already have
        // finished by the time it is checked.
        ShadowMediaPlayer.State state = shadowOf(App.mediaPlayer).getState();
        assertTrue(state.toString(), state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
    }

    private static int indexOf(PostsAdapter adapter, String postId) {
        for (int i = 0; i < adapter.getItems().size(); i++) {
            if (adapter.getItems().get(i).getId().equals(postId)) return i;
        }
        // Fails the test outright when the post is not among the adapter's items.
        throw new AssertionError("post not listed: " + postId);
    }

    /** The home feed's row of the post (the top wavers row sits before the posts). */
    private static PostsViewHolder feedRow(MainActivity main, String postId) {
        HomeFragment home = fragment(main, HomeFragment.class);
        RecyclerView rv = home.rvPosts;
        layout(rv);
        int index = indexOf(home.postsAdapter, postId);
        // When the RecyclerView's adapter is not postsAdapter itself, the top wavers row comes
        // first and every post sits one position lower.
        int offset = rv.getAdapter() == home.postsAdapter ? 0 : 1;
        return (PostsViewHolder) rv.findViewHolderForAdapterPosition(index + offset);
    }
}
