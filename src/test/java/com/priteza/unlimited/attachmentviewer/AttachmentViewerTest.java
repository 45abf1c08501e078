/*
 * Checks the attachment viewer from the outside: how it is opened, what kind of page each
 * attachment becomes and what tapping a page starts. Every test goes through the activity's own
 * start path. A plain launcher activity calls AttachmentActivity.startActivity, and the recorded
 * intent is checked for its target and then used to build the viewer. Pages are read back through
 * the ViewPager's adapter, and downloads are inspected in the shadow DownloadManager.
 */
package com.priteza.unlimited.attachmentviewer;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.attachmentviewer.model.MediaAttachment;
import com.priteza.unlimited.attachmentviewer.ui.AttachmentActivity;
import com.priteza.unlimited.attachmentviewer.ui.AudioPlayerActivity;
import com.priteza.unlimited.attachmentviewer.ui.VideoPlayerActivity;
import com.priteza.unlimited.battle.BattleDetailActivity;
import com.priteza.unlimited.model.Battle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttachmentViewerTest extends AppTestBase {

    private AttachmentActivity viewer;

    private AttachmentActivity openViewer(MediaAttachment... attachments) {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        AttachmentActivity.startActivity(launcher, new ArrayList<>(Arrays.asList(attachments)));
        return openViewer(shadowOf(launcher).getNextStartedActivity());
    }

    private AttachmentActivity openViewer(Intent intent) {
        // Fails when the intent targets any other activity.
        assertEquals(AttachmentActivity.class.getName(), intent.getComponent().getClassName());
        viewer = Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    /** Shows page i and returns its view. */
    private View page(int i) {
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        // Selecting the page and idling lets the pager create that page's fragment first.
        pager.setCurrentItem(i);
        idle();
        PagerAdapter adapter = pager.getAdapter();
        // For a fragment-based adapter, instantiateItem returns the page already created for i,
        // and that page's view is then read.
        return ((Fragment) adapter.instantiateItem(pager, i)).getView();
    }

    private static boolean isPicturePage(View page) {
        // A picture page hides its play button and listens for touches on its image.
        return page.findViewById(R.id.playButton).getVisibility() == View.GONE
                && shadowOf((View) page.findViewById(R.id.imageView)).getOnTouchListener() != null;
    }

    private void clickPlay(View page) {
        page.findViewById(R.id.playButton).performClick();
        idle();
    }

    private DownloadManager.Request onlyRequest() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Request ids come from the shadow, so the first few ids are scanned for the single
        // request counted above.
        for (long id = 0; id < 5; id++) if (shadowOf(dm).getRequest(id) != null) return shadowOf(dm).getRequest(id);
        throw new AssertionError("no request");
    }

    @Test
    public void battlePhotosOpenTheViewerWithOnePicturePagePerPhoto() {
        // The detail screen receives the battle through its BATTLE extra.
        Battle battle = new Battle();
        battle.setId("b1");
        battle.setSenderName("ann");
        battle.setReceiverName("bob");
        battle.setSenderPhotoUrl("https://example.com/ann.jpg");
        battle.setReceiverPhotoUrl("https://example.com/bob.jpg");
        battle.setActive(true);
        Activity detail = Robolectric.buildActivity(BattleDetailActivity.class,
                new Intent(app, BattleDetailActivity.class).putExtra("BATTLE", battle)).setup().get();
        idle();

        // Tapping the sender's photo must start the viewer, which openViewer checks.
        detail.findViewById(R.id.ivSenderPhoto).performClick();
        openViewer(shadowOf(detail).getNextStartedActivity());

        // Both photos become picture pages. The title follows the page shown: it reads bob before
        // paging and ann once page 1 is shown.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals("bob", viewer.getSupportActionBar().getTitle().toString());
        assertTrue(isPicturePage(page(0)));
        assertTrue(isPicturePage(page(1)));
        assertEquals("ann", viewer.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void eachMimeTypeGetsItsLoaderAndVideoAndAudioOpenTheirPlayers() {
        openViewer(new MediaAttachment("https://example.com/a.jpg", "image/jpeg", null, "photo"),
                new MediaAttachment("https://example.com/v.mp4", "video/mp4", null, "clip"),
                new MediaAttachment("https://example.com/s.mp3", "audio/mpeg", null, null),
                new MediaAttachment("https://example.com/guide.pdf", "application/pdf", null, "guide"));

        assertTrue(isPicturePage(page(0)));

        View video = page(1);
        assertEquals(View.VISIBLE, video.findViewById(R.id.playButton).getVisibility());
        // A video page starts its player when its image is tapped, passing the file address as
        // url.
        video.findViewById(R.id.imageView).performClick();
        Intent player = shadowOf(viewer).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://example.com/v.mp4", player.getStringExtra("url"));

        clickPlay(page(2));
        Intent audio = shadowOf(viewer).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("https://example.com/s.mp3", audio.getStringExtra("url"));
        // A null description reaches the audio player as an empty string.
        assertEquals("", audio.getStringExtra("description"));

        View file = page(3);
        assertEquals(View.VISIBLE, file.findViewById(R.id.playButton).getVisibility());
        // Showing the file page starts no activity, since the earlier intents were already taken
        // by getNextStartedActivity.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void aFilePageDownloadsTheFileAndTheDownloadReceiverIsRegistered() {
        // Both checks in Helper.download must pass: the manifest declares the permission, and here
        // it is also granted at run time.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openViewer(new MediaAttachment("https://example.com/guide.pdf", "application/pdf", null, "guide"));

        clickPlay(page(0));

        DownloadManager.Request request = onlyRequest();
        assertEquals("https://example.com/guide.pdf", shadowOf(request).getUri().toString());
        // The title is the file name guessed from the last segment of the address.
        assertEquals("guide.pdf", shadowOf(request).getTitle().toString());
        assertEquals("Downloading guide.pdf", ShadowToast.getTextOfLatestToast());

        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId());
        // The viewer has registered a receiver for download completion. It is then given a
        // finished download and an intent without an id, and neither call may throw.
        assertTrue(shadowOf(app).hasReceiverForIntent(done));
        new DownloadReceiver().onReceive(app, done);
        new DownloadReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Test
    public void withoutTheStoragePermissionTheFilePageAsksForItAndDownloadsNothing() {
        openViewer(new MediaAttachment("https://example.com/guide.pdf", "application/pdf", null, "guide"));

        clickPlay(page(0));

        // Without the runtime grant, the viewer asks for storage access and queues no download.
        assertNotNull(shadowOf(viewer).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());
    }
}
