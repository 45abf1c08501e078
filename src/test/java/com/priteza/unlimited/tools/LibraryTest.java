/*
 * Covers MagazineActivity, titled Library, with one seeded magazine: the row's text, the download
 * a tap queues through DownloadManager, and the permission request when storage access is denied.
 * open() seeds the magazine, starts the screen and lays out the list, so each test sets the
 * permission state before calling it. A last test checks that back or the home button finishes
 * three tool screens for a free and a paid account.
 */
package com.priteza.unlimited.tools;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.priteza.unlimited.AccountType;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.tools.magazine.MagazineActivity;
import com.priteza.unlimited.tools.rankings.RankingsActivity;
import com.priteza.unlimited.tools.wolftracker.WolfTrackerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Library and leaving the ad-gated screens. */
public class LibraryTest extends AppTestBase {
    /**
     * Both set by open() and read by the tests afterwards.
     */
    private MagazineActivity activity;
    private RecyclerView rv;

    private void open() {
        Map<String, Object> magazine = new HashMap<>();
        magazine.put("name", "Wave Monthly");
        magazine.put("author", "The Editors");
        magazine.put("imageUrl", "file:///cover.png");
        magazine.put("downloadUrl", "https://files.example/wave-monthly.pdf");
        magazine.put("group", 1L);
        save("magazines", "m1", magazine);
        activity = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        idle();
        rv = activity.findViewById(R.id.rvMagazines);
        // Measured and laid out at 1080 by 1920 so row 0 has a view holder to read and click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
    }

    private DownloadManager downloads() {
        // Robolectric's shadow of this service records each enqueued request, which the tests
        // count and inspect.
        return (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Test
    public void listsMagazinesAndATapDownloadsOne() {
        // Granted before open(), since the tap's behaviour depends on this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        assertEquals("Library", activity.getTitle().toString());
        assertEquals(1, rv.getAdapter().getItemCount());
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Wave Monthly", ((TextView) row.findViewById(R.id.tvMagazineName)).getText().toString());
        assertEquals("The Editors", ((TextView) row.findViewById(R.id.tvMagazineAuthor)).getText().toString());
        // The tap is what queues the download; nothing is requested while merely listing.
        row.performClick();
        idle();
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        assertEquals("https://files.example/wave-monthly.pdf",
                shadowOf(shadowOf(downloads()).getRequest(0)).getUri().toString());
        // The toast names the file by the last path segment of the download URL.
        assertEquals("Downloading wave-monthly.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStoragePermissionATapAsksForItAndDownloadsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Nothing is queued; the request recorded on the activity must list the storage permission
        // first.
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void backOrUpClosesRankingsWolfTrackerAndLibraryForFreeAndPaidAccounts() {
        Class<?>[] screens = {RankingsActivity.class, WolfTrackerActivity.class, MagazineActivity.class};
        // FREE leaves through back and ELITE through the home item, so each account type is paired
        // with one way out across all three screens.
        for (AccountType account : new AccountType[]{AccountType.FREE, AccountType.ELITE}) {
            setAccount(account);
            for (Class<?> screen : screens) {
                // The array holds Class<?>, so each entry is cast to an AppCompatActivity class
                // for buildActivity.
                @SuppressWarnings("unchecked")
                AppCompatActivity a = Robolectric.buildActivity((Class<AppCompatActivity>) screen).setup().get();
                idle();
                if (account == AccountType.FREE) a.onBackPressed();
                else shadowOf(a).clickMenuItem(android.R.id.home);
                idle();
                // The message names account and screen so a failure shows which pair did not
                // finish.
                assertTrue(account + " " + screen.getSimpleName(), a.isFinishing());
            }
        }
    }
}
