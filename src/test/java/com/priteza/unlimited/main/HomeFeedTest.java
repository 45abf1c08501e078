/*
 * Exercises the home tab of MainActivity against seeded posts: feed order and the top-wavers row,
 * the following filter for signed-in users and guests, pull to refresh, the notifications bell,
 * and stability while refreshing, scrolling and switching tabs with video rows. Posts are seeded
 * before start() builds the activity and advances the clock so the first load runs. home() finds
 * the HomeFragment among the activity's fragments, and layout() forces a full-screen measure so
 * view holders exist for clicks and player checks. Filters are chosen through the menu dialog,
 * with idles between steps so reloaded lists can be read from the fragment.
 */
package com.priteza.unlimited.main;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.comments.AddCommentActivity;
import com.priteza.unlimited.model.Post;
import com.priteza.unlimited.notifications.NotificationsActivity;
import com.priteza.unlimited.profile.PostsViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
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

/** The home feed (tab 0 of MainActivity). */
public class HomeFeedTest extends AppTestBase {
    /**
     * Set by start(); a second call replaces it, so home() then searches the newest activity.
     */
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the looper clock 200 ms so the feed's first load and any short delayed work run
        // before checks.
        idleFor(Duration.ofMillis(200));
    }

    private HomeFragment home() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) return (HomeFragment) f;
        }
        // Fails the test when no HomeFragment is attached.
        throw new AssertionError("no home tab");
    }

    /**
     * Measures and lays out at an exact 1080 by 1920 so rows get view holders.
     */
    private static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static List<String> ids(List<Post> posts) {
        List<String> ids = new ArrayList<>();
        for (Post p : posts) ids.add(p.getId());
        return ids;
    }

    private static String post(String owner, String type, Integer... ratings) {
        String id = seedPost(owner, owner, type, "file:///" + owner + "." + type);
        Map<String, Object> data = new HashMap<>();
        data.put("rates_array_integers", Arrays.asList(ratings));
        await(FirebaseFirestore.getInstance().collection("post").document(id).update(data));
        return id;
    }

    /**
     * Opens the filter dialog from the menu and taps the given button, idling after each step so
     * the dialog and the refiltered list are ready.
     */
    private void chooseFilter(int buttonId) {
        shadowOf(activity).clickMenuItem(R.id.menu_filter);
        idle();
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    @Test
    public void feedListsPostsNewestFirstWithTopWaversAndTopWaverOpensItsPost() {
        String uid = signIn("me");
        // The other three posts each differ from top in one way, only two ratings, a lower
        // average, or video type, and only top ends up in the top-wavers list.
        String top = post("ann", "photo", 5, 4, 4);
        String twoRatings = post("bob", "photo", 5, 5);
        String low = post("cy", "photo", 3, 3, 3);
        String video = post("dee", "video", 5, 5, 5);
        Map<String, Object> rated = new HashMap<>();
        // The signed-in waver's ratings list holds top, so opening it from the feed passes
        // hasRatedPost true.
        rated.put("ratings", Collections.singletonList(top));
        await(FirebaseFirestore.getInstance().collection("wavers").document(uid).update(rated));
        start();

        // Newest first, the reverse of seeding order.
        assertEquals(Arrays.asList(video, low, twoRatings, top), ids(home().getPostsList()));
        assertEquals(Collections.singletonList(top), ids(home().getTopWaversList()));
        RecyclerView feed = layout(home().getRvPosts());
        // The top-wavers row is a nested RecyclerView inside the feed's first item.
        RecyclerView topRow = feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rvTopWavers);
        topRow.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddCommentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(top, ((Post) next.getSerializableExtra("post")).getId());
        assertTrue(next.getBooleanExtra("hasRatedPost", false));
        // The read defaults to true, so false proves the extra was set to false; the line above
        // does the reverse for hasRatedPost.
        assertFalse(next.getBooleanExtra("hasLikedPost", true));
    }

    @Test
    public void followingFilterShowsFollowedWaversPostsAndTopWaversForAGuest() {
        String uid = signIn("me");
        Map<String, Object> following = new HashMap<>();
        // following holds the name bob, which post() also uses as bob's owner id.
        following.put("following", Collections.singletonList("bob"));
        await(FirebaseFirestore.getInstance().collection("wavers").document(uid).update(following));
        String top = post("ann", "photo", 5, 5, 5);
        String bobOld = post("bob", "photo");
        String bobNew = post("bob", "photo");
        post("cy", "video");
        // a minute apart, across the point where milliseconds overflow an Int
        long old = 396L * (1L << 32) + (1L << 31) - 30_000;
        // old + 30 000 = 396 × 2^32 + 2^31, so the low 32 bits of old are 2^31 − 30 000, positive
        // as an Int, while old + 60 000 has low bits 2^31 + 30 000, negative as an Int; a
        // comparison on truncated values would rank bobNew as the older post.
        Map<String, Object> date = new HashMap<>();
        date.put("postDate", new Date(old));
        await(FirebaseFirestore.getInstance().collection("post").document(bobOld).update(date));
        date.put("postDate", new Date(old + 60_000));
        await(FirebaseFirestore.getInstance().collection("post").document(bobNew).update(date));
        start();
        chooseFilter(R.id.btnFilterFollowingPosts);
        // Only bob's two posts, newest first.
        assertEquals(Arrays.asList(bobNew, bobOld), ids(home().getPostsList()));
        chooseFilter(R.id.btnFilterAllPosts);
        // Back to all posts lists all four.
        assertEquals(4, home().getPostsList().size());

        // Signing out and starting a new activity makes the viewer a guest; the following filter
        // then shows the top-wavers posts, here only ann's 5, 5, 5 post.
        FirebaseAuth.getInstance().signOut();
        start();
        chooseFilter(R.id.btnFilterFollowingPosts);
        assertEquals(Collections.singletonList(top), ids(home().getPostsList()));
    }

    @Test
    public void pullToRefreshShowsNewPostsAndBellOpensNotifications() throws Exception {
        start();
        assertTrue(home().getPostsList().isEmpty());
        String added = post("ann", "photo");
        SwipeRefreshLayout swipe = home().getView().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in a private field, so reflection reads mListener
        // to call onRefresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        assertEquals(Collections.singletonList(added), ids(home().getPostsList()));
        // The spinner is stopped once the reload finishes.
        assertFalse(swipe.isRefreshing());

        shadowOf(activity).clickMenuItem(R.id.menu_notifications);
        // The bell menu item opens NotificationsActivity.
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scrollingWhileARefreshLoadsKeepsTheFeedConsistent() {
        for (int i = 0; i < 6; i++) post("p" + i, "photo");
        start();
        RecyclerView rv = layout(home().getView().findViewById(R.id.rvPosts));
        // Starts a refresh, then scrolls 3000 px before idling, so scroll-driven work overlaps the
        // pending reload; the list must still hold six posts.
        home().onReadyToRefresh();
        rv.scrollBy(0, 3000);
        idle();
        assertEquals(6, home().getPostsList().size());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp") // whole rows fit on the screen
    public void switchingTabsWithPhotoAndVideoRowsInViewDoesNotCrashAndTheLeadingVideoPlays() {
        for (int i = 0; i < 5; i++) post("old" + i, "photo"); // enough rows below to scroll
        post("ann", "photo");
        post("bob", "video");
        start();
        RecyclerView feed = home().getRvPosts();
        LinearLayoutManager lm = (LinearLayoutManager) feed.getLayoutManager();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);

        // Adapter position 0 is the top-wavers row, so the newest post, bob's video, sits at 1 and
        // ann's photo at 2.
        lm.scrollToPositionWithOffset(2, 0); // the photo row leads
        idleFor(Duration.ofMillis(100));
        // Confirms the scroll took effect before switching tabs.
        assertEquals(2, lm.findFirstCompletelyVisibleItemPosition());
        // Leaves and returns to the home tab with the photo row leading.
        tabs.getTabAt(1).select();
        idleFor(Duration.ofMillis(500));
        tabs.getTabAt(0).select();
        idleFor(Duration.ofMillis(500));

        lm.scrollToPositionWithOffset(1, 0); // the video row leads
        idleFor(Duration.ofMillis(100));
        assertEquals(1, lm.findFirstCompletelyVisibleItemPosition());
        // Tab 3 this time, then back to home with the video leading.
        tabs.getTabAt(3).select();
        idleFor(Duration.ofMillis(500));
        tabs.getTabAt(0).select();
        idleFor(Duration.ofMillis(500));
        PostsViewHolder video = (PostsViewHolder) feed.findViewHolderForAdapterPosition(1);
        // Returning to the home tab with the video leading sets its player to play.
        assertTrue(video.getPlayer().getPlayWhenReady());

        video.getPlayer().pause(); // a scroll that stops with the video leading plays it
        // Scrolls up by one pixel, so the video stays the leading row while a scroll still starts
        // and settles.
        feed.smoothScrollBy(0, -1);
        idleFor(Duration.ofMillis(500));
        assertTrue(video.getPlayer().getPlayWhenReady());
    }
}
