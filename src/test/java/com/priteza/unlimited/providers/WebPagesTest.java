/*
 * Robolectric tests that each web-backed screen loads the expected URL into its WebView. The URLs
 * are built from string resources, followed by an intent extra or a fixed id. openMain stores the
 * opened MainActivity in the main field, and openMenuRow reads the started intent from that field,
 * so openMain must run first. loadedUrl reads the last URL handed to the WebView through its
 * Robolectric shadow.
 */
package com.priteza.unlimited.providers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.providers.woocommerce.ui.ShopActivity;
import com.priteza.unlimited.providers.wordpress.ui.WordpressActivity;
import com.priteza.unlimited.providers.youtube.VideoCategoryActivity;
import com.priteza.unlimited.providers.youtube.player.YouTubePlayerActivity;
import com.priteza.unlimited.providers.youtube.ui.YouTubeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebPagesTest extends AppTestBase {

    /**
     * Set by openMain; openMenuRow and the video-tab test read from it.
     */
    private MainActivity main;

    private MainActivity openMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 200 ms idle lets the menu list fill and the default tab load its page.
        idleFor(Duration.ofMillis(200));
        return main;
    }

    /** Taps the menu tab's row and opens the screen it starts. */
    private <T extends Activity> T openMenuRow(int row, Class<T> screen) {
        ((ListView) openMain().findViewById(R.id.toolsListView)).performItemClick(null, row, row);
        // main here is the activity that openMain just assigned inside the call above.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void shopFromMenuLoadsTheShopHomeAndBackLeaves() {
        // Menu row 8 starts the shop screen.
        ShopActivity shop = openMenuRow(8, ShopActivity.class);
        assertEquals(app.getString(R.string.woocommerce_base_url), loadedUrl(shop));
        // Back on the shop's first page finishes the activity.
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
    }

    @Test
    public void shopTypeOtherThanHomeLoadsThatPage() {
        // Any shopType other than home is appended to the shop base URL.
        Intent intent = new Intent(app, ShopActivity.class).putExtra("shopType", "clippers");
        assertEquals(app.getString(R.string.woocommerce_base_url) + "clippers", loadedUrl(open(ShopActivity.class, intent)));
    }

    @Test
    public void storiesFromMenuLoadsTheBlog() {
        // Menu row 6 starts the blog screen, which loads the base URL unchanged.
        assertEquals(app.getString(R.string.wordpress_base_url), loadedUrl(openMenuRow(6, WordpressActivity.class)));
    }

    @Test
    public void videosTabLoadsTheFeaturedPlaylist() {
        // The main activity's own WebView, the videos tab, loads a fixed playlist id appended to
        // the playlist URL.
        assertEquals(app.getString(R.string.youtube_playlist_url) + "PLguU3CGPFUwPNogz_DW-2f268mscxC4Cl", loadedUrl(openMain()));
    }

    @Test
    public void playlistScreenLoadsItsPlaylistUnderItsTitle() {
        Intent intent = new Intent(app, YouTubeActivity.class).putExtra("playlist", "PLwaves").putExtra("title", "Wave Tutorials");
        YouTubeActivity activity = open(YouTubeActivity.class, intent);
        assertEquals(app.getString(R.string.youtube_playlist_url) + "PLwaves", loadedUrl(activity));
        // The title extra becomes the toolbar title.
        assertEquals("Wave Tutorials", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void videoPlayerLoadsTheVideoPage() {
        Intent intent = new Intent(app, YouTubePlayerActivity.class).putExtra("video_id", "dQw4w9WgXcQ");
        // The video_id extra is appended to the video URL.
        assertEquals(app.getString(R.string.youtube_video_url) + "dQw4w9WgXcQ", loadedUrl(open(YouTubePlayerActivity.class, intent)));
    }

    @Test
    public void playlistsScreenIsRegisteredThoughNothingStartsIt() throws Exception {
        // Only checks the manifest registration: getActivityInfo throws NameNotFoundException for
        // an activity that is not declared.
        assertEquals(VideoCategoryActivity.class.getName(),
                app.getPackageManager().getActivityInfo(new ComponentName(app, VideoCategoryActivity.class), 0).name);
    }
}
