/*
 * Records a length measurement with its unit and the span since a chosen earlier day as a "growth"
 * document in the Firestore "events" collection. onCreateView binds the views, seeds selectedDate
 * with the current time and wires the calendar, the unit picker and the log button. The log button
 * saves only when validateEntries passes and shows an error dialog otherwise. saveGrowth builds a
 * description such as "5 millimeters in 3 days" from the length text, the lowercased unit and
 * lastMeasure(selectedDate, now), and stamps the document with the current instant. On success it
 * adds 2 to MainActivity.sessionPoints and tries to finish parentActivity.
 */
package com.priteza.unlimited.tools.log;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.BaseFragment;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Event;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class AddGrowthDialogFragment extends BaseFragment {

    EditText etLength;
    Button btnUnit;
    CalendarView cvSessionDate;
    Button btnLogSession;

    /**
     * Defaults to a real unit, so the unit check in validateEntries passes even if the picker is
     * never opened.
     */
    private String unit = "Millimeters";
    /**
     * Start of the measured span in epoch milliseconds; it feeds only the description, not the
     * document date.
     */
    private Long selectedDate;

    public AddGrowthDialogFragment() {
        //Intentionally left blank
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_growth, container, false);
        btnUnit = view.findViewById(R.id.btnTimeOfDay);
        btnLogSession = view.findViewById(R.id.btnLogBrushSession);
        cvSessionDate = view.findViewById(R.id.cvBrushDate);
        etLength = view.findViewById(R.id.etLength);

        final Calendar c = Calendar.getInstance();
        // Left at this seed, the span in the description comes out as " in 0 days".
        selectedDate = c.getTimeInMillis();

        cvSessionDate.setOnDateChangeListener((CalendarView calendarView, int year, int month, int dayOfMonth) -> {
            Calendar pickedDay = Calendar.getInstance();
            // Months are 0-based in both APIs and the current clock time is kept. Picking a day
            // three days back at 10:00 and saving at 10:05 gives a gap of 72 hours 5 minutes, so
            // the description ends " in 3 days".
            pickedDay.set(year, month, dayOfMonth);
            selectedDate = pickedDay.getTimeInMillis();
            validateEntries();
        });

        btnUnit.setOnClickListener((View v) -> showUnitOptions());

        btnLogSession.setOnClickListener((View v) -> {
            if (validateEntries()) {
                saveGrowth();
            } else {
                showErrorMessage();
            }
        });

        return view;
    }

    private void showUnitOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select measurement unit");
        final String[] types = {"Millimeters", "Centimeters", "Inches"};
        builder.setItems(types, (dialog, which) -> {
            unit = types[which];
            btnUnit.setText(types[which]);
            validateEntries();
        });
        builder.create().show();
    }

    /**
     * Counts whole days with Joda's Days.daysBetween and returns text such as "3 days", without
     * the leading " in " that lastMeasure adds.
     */
    private String getLastMeasure(DateTime start, DateTime end) {
        int daysDiff = Days.daysBetween(start, end).getDays();
        return String.valueOf(daysDiff) + " days";
    }

    /**
     * Days are the millisecond gap truncated toward zero, so 36 hours gives " in 1 days". A start
     * after the end gives zero or a negative count. The leading space lets this follow the unit
     * directly.
     */
    public static String lastMeasure(long startMillis, long endMillis){
        int daysDiff = Days.daysBetween(new DateTime(startMillis), new DateTime(endMillis)).getDays();
        return " in " + (TimeUnit.MILLISECONDS.toDays(endMillis - startMillis)) + " days";
    }

    private void saveGrowth() {
        // Expects a signed-in user, since getCurrentUser's result is dereferenced directly. The
        // Event's description is only the unit, so the stored description is built separately
        // below.
        Event event = new Event(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                "growth",
                unit,
                System.currentTimeMillis(),
                "",
                "");
        Map<String, Object> growthMap = new HashMap<>();
        growthMap.put("userid", event.getUserId());
        growthMap.put("type", event.getType());
        // Lowercasing with Locale.ROOT keeps the unit text the same under every device locale, so
        // "Inches" always becomes "inches".
        growthMap.put("description", etLength.getText().toString() + " " + unit.toLowerCase(
                Locale.ROOT) + lastMeasure(selectedDate, System.currentTimeMillis()));
        growthMap.put("date", event.getDate());
        growthMap.put("timeofday", event.getTimeofday());

        FirebaseFirestore.getInstance()
                .collection("events")
                .add(growthMap)
                .addOnSuccessListener(documentReference -> {
                    // Points are added only after a successful write; no failure listener is
                    // attached.
                    MainActivity.sessionPoints += 2;
                    // A null parentActivity or an IllegalStateException while finishing is
                    // swallowed so the callback cannot crash.
                    try {
                        parentActivity.finish();
                    } catch (NullPointerException | IllegalStateException ignored) {

                    }
                });
    }

    private boolean validateEntries() {
        // Only empty length text fails; any other text, including non-numbers, passes.
        return ((selectedDate != null) && (!unit.isEmpty()) && (!etLength.getText().toString().equals("")));
    }

    private void showErrorMessage() {
        new AlertDialog.Builder(getContext())
                .setTitle("You're missing something")
                .setMessage("Please make sure to select your last measurement date and enter a length")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK button pressed...nothing to do

                    }
                })
                .create()
                .show();
    }
}
