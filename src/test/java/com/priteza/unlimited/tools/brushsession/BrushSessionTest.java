/*
 * Drives the brush session end to end on Robolectric's simulated clock. A session opens from the
 * tools list, from a directly started BrushSessionActivity, or from the openBrushSession broadcast
 * into HolderActivity. A length is picked in a list dialog, and each press of the main button
 * starts the next of three timed steps; each step ends with a sound, an alarm for the reminder and
 * a resume prompt. The last press saves one event document and finishes. Static App and
 * MainActivity fields carry session state between activities, so tests check that they are reset.
 * Joda's clock is tied to the simulated clock before each test and restored after it.
 */
package com.priteza.unlimited.tools.brushsession;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.App;
import com.priteza.unlimited.main.HolderActivity;
import com.priteza.unlimited.main.MainActivity;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timed brush session, its reminder, the brush choice and the openBrushSession broadcast. */
public class BrushSessionTest extends AppTestBase {
    /**
     * The activity under test. press(), stop(), text() and view() all read from it, so it must be
     * reassigned whenever a new session activity is built.
     */
    private BrushSessionActivity session;

    @Before
    public void deviceClock() {
        // The session reads the wall clock through Joda: let it run with the simulated clock, as a device's does.
        long base = System.currentTimeMillis() - SystemClock.uptimeMillis();
        // base is the wall time at simulated uptime zero, so base + uptime moves forward exactly
        // as idleFor advances the clock.
        DateTimeUtils.setCurrentMillisProvider(() -> base + SystemClock.uptimeMillis());
        // Cleared so that newSound() sees only players created during this test.
        App.mediaPlayer = null;
    }

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
        // Glide's singleton is torn down so the next test starts with a fresh one.
        Glide.tearDown();
    }

    @Test
    public void toolsRowRunsAFiveMinuteSessionThroughItsThreeStepsAndSavesIt() {
        // signIn returns the user id that the saved event must carry.
        String uid = signIn("ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Tab 4 holds the tools list, and row 3 of it opens the brush session; the click passes
        // the row's view, position and id.
        MainActivity.tabLayout.getTabAt(4).select();
        idle();
        ListView tools = main.findViewById(R.id.toolsListView);
        tools.performItemClick(tools.getAdapter().getView(3, null, tools), 3, 3);
        Intent intent = shadowOf(main).getNextStartedActivity();
        session = Robolectric.buildActivity(BrushSessionActivity.class, intent).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The first dialog is a one-time message, and its positive button stores "brush_message"
        // as true. openSession() presets that flag so the length chooser is the only dialog.
        assertTrue(prefs().getBoolean("brush_message", false));
        chooseLength(0);
        BrushSessionFragment fragment = (BrushSessionFragment) session.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        // Row 0 is five minutes: 5 × 60 × 1000 = 300000 ms as the progress bar's maximum.
        assertEquals(300000, view(ProgressBar.class, R.id.pbProgress).getMax());
        assertEquals("START", text(R.id.button));
        // The hint is drawn from the fragment's own array, so only membership is checked.
        assertTrue(Arrays.asList(fragment.step1Hints).contains(text(R.id.tvMessage)));

        press();
        assertEquals("Hard brush for 3 minutes", text(R.id.tvStepDescription));
        assertEquals("BRUSHING…", text(R.id.button));
        // The button stays disabled while a step runs; assertStepDone checks that it is enabled
        // again afterwards.
        assertFalse(view(Button.class, R.id.button).isEnabled());
        // The screen's frames move the simulated clock a little too: check a few seconds either side of the step's end.
        idleFor(Duration.ofMinutes(3).minusSeconds(5));
        // Five seconds before the three-minute step should end, it is still running.
        assertEquals("BRUSHING…", text(R.id.button));
        idleFor(Duration.ofSeconds(10));
        // Ten seconds later the hard step is done, and its 3 minutes give 180000 ms of progress.
        assertStepDone(fragment.step2Hints, 180000);
        // The end-of-step sound is kept so the next check can require a different player.
        MediaPlayer sound = newSound(null);

        press();
        assertEquals("Medium brush for 1 minute", text(R.id.tvStepDescription));
        idleFor(Duration.ofSeconds(65));
        // Hard 3 minutes plus medium 1 minute gives 240000 ms.
        assertStepDone(fragment.step3Hints, 240000);
        sound = newSound(sound);

        press();
        assertEquals("Soft brush for 1 minute", text(R.id.tvStepDescription));
        idleFor(Duration.ofSeconds(65));
        // After the soft minute, 3 + 1 + 1 = 5 minutes fills the bar to 300000 ms, and the button
        // offers saving.
        assertEquals("SAVE PROGRESS", text(R.id.button));
        assertEquals("Brush Session Complete", text(R.id.tvMessage));
        assertEquals("5:00", text(R.id.tvDuration));
        assertEquals(View.VISIBLE, session.findViewById(R.id.tvDuration).getVisibility());
        assertEquals(300000, view(ProgressBar.class, R.id.pbProgress).getProgress());
        newSound(sound);

        press();
        // Exactly one event must exist, saved by the final press.
        QueryDocumentSnapshot event = docs("events").get(0);
        assertEquals(1, docs("events").size());
        assertEquals(uid, event.getString("userid"));
        assertEquals("brush_session", event.getString("type"));
        assertEquals("5 Minutes", event.getString("description"));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Time-of-day buckets as checked: hours before 12 are Morning, 12 to 15 are Afternoon, and
        // 16 on are Night; hour 14, for example, gives Afternoon.
        assertEquals(hour < 12 ? "Morning" : hour < 16 ? "Afternoon" : "Night", event.getString("timeofday"));
        // The event date must lie within a minute of the current wall time.
        assertTrue(Math.abs(System.currentTimeMillis() - event.getLong("date")) < 60000);
        assertTrue(session.isFinishing());
        // The static total length is back to 0 once the session is saved.
        assertEquals(0, App.entireLength);
    }

    @Test
    public void stopEndsTheSessionOnlyAfterConfirming() {
        signIn("ann");
        openSession();
        // Row 1 is the 15-minute length.
        chooseLength(1);
        press();
        // Answering no must leave the activity open and the static active flag set.
        stop(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(session.isFinishing());
        assertTrue(App.brushSessionActive);
        // Waiting 7 minutes 10 seconds lets the first step of the 15-minute session end, as the
        // resume label confirms.
        idleFor(Duration.ofMinutes(7).plusSeconds(10));
        assertEquals("RESUME BRUSHING", text(R.id.button));

        stop(DialogInterface.BUTTON_POSITIVE);
        // Yes finishes the activity, resets the static step and length to 0, and saves no event.
        assertTrue(session.isFinishing());
        assertFalse(App.brushSessionActive);
        assertEquals(0, App.currentStep);
        assertEquals(0, App.entireLength);
        assertTrue(docs("events").isEmpty());
    }

    @Test
    public void backClosesTheSessionScreen() {
        signIn("ann");
        openSession();
        session.onBackPressed();
        assertTrue(session.isFinishing());
    }

    @Test
    public void aSecondSessionRunsOnItsOwnLengths() {
        signIn("ann");
        openSession();
        chooseLength(0);
        press();
        idleFor(Duration.ofMinutes(3));
        // The first session, five minutes long, is stopped after three minutes.
        stop(DialogInterface.BUTTON_POSITIVE);

        openSession();
        // Row 3 is 60 minutes, and every length checked from here must come from it, not from the
        // stopped five-minute session.
        chooseLength(3);
        press();
        // 60 × 60 × 1000 = 3600000 ms.
        assertEquals(3600000, view(ProgressBar.class, R.id.pbProgress).getMax());
        assertEquals("Hard brush for 30 minutes", text(R.id.tvStepDescription));
        // Three minutes in, the earlier session's first step would have ended; this one must still
        // be brushing.
        idleFor(Duration.ofMinutes(3));
        assertEquals("BRUSHING…", text(R.id.button));
        idleFor(Duration.ofMinutes(27).plusSeconds(10));
        assertEquals("RESUME BRUSHING", text(R.id.button));
        // After the 30-minute hard step the progress is 30 × 60000 = 1800000 ms.
        assertEquals(1800000, view(ProgressBar.class, R.id.pbProgress).getProgress());
        press();
        assertEquals("Medium brush for 20 minutes", text(R.id.tvStepDescription));
        // 19 of the medium step's 20 minutes have passed, so it is still running.
        idleFor(Duration.ofMinutes(19));
        assertEquals("BRUSHING…", text(R.id.button));
    }

    @Test
    public void eachStepSchedulesTheReminderWhoseBroadcastPostsTheNotification() {
        signIn("ann");
        openSession();
        chooseLength(0);
        // Captured before the press, so the delay below is measured from the step's start.
        long now = SystemClock.elapsedRealtime();
        press();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        long delay = alarm.getTriggerAtMs() - now;
        // The five-minute session's first step lasts 180000 ms, and the alarm may fall up to one
        // second after that.
        assertTrue(String.valueOf(delay), delay >= 180000 && delay < 181000);
        // Firing the alarm delivers its broadcast, which is expected to post the notification.
        alarms.fireAlarm(alarm);
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        assertEquals(1, notifications.size());
        // The notification is looked up under id 1.
        Notification notification = notifications.getNotification(1);
        assertEquals("Brush Session", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open EveryWaver to continue", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("everywaver", notification.getChannelId());
        // The channel must exist with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("everywaver").getImportance());
    }

    @Test
    public void aPremiumBrushNeedsAnUpgradeAnotherIsSavedAndShownInTheSession() throws Exception {
        signIn("ann");
        // Only the Classic image URL is kept, since that is what the saved preference must equal.
        String classic = brush("classic", "Classic", false);
        brush("gold", "Gold", true);
        openSession();
        chooseLength(0);
        session.findViewById(R.id.ivBrush).performClick();
        Intent intent = shadowOf(session).getNextStartedActivity();
        assertEquals(CustomizeBrushActivity.class.getName(), intent.getComponent().getClassName());
        // Tapping the brush image opens the customize screen and finishes the session.
        assertTrue(session.isFinishing());

        CustomizeBrushActivity customize = Robolectric.buildActivity(CustomizeBrushActivity.class, intent).setup().get();
        idle();
        assertEquals("Customize Your Brush", customize.getTitle().toString());
        RecyclerView grid = customize.findViewById(R.id.recyclerview_brushes);
        // Laying the grid out creates the holders that tapBrush reads names from.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertEquals(2, grid.getAdapter().getItemCount());

        tapBrush(grid, "Gold");
        assertEquals("Premium Brush", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvUpsellDialogTitle)).getText().toString());
        // A premium brush shows the upsell dialog, leaves the "brush" preference empty and starts
        // no activity.
        assertEquals("", prefs().getString("brush", ""));
        assertNull(shadowOf(customize).getNextStartedActivity());

        tapBrush(grid, "Classic");
        // A free brush is saved as its image URL and reopens the session.
        assertEquals(classic, prefs().getString("brush", ""));
        intent = shadowOf(customize).getNextStartedActivity();
        assertEquals(BrushSessionActivity.class.getName(), intent.getComponent().getClassName());
        session = Robolectric.buildActivity(BrushSessionActivity.class, intent).setup().get();
        ImageView shown = session.findViewById(R.id.ivBrush);
        // Polls up to 100 times, 50 ms apart, until the chosen image has been loaded into the view
        // as a bitmap, since Glide loads asynchronously.
        for (int i = 0; i < 100 && !(shown.getDrawable() instanceof BitmapDrawable); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        // The length chosen before customizing was never started: the session is offered again, not shown complete.
        assertEquals("START", text(R.id.button));
        // No points were earned, and the length chooser is showing again.
        assertEquals(0, MainActivity.sessionPoints);
        assertNotNull(selectionDialog());
    }

    @Test
    public void openBrushSessionBroadcastOpensTheSessionInHolderActivity() {
        signIn("ann");
        // Preset so no one-time message dialog appears when the session opens.
        prefs().edit().putBoolean("brush_message", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // Sent to the whole app; the running main activity is expected to vibrate for 2000 ms and
        // start HolderActivity.
        app.sendBroadcast(new Intent("openBrushSession"));
        idle();
        assertEquals(2000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HolderActivity.class.getName(), intent.getComponent().getClassName());

        HolderActivity holder = Robolectric.buildActivity(HolderActivity.class, intent).setup().get();
        idle();
        // Here the session runs as a fragment inside HolderActivity, and the button and chooser
        // behave as in the session activity.
        assertTrue(holder.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof BrushSessionFragment);
        assertEquals("Brush Session", holder.getTitle().toString());
        // chooseLength finds its dialog through ShadowDialog, so it works without the session
        // field being set.
        chooseLength(0);
        holder.findViewById(R.id.button).performClick();
        idle();
        assertEquals("Hard brush for 3 minutes", ((TextView) holder.findViewById(R.id.tvStepDescription)).getText().toString());
    }

    /**
     * Presets the message flag so that setup shows only the length chooser.
     */
    private void openSession() {
        prefs().edit().putBoolean("brush_message", true).commit();
        session = Robolectric.buildActivity(BrushSessionActivity.class).setup().get();
        idle();
    }

    /** The length chooser: the shown dialog with a list (5, 15, 30, 60 minutes). */
    private static AlertDialog selectionDialog() {
        // Scans every dialog shown so far and returns the first one that is still showing, is an
        // AppCompat AlertDialog and has a list; it returns null when none qualifies.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) return (AlertDialog) d;
        }
        return null;
    }

    private static void chooseLength(int row) {
        ListView list = selectionDialog().getListView();
        // Four rows, for 5, 15, 30 and 60 minutes; row serves as both the position and the id of
        // the click.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
    }

    private void press() {
        session.findViewById(R.id.button).performClick();
        idle();
    }

    private void stop(int answer) {
        ((Toolbar) session.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_stop, 0);
        idle();
        // After the toolbar's stop action, the confirmation is the latest dialog, and its title is
        // checked before answering.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Stop brushing?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(answer).performClick();
        idle();
    }

    /**
     * Checks a step's end: the button is enabled with the resume label, the description asks to
     * resume, the hint comes from the next step's array, and progress equals the milliseconds
     * brushed so far.
     */
    private void assertStepDone(String[] nextHints, int progress) {
        assertEquals("RESUME BRUSHING", text(R.id.button));
        assertTrue(view(Button.class, R.id.button).isEnabled());
        assertEquals("Tap resume to continue brushing", text(R.id.tvStepDescription));
        assertTrue(Arrays.asList(nextHints).contains(text(R.id.tvMessage)));
        assertEquals(progress, view(ProgressBar.class, R.id.pbProgress).getProgress());
    }

    /** A sound was started since the previous one. */
    private static MediaPlayer newSound(MediaPlayer previous) {
        assertNotNull(App.mediaPlayer);
        // The player must differ from previous, which shows a sound was started anew; with null as
        // previous this only requires that a player exists.
        assertNotSame(previous, App.mediaPlayer);
        ShadowMediaPlayer.State state = shadowOf(App.mediaPlayer).getState();
        // A short sound may already have finished, so either state passes.
        assertTrue(state.toString(), state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        return App.mediaPlayer;
    }

    private <T extends View> T view(Class<T> type, int id) {
        // Class.cast throws ClassCastException if the view has another type.
        return type.cast(session.findViewById(id));
    }

    private String text(int id) {
        return view(TextView.class, id).getText().toString();
    }

    private String brush(String id, String title, boolean premium) throws Exception {
        // Writes a fixed Base64-decoded byte payload to a file in the app's files directory; the
        // brush document's imageurl is that file's URI.
        File file = new File(app.getFilesDir(), id + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(android.util.Base64.decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        }
        Map<String, Object> brush = new HashMap<>();
        brush.put("imageurl", android.net.Uri.fromFile(file).toString());
        brush.put("title", title);
        brush.put("premium", premium);
        save("brushes", id, brush);
        // The returned URL is compared with the "brush" preference once a brush is chosen.
        return (String) brush.get("imageurl");
    }

    private static void tapBrush(RecyclerView grid, String title) {
        // Needs the grid already laid out, because holders are looked up by position; an
        // AssertionError is thrown when no row has the title.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View row = grid.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) row.findViewById(R.id.tvBrushName)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no brush " + title);
    }
}
