/*
 * Robolectric tests for the saved-posts screen, opened from MainActivity's menu list as a user
 * would open it. Access depends on the account type set through setAccount: a new account and
 * RIPPLE get a "Feature Locked" upsell dialog and no list. SPIN gets FavFragment, which lists the
 * posts in the user's waver likes array, newest first, with the same row actions as the feed.
 * Dialogs are read back through Robolectric's ShadowAlertDialog and ShadowDialog.
 */
package com.priteza.unlimited.providers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.priteza.unlimited.AccountType;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.comments.AddCommentActivity;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Post;
import com.priteza.unlimited.providers.fav.ui.FavFragment;
import com.priteza.unlimited.providers.fav.ui.SavedActivity;
import com.priteza.unlimited.subscriptions.UpgradeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SavedActivityTest extends AppTestBase {

    /** Opens "Saved" from the menu tab's row 17, as a person does. */
    private SavedActivity openFromMenu() {
        // The 200 ms idle lets the main screen fill its menu list before the row is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(Duration.ofMillis(200));
        ((ListView) main.findViewById(R.id.toolsListView)).performItemClick(null, 17, 17);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SavedActivity.class.getName(), next.getComponent().getClassName());
        SavedActivity saved = Robolectric.buildActivity(SavedActivity.class, next).setup().get();
        idle();
        return saved;
    }

    private static RecyclerView laidOutList(SavedActivity saved) {
        RecyclerView rv = saved.findViewById(R.id.rvPosts);
        // measure(0, 0) passes UNSPECIFIED specs; the fixed layout bounds are what let view
        // holders be created.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void freeAccountGetsTheUpsellWhoseButtonOpensUpgrade() {
        // No setAccount call, so the account keeps its default free level.
        signIn("ann");
        SavedActivity saved = openFromMenu();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Feature Locked", ((TextView) dialog.findViewById(R.id.tvUpsellDialogTitle)).getText().toString());
        assertEquals("Please upgrade to at least EveryWaver Pro to view your saved items! ",
                ((TextView) dialog.findViewById(R.id.tvUpsellDialogMessage)).getText().toString());
        // While the feature is locked, no fragment is attached, so the posts list does not exist.
        assertNull(saved.findViewById(R.id.rvPosts));
        // The upgrade button in the upsell dialog starts UpgradeActivity from the saved screen.
        dialog.findViewById(R.id.btnUpgrade).performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(saved).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGateOpensAtSpinNotRipple() {
        signIn("ann");
        // RIPPLE is still below the required level, so the upsell shows.
        setAccount(AccountType.RIPPLE);
        openFromMenu();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Resetting clears the remembered dialog, so the null check below proves SPIN opened no
        // dialog at all.
        ShadowAlertDialog.reset();
        setAccount(AccountType.SPIN);
        SavedActivity saved = openFromMenu();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(saved.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof FavFragment);
        assertEquals(0, laidOutList(saved).getAdapter().getItemCount());
        // With no likes stored, the list is empty and the empty-state text is visible.
        assertEquals(android.view.View.VISIBLE, saved.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void spinSeesTheLikedPostsLatestFirstWithTheFeedsRowActions() {
        String bob = signIn("bob");
        // Three posts by bob are seeded, but only the first and third are liked below.
        String first = seedPost(bob, "bob", "photo", "https://example.com/1.jpg");
        seedPost(bob, "bob", "photo", "https://example.com/2.jpg");
        String second = seedPost(bob, "bob", "photo", "https://example.com/3.jpg");
        String uid = signIn("ann");
        // ann's likes hold the first post, an id with no post document, and the third post. The
        // missing id is skipped, which leaves 2 rows.
        save("wavers", uid, new java.util.HashMap<>(Collections.singletonMap("likes",
                Arrays.asList(first, "deleted-post", second))));
        setAccount(AccountType.SPIN);

        SavedActivity saved = openFromMenu();
        RecyclerView rv = laidOutList(saved);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(android.view.View.GONE, saved.findViewById(R.id.tvEmpty).getVisibility());

        // Latest first, so position 0 is the third post seeded, held in second.
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        row.itemView.performClick();
        Intent comment = shadowOf(saved).getNextStartedActivity();
        assertEquals(AddCommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(second, ((Post) comment.getSerializableExtra("post")).getId());
        // The comment screen is told the post is liked because its id is in the likes list; the
        // like button is disabled for the same reason.
        assertTrue(comment.getBooleanExtra("hasLikedPost", false));
        assertTrue(!row.itemView.findViewById(R.id.ivLike).isEnabled());

        row.itemView.findViewById(R.id.ivRate).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The rate sheet's heading is built from the poster's username.
        assertEquals("Rate bob's post", ((TextView) sheet.findViewById(R.id.tv_bottom_sheet_heading)).getText().toString());
        sheet.dismiss();
        row.itemView.findViewById(R.id.ivMoreOptions).performClick();
        // The more-options sheet's heading is the poster's username alone.
        assertEquals("bob", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_sheet_heading)).getText().toString());
    }
}
