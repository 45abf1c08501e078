/*
 * Tests ProgressDetailActivity, the screen for a single event, opened either from a log row or
 * directly with EVENT_ID and userid extras. It reuses JourneyLogTest's seeding, photo file and
 * image-wait helpers. The tests check the fields the screen shows and attaching a progress photo
 * through a pick result and saving it into the event document. They also check that two same-named
 * photos stay apart, that a missing id opens without closing, and that deleting from the toolbar
 * menu needs confirmation.
 */
package com.priteza.unlimited.tools.log;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.firestore.DocumentSnapshot;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.ProgressDetailActivity;
import com.priteza.unlimited.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import static com.priteza.unlimited.tools.log.JourneyLogTest.awaitImage;
import static com.priteza.unlimited.tools.log.JourneyLogTest.photoUrl;
import static com.priteza.unlimited.tools.log.JourneyLogTest.seedEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An event's screen, its progress photo and its deletion. */
public class ProgressDetailTest extends AppTestBase {

    @After
    public void releaseGlide() {
        Glide.tearDown();
    }

    @Test
    public void logRowOpensTheEventWithTypeDescriptionDateAndPhoto() throws Exception {
        String uid = signIn("ann");
        long date = System.currentTimeMillis() - 2 * JourneyLogTest.DAY;
        // The event is two days old and has a photo, so the date and photo views both have
        // something to show.
        String id = seedEvent(uid, "growth", "5 millimeters in 14 days", date, photoUrl(app, "growth.png"));
        ProgressLogActivity log = Robolectric.buildActivity(ProgressLogActivity.class,
                new Intent(app, ProgressLogActivity.class).putExtra("userid", uid)).setup().get();
        idle();
        RecyclerView rv = log.findViewById(R.id.rvNotifications);
        // One screen's height is enough for row 0 to get a bound holder to click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(log).getNextStartedActivity();
        // The row passes the event's document id on to the screen.
        assertEquals(id, intent.getStringExtra("EVENT_ID"));

        ProgressDetailActivity screen = Robolectric.buildActivity(ProgressDetailActivity.class, intent).setup().get();
        idle();
        assertEquals("Growth", text(screen, R.id.tvRewardName));
        assertEquals("5 millimeters in 14 days", text(screen, R.id.tvRewardDescription));
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(date), text(screen, R.id.tvEventDate));
        assertNotNull(((ImageView) screen.findViewById(R.id.ivEventIcon)).getDrawable());
        // The photo is waited for because Glide decodes it in the background.
        assertNotNull(awaitImage(screen.findViewById(R.id.ivEventPhoto)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes only in native graphics
    public void ownerAttachesAProgressPhoto() throws Exception {
        String uid = signIn("ann");
        String id = seedEvent(uid, "wash", "Plain", System.currentTimeMillis(), null);
        ProgressDetailActivity screen = openDetail(id, uid);
        View save = screen.findViewById(R.id.btnSaveProgress);
        // Until a new photo is picked, the save button stays hidden.
        assertEquals(View.GONE, save.getVisibility());

        screen.findViewById(R.id.ivEventPhoto).performClick();
        // Tapping the photo starts an image pick for a result; the test answers it with a file
        // Uri, as a gallery app would.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(photoUrl(app, "progress.png"))));
        idle();
        // A picked photo reveals the save button.
        assertEquals(View.VISIBLE, save.getVisibility());

        save.performClick();
        idle();
        DocumentSnapshot event = doc("events", id);
        // imageurl is now non-empty while description and userid remain as seeded, so saving
        // updates the photo field without replacing the rest of the document.
        assertFalse(event.getString("imageurl").isEmpty());
        assertEquals("Plain", event.getString("description"));
        assertEquals(uid, event.getString("userid"));
        assertEquals("Progress Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photosWithTheSameNameStayApartAndLeavingDuringTheSaveKeepsIt() throws Exception {
        String uid = signIn("ann");
        String[] ids = {seedEvent(uid, "wash", "One", System.currentTimeMillis(), null),
                seedEvent(uid, "growth", "Two", System.currentTimeMillis(), null)};
        for (int i = 0; i < 2; i++) {
            // Both photos are named progress.png but live in different folders, so only a save
            // that keeps them apart yields two different urls.
            new java.io.File(app.getFilesDir(), "dir" + i).mkdirs();
            ProgressDetailActivity screen = openDetail(ids[i], uid);
            screen.findViewById(R.id.ivEventPhoto).performClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse(photoUrl(app, "dir" + i + "/progress.png"))));
            idle();
            screen.findViewById(R.id.btnSaveProgress).performClick();
            // For the first event the screen is left right after save is tapped and before idle
            // lets the save finish; that event's imageurl must still be written.
            if (i == 0) screen.onBackPressed();
            idle();
            assertTrue(screen.isFinishing());
        }
        assertNotNull(doc("events", ids[0]).getString("imageurl"));
        assertNotEquals(doc("events", ids[0]).getString("imageurl"), doc("events", ids[1]).getString("imageurl"));
    }

    @Test
    public void aMissingEventOpensWithoutACrash() {
        // An id with no document behind it leaves the screen open rather than crashing or closing
        // it.
        assertFalse(openDetail("no-such-event", signIn("ann")).isFinishing());
    }

    @Test
    public void ownerDeletesTheEventOnlyAfterConfirming() {
        String uid = signIn("ann");
        String id = seedEvent(uid, "haircut", "Fade", System.currentTimeMillis(), null);
        ProgressDetailActivity screen = openDetail(id, uid);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);

        // The menu_settings item opens the delete confirmation.
        toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete Progress?", ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Cancelling keeps both the document and the screen.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(doc("events", id).exists());
        assertFalse(screen.isFinishing());

        toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming deletes the document and closes the screen.
        assertFalse(doc("events", id).exists());
        assertTrue(screen.isFinishing());
    }

    private ProgressDetailActivity openDetail(String eventId, String userId) {
        // The same extras a log row sends: the event id and the log owner's id.
        Intent intent = new Intent(app, ProgressDetailActivity.class).putExtra("EVENT_ID", eventId).putExtra("userid", userId);
        ProgressDetailActivity screen = Robolectric.buildActivity(ProgressDetailActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
