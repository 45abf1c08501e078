/*
 * Drives each add-event form the way the log's chooser starts it, fills it through its widgets and
 * checks the single event document that saving writes. A test calls open, then pick and pickDate
 * as the form needs, then save. save clicks the save button and reads back the only stored event.
 * It then checks the user id, the type, the 2 session points and that the form closes. The uid and
 * form fields carry the signed-in user and the current form between these helpers within one test.
 */
package com.priteza.unlimited.tools.log;

import android.content.Intent;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static com.priteza.unlimited.tools.log.JourneyLogTest.onlyEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The add forms, opened as the log's chooser opens them. */
public class AddEventFormsTest extends AppTestBase {
    /**
     * JUnit builds a new instance for each test, so this is null at the start of a test; the first
     * open signs in and later opens reuse that user.
     */
    private String uid;
    private AddEventActivity form;

    @Test
    public void growthFormWritesLengthUnitAndDaysSinceTheLastMeasurement() {
        open("growth", "Add New Growth");
        ((TextView) form.findViewById(R.id.etLength)).setText("4");
        pick(R.id.btnTimeOfDay, 1, "Centimeters");
        // Three days back: the day count in the description comes from this pick, while the stored
        // date is asserted to be today, not the picked day.
        pickDate(daysAgo(3));
        QueryDocumentSnapshot event = save("growth");
        assertEquals("4 centimeters in 3 days", event.getString("description"));
        assertEquals("", event.getString("timeofday"));
        assertEquals(day(System.currentTimeMillis()), day(event.getLong("date")));
    }

    @Test
    public void brushSessionFormWritesMinutesTimeOfDayAndThePickedDay() {
        open("brush_session", "Add New Brush Session");
        ((TextView) form.findViewById(R.id.etSessionLength)).setText("20");
        pick(R.id.btnTimeOfDay, 2, "Night");
        Calendar picked = daysAgo(2);
        pickDate(picked);
        QueryDocumentSnapshot event = save("brush_session");
        assertEquals("20 Minutes", event.getString("description"));
        assertEquals("Night", event.getString("timeofday"));
        assertEquals(day(picked.getTimeInMillis()), day(event.getLong("date")));
    }

    @Test
    public void washFormWritesTheWashTypeOnThePickedDay() {
        open("wash", "Add New Wash");
        pick(R.id.btnTimeOfDay, 2, "Wash and Style");
        Calendar picked = daysAgo(1);
        pickDate(picked);
        QueryDocumentSnapshot event = save("wash");
        assertEquals("Wash and Style", event.getString("description"));
        assertEquals(day(picked.getTimeInMillis()), day(event.getLong("date")));
    }

    @Test
    public void haircutFormWritesTheCutOnToday() {
        open("haircut", "Add New Haircut");
        // No date is picked here, and the saved date still falls on today.
        pick(R.id.btnTimeOfDay, 4, "Shape Up");
        QueryDocumentSnapshot event = save("haircut");
        assertEquals("Shape Up", event.getString("description"));
        assertEquals(day(System.currentTimeMillis()), day(event.getLong("date")));
    }

    @Test
    public void ragFormWritesRagTypeAndTheTimeAsTwelveHourText() {
        open("rag", "Add New Rag");
        // Row 1 of the rag list shows UNRAGGED, and save expects the type unrag, so the stored
        // type follows the choice and not the form's rag extra.
        pick(R.id.btnRagType, 1, "UNRAGGED");
        TimePicker time = form.findViewById(R.id.tpRagTime);
        // Hour 13 and minute 7 on the picker come back as 1:07 PM: 13 − 12 = 1, and the minute is
        // padded to 07.
        time.setHour(13);
        time.setMinute(7);
        assertEquals("1:07 PM", save("unrag").getString("description"));
    }

    @Test
    public void wolfFormWritesStartOrEndOnThePickedDay() {
        open("wolf", "Add New Wolf");
        pick(R.id.btnTimeOfDay, 1, "Ended Wolf");
        Calendar picked = daysAgo(10);
        pickDate(picked);
        QueryDocumentSnapshot event = save("wolf_end");
        assertEquals("Ended Wolf", event.getString("description"));
        assertEquals(day(picked.getTimeInMillis()), day(event.getLong("date")));
    }

    @Test
    public void incompleteFormsSayWhatIsMissingAndWriteNothing() {
        // Each pair is a form's EVENT_TYPE extra and the exact message an empty save of that form
        // shows.
        String[][] forms = {{"growth", "Please make sure to select your last measurement date and enter a length"},
                {"brush_session", "Please make sure to enter brush session minutes and date"},
                {"wash", "Please make sure to select a wash type and date"},
                {"haircut", "Please make sure to select a cut type and date"},
                {"rag", "Please make sure to select a rag type and date"},
                {"wolf", "Please make sure to select start or end and a date"}};
        for (String[] f : forms) {
            open(f[0], null);
            form.findViewById(R.id.btnLogBrushSession).performClick();
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("You're missing something", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals(f[1], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertFalse(form.isFinishing());
        }
        assertTrue(docs("events").isEmpty());
        // sessionPoints is static on MainActivity, so 0 here shows that none of the six refused
        // saves added points.
        assertEquals(0, MainActivity.sessionPoints);
    }

    /** Opens the form as LogFragment's chooser does (extra EVENT_TYPE). */
    private void open(String eventType, String title) {
        // The build's setup call takes the activity through create, start and resume; idle then
        // runs the work it posted before the title is read.
        if (uid == null) uid = signIn("ann");
        form = Robolectric.buildActivity(AddEventActivity.class,
                new Intent(app, AddEventActivity.class).putExtra("EVENT_TYPE", eventType)).setup().get();
        idle();
        if (title != null) assertEquals(title, form.getSupportActionBar().getTitle().toString());
    }

    /** Taps the option button and picks a row of its list; the button then shows the choice. */
    private void pick(int buttonId, int row, String shown) {
        Button button = form.findViewById(buttonId);
        button.performClick();
        idle();
        // The newest dialog is taken as the list this button's click just opened.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        assertEquals(shown, button.getText().toString());
    }

    /** A tap on a calendar day: CalendarView reports it to its date-change listener. */
    private void pickDate(Calendar date) {
        CalendarView calendar = form.findViewById(R.id.cvBrushDate);
        try {
            // The form's date listener is read by reflection from the CalendarView's internal
            // delegate and called directly with the date's parts, as a tap on a day would report
            // them.
            Object delegate = field(CalendarView.class, "mDelegate").get(calendar);
            CalendarView.OnDateChangeListener listener = (CalendarView.OnDateChangeListener)
                    field(delegate.getClass(), "mOnDateChangeListener").get(delegate);
            // Calendar.MONTH is zero-based, like the month CalendarView reports, so it passes
            // unchanged; March arrives as 2.
            listener.onSelectedDayChange(calendar, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        } catch (ReflectiveOperationException e) {
            // A reflection failure, such as a renamed internal field, fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField sees only one class, so the lookup walks up the superclass chain and finds
     * a field that the delegate's concrete class inherits. The field is made accessible before it
     * is returned; if no class declares it, the name is thrown as NoSuchFieldException.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Saves; the form writes one event of the given type for the user, adds 2 points and closes. */
    private QueryDocumentSnapshot save(String type) {
        // Every form uses the same save button id, btnLogBrushSession.
        form.findViewById(R.id.btnLogBrushSession).performClick();
        idle();
        // onlyEvent fails unless exactly one event document exists, so a duplicate write is caught
        // here.
        QueryDocumentSnapshot event = onlyEvent();
        assertEquals(uid, event.getString("userid"));
        assertEquals(type, event.getString("type"));
        assertEquals(2, MainActivity.sessionPoints);
        assertTrue(form.isFinishing());
        return event;
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls back across month and year borders, so three days before the 1st of a
        // month lands in the previous month; the time of day stays that of now.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    private static String day(long millis) {
        // Cuts a timestamp down to its calendar day in the default time zone, so stored dates are
        // compared by day and not by the exact millisecond.
        return new SimpleDateFormat("yyyy-MM-dd").format(millis);
    }
}
