/*
 * Reaches the photo editor from the tools list on MainActivity's fifth tab.
 * openStudioFromToolsMenu clicks the list row, answers the resulting pick request with a generated
 * 64x64 PNG, checks that MainActivity starts EditPhotoActivity with that photo's Uri string, and
 * builds the activity. One test taps two stickers into the editor and saves with storage
 * permission granted, waiting in real time for the background save to report. The other test saves
 * without the permission and checks that the permission is requested and nothing is saved.
 */
package com.priteza.unlimited.profile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.tools.MenuFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import static com.priteza.unlimited.profile.ProfileTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Studio (photo editor with stickers); the editor needs real bitmaps, so graphics are native. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditPhotoActivityTest extends AppTestBase {

    @Test
    public void studioRowPhotoGetsStickerAndIsSaved() throws Exception {
        EditPhotoActivity studio = openStudioFromToolsMenu();
        PhotoEditorView editor = studio.findViewById(R.id.photoEditorView);
        // Each tapped sticker adds one child view to the editor, so two taps should raise the
        // count by exactly 2.
        int before = editor.getChildCount();
        tapSticker(studio, 0);
        tapSticker(studio, 3);
        assertEquals(before + 2, editor.getChildCount());

        // The permission is granted before "done" is clicked, so the save runs rather than a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(studio).clickMenuItem(R.id.menu_edit_done);
        // Advances the looper clock by two seconds of simulated time.
        idleFor(Duration.ofSeconds(2));
        // The editor saves on a background thread: wait (real time, bounded) for its result to be posted.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            // Real sleeps are needed because the save runs on a background thread outside
            // Robolectric's looper. The wait is at most 100 rounds of 100 ms, about 10 seconds,
            // and ends as soon as a toast appears.
            Thread.sleep(100);
            idle();
        }

        assertEquals("Photo saved successfully!", ShadowToast.getTextOfLatestToast());
        assertTrue(studio.isFinishing());
        // The saved image is the file in external storage whose name is exactly 18 uppercase
        // letters or digits; exactly one such file must exist and it must be non-empty.
        File[] saved = Environment.getExternalStorageDirectory().listFiles(f -> f.getName().matches("[A-Z0-9]{18}"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void saveWithoutStoragePermissionAsksFirst() throws IOException {
        EditPhotoActivity studio = openStudioFromToolsMenu();
        shadowOf(studio).clickMenuItem(R.id.menu_edit_done);
        idle();

        // Without the permission, "done" only requests WRITE_EXTERNAL_STORAGE: the screen stays
        // open and no toast is shown.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(studio).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(studio.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // --- helpers ---

    private EditPhotoActivity openStudioFromToolsMenu() throws IOException {
        MainActivity main = openMain();
        // Tab index 4, the fifth tab, holds MenuFragment and its tools list.
        MainActivity.tabLayout.getTabAt(4).select();
        idle();
        ListView list = ProfileTest.fragment(main, MenuFragment.class).getView().findViewById(R.id.toolsListView);
        // performItemClick needs a row view, so the adapter builds the view for position 12, the
        // studio row, directly instead of relying on layout.
        list.performItemClick(list.getAdapter().getView(12, null, list), 12, 12);

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(app.getFilesDir(), "studio.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff884422);
        try (FileOutputStream out = new FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // Returns the picked file to MainActivity, which then starts EditPhotoActivity with a
        // plain start rather than for a result.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditPhotoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo).toString(), edit.getStringExtra("photoUri"));

        EditPhotoActivity studio = Robolectric.buildActivity(EditPhotoActivity.class, edit).setup().get();
        idle();
        return studio;
    }

    private static void tapSticker(EditPhotoActivity studio, int position) {
        RecyclerView grid = studio.findViewById(R.id.rvStickers);
        // Lays out the grid so that view holders, and their positions on screen, exist before a
        // cell is looked up.
        layout(grid);
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        // getLeft and getTop are relative to the grid, which matches the coordinates the grid's
        // own touch events use.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 40 ms apart, are dispatched to the grid itself so
        // its touch handling sees a tap on that cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
