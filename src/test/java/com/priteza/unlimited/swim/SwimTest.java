/*
 * Exercises the Explore screen by seeding Firestore posts and explore documents, starting
 * SwimActivity with or without a TAG extra, laying out its grid and clicking every cell. Each
 * click's started intent is sorted into one of three kinds: a plain ACTION_VIEW link, a video
 * player intent, or a comment screen for a post. Every test calls seed() before open(), so the
 * data exists when the activity starts, and idle() after each click lets the click's work settle
 * before the intent is read.
 */
package com.priteza.unlimited.swim;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.comments.AddCommentActivity;
import com.priteza.unlimited.model.Post;
import com.priteza.unlimited.providers.youtube.player.YouTubePlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Explore (tools row 1, a post's tag): tagged photo posts plus the explore collection, and what each cell opens. */
public class SwimTest extends AppTestBase {
    /**
     * Document ids returned by seedPost for the untagged and the tagged photo post; tests compare
     * them with the post ids carried by started intents.
     */
    private String photo, tagged;

    private void seed() {
        photo = seedPost("owner", "owner", "photo", "file:///p1.jpg");
        tagged = seedPost("owner", "owner", "photo", "file:///p2.jpg");
        // Only the second photo post gets tag "360", which is what separates the tagged grid from
        // the untagged one.
        await(FirebaseFirestore.getInstance().collection("post").document(tagged).update("tag", "360"));
        seedPost("owner", "owner", "video", "file:///v.mp4");
        seedPost("owner", "owner", "photo", "file:///asset/stock.jpg");
        // One explore item of type video carrying id vid42 and one of type link carrying only a
        // URL, matching the two non-post targets the tests expect.
        explore("e1", "video", "vid42", "");
        explore("e2", "link", "", "https://links.example/page");
    }

    private static void explore(String docId, String type, String id, String link) {
        Map<String, Object> item = new HashMap<>();
        item.put("imageurl", "file:///" + docId + ".jpg");
        item.put("type", type);
        item.put("id", id);
        item.put("link", link);
        save("explore", docId, item);
    }

    private SwimActivity open(String tag) {
        Intent intent = new Intent(app, SwimActivity.class);
        // Leaving the extra out entirely is how the untagged Explore grid is requested.
        if (tag != null) intent.putExtra("TAG", tag);
        SwimActivity activity = Robolectric.buildActivity(SwimActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static RecyclerView grid(SwimActivity activity) {
        RecyclerView rv = activity.findViewById(R.id.recyclerview_video_category);
        // RecyclerView creates view holders only once measured and laid out, so the grid is sized
        // to a 1080 by 1920 screen before findViewHolderForAdapterPosition is called.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void gridShowsPhotoPostsAndExploreItemsAndEachCellOpensItsTarget() {
        seed();
        SwimActivity activity = open(null);
        assertEquals("Explore", activity.getSupportActionBar().getTitle().toString());
        RecyclerView rv = grid(activity);
        // Three cells: the untagged photo post plus the two explore items, out of four seeded
        // posts and two explore documents.
        assertEquals(3, rv.getAdapter().getItemCount());
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Link items are recognised by their ACTION_VIEW data URL; the rest are told apart by
            // target class.
            if (Intent.ACTION_VIEW.equals(next.getAction())) {
                opened.add(next.getDataString());
            } else if (next.getComponent().getClassName().equals(YouTubePlayerActivity.class.getName())) {
                opened.add("video " + next.getStringExtra("video_id"));
            } else {
                assertEquals(AddCommentActivity.class.getName(), next.getComponent().getClassName());
                // A post cell passes both the serialized Post and its id, and the Post must be the
                // untagged photo.
                assertEquals(photo, ((Post) next.getSerializableExtra("post")).getId());
                opened.add("post " + next.getStringExtra("post_id"));
            }
        }
        Set<String> expected = new HashSet<>();
        expected.add("https://links.example/page");
        expected.add("video vid42");
        expected.add("post " + photo);
        // Comparing sets checks that each target opened once, whatever the cell order.
        assertEquals(expected, opened);
    }

    @Test
    public void aTagShowsOnlyPhotoPostsWithThatTag() {
        seed();
        SwimActivity activity = open("360");
        // With a tag the title becomes the tag prefixed by #.
        assertEquals("#360", activity.getSupportActionBar().getTitle().toString());
        RecyclerView rv = grid(activity);
        assertEquals(3, rv.getAdapter().getItemCount());
        int posts = 0;
        for (int i = 0; i < 3; i++) {
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Link intents have no component, hence the null check before comparing class names.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(AddCommentActivity.class.getName())) {
                assertEquals(tagged, next.getStringExtra("post_id"));
                posts++;
            }
        }
        // Exactly one of the three cells opens comments, for the tagged post; the other two start
        // non-comment intents.
        assertEquals(1, posts);
    }

    @Test
    public void returningFromTheBackStackShowsEachItemOnce() {
        seed();
        SwimActivity activity = open(null);
        FragmentManager fm = activity.getSupportFragmentManager();
        // Replacing contentContainer and popping the back stack returns to the original content;
        // the grid must still hold three cells, so coming back does not add the items a second
        // time.
        fm.beginTransaction().replace(R.id.contentContainer, new Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        idle();
        assertEquals(3, grid(activity).getAdapter().getItemCount());
    }
}
