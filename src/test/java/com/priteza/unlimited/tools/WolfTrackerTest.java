/*
 * Checks the wolf tracker screen, which keeps its start time in the shared preference "wolf_date".
 * A start is made by feeding a date to the calendar's change listener and pressing the button. A
 * running wolf is set up by writing the preference directly before opening. Ending asks for
 * confirmation; yes awards points for whole weeks, clears the preference and resets the labels,
 * and no leaves everything running.
 */
package com.priteza.unlimited.tools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.TextView;

import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.App;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.tools.wolftracker.WolfTrackerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

/** Wolf Tracker: start on a picked date, the days and weeks since, ending it and its points. */
public class WolfTrackerTest extends AppTestBase {
    private WolfTrackerActivity activity;

    private void open() {
        activity = Robolectric.buildActivity(WolfTrackerActivity.class).setup().get();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startOnAPickedDateShowsWeeksAndDaysSinceAndHowls() {
        open();
        assertEquals("Wolf Tracker", activity.getTitle().toString());
        assertEquals("Wolf Tracker is inactive", text(R.id.tvWolfLength));
        // The picked day keeps the current time of day and lies 17 days back, which is 2 weeks and
        // 3 days.
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DAY_OF_MONTH, -17);
        CalendarView calendar = activity.findViewById(R.id.cvWolfStart);
        // The listener is read from the CalendarView's internal delegate fields and called
        // directly with the picked year, month and day.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        listener.onSelectedDayChange(calendar, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH),
                picked.get(Calendar.DAY_OF_MONTH));
        // Cleared so that the player checked below can only be the one created by this start.
        App.mediaPlayer = null;
        activity.findViewById(R.id.btnStartWolf).performClick();
        idle();
        long saved = prefs().getLong("wolf_date", 0);
        // The saved start must lie within a minute of the picked moment, which allows for the time
        // passing between building the Calendar and the click.
        assertTrue(Math.abs(saved - picked.getTimeInMillis()) < TimeUnit.MINUTES.toMillis(1));
        assertEquals("2 Weeks, 3 Days", text(R.id.tvWolfLength));
        assertEquals("END WOLF", text(R.id.btnStartWolf));
        ShadowMediaPlayer howl = shadowOf(App.mediaPlayer);
        assertEquals(R.raw.wolfhowl, howl.getSourceResId());
        assertTrue(howl.getState() == STARTED || howl.getState() == PLAYBACK_COMPLETED);

        // Reopening builds a new activity, which must show the same length from the saved
        // preference alone.
        open();
        assertEquals("2 Weeks, 3 Days", text(R.id.tvWolfLength));
    }

    @Test
    public void endingAWolfClearsItAndGivesTenPointsAWholeWeek() {
        // Pairs of elapsed days and expected points: 15 days is 2 whole weeks, so 20. 7 days is 1
        // week, so 10. 6 days is under a week, so 0.
        long[][] daysToPoints = {{15, 20}, {7, 10}, {6, 0}};
        for (long[] c : daysToPoints) {
            // Reset each round because the points build up in a static field.
            MainActivity.sessionPoints = 0;
            // commit() writes synchronously, so the value is stored before the activity reads it.
            prefs().edit().putLong("wolf_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(c[0])).commit();
            open();
            Button button = activity.findViewById(R.id.btnStartWolf);
            assertEquals("END WOLF", button.getText().toString());
            button.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Are you sure you want to end this wolf?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(c[1], MainActivity.sessionPoints);
            // A default of -1 tells a stored 0 apart from a missing key.
            assertEquals(0L, prefs().getLong("wolf_date", -1));
            assertEquals("Wolf Tracker is inactive", text(R.id.tvWolfLength));
            assertEquals("START WOLF", button.getText().toString());
        }
    }

    @Test
    public void noButtonKeepsTheWolfRunning() {
        // Eight days, shown as one week and one day.
        prefs().edit().putLong("wolf_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)).commit();
        open();
        assertEquals("1 Week, 1 Day", text(R.id.tvWolfLength));
        activity.findViewById(R.id.btnStartWolf).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, MainActivity.sessionPoints);
        // Any positive value shows the start was kept.
        assertTrue(prefs().getLong("wolf_date", 0) > 0);
        assertEquals("END WOLF", text(R.id.btnStartWolf));
    }
}
