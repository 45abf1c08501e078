/*
 * Records a wash kind chosen from four labels and a picked day as a "wash" document in the
 * Firestore "events" collection. The calendar listener and the type picker write the shared fields
 * selectedDate and washType. The log button checks them with validateEntries and either calls
 * saveWash or shows an error dialog. On a successful write, 2 is added to
 * MainActivity.sessionPoints and parentActivity is asked to finish.
 */
package com.priteza.unlimited.tools.log;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.BaseFragment;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Event;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddWashDialogFragment extends BaseFragment {

    Button btnWashType;
    CalendarView cvSessionDate;
    Button btnLogSession;

    /**
     * Starts empty so the log button shows the error dialog until a wash kind is picked.
     */
    private String washType = "";
    private Long selectedDate;

    public AddWashDialogFragment() {
        //Intentionally left blank
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_wash, container, false);
        btnWashType = view.findViewById(R.id.btnTimeOfDay);
        btnLogSession = view.findViewById(R.id.btnLogBrushSession);
        cvSessionDate = view.findViewById(R.id.cvBrushDate);

        final Calendar c = Calendar.getInstance();
        // Defaults the date to the current instant when the calendar is left alone.
        selectedDate = c.getTimeInMillis();

        cvSessionDate.setOnDateChangeListener((CalendarView calendarView, int year, int month, int dayOfMonth) -> {
            Calendar pickedDay = Calendar.getInstance();
            // CalendarView months are already 0-based like Calendar's, and the current hour and
            // minute survive the set call, so picking 10 January at 20:40 stores 10 January 20:40
            // local time.
            pickedDay.set(year, month, dayOfMonth);
            selectedDate = pickedDay.getTimeInMillis();
            validateEntries();
        });

        btnWashType.setOnClickListener((View v) -> showWashTypeOptions());

        btnLogSession.setOnClickListener((View v) -> {
            if (validateEntries()) {
                saveWash();
            } else {
                showErrorMessage();
            }
        });

        return view;
    }

    private void showWashTypeOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("What kind of wash did you do?");
        final String[] types = {"Plain", "Wet Brush", "Wash and Style", "Scramble Wash"};
        builder.setItems(types, (dialog, which) -> {
            // The label at index which is stored and shown, so the button reflects what will be
            // saved.
            washType = types[which];
            btnWashType.setText(types[which]);
            validateEntries();
        });
        builder.create().show();
    }

    private void saveWash() {
        // Expects a signed-in user, since getCurrentUser's result is dereferenced directly. The
        // wash label becomes the description and selectedDate the date.
        Event event = new Event(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                "wash",
                washType,
                selectedDate,
                "",
                "");
        Map<String, Object> washMap = new HashMap<>();
        washMap.put("userid", event.getUserId());
        washMap.put("type", event.getType());
        washMap.put("description", event.getDescription());
        washMap.put("date", event.getDate());
        washMap.put("timeofday", event.getTimeofday());

        FirebaseFirestore.getInstance()
                .collection("events")
                .add(washMap)
                .addOnSuccessListener(documentReference -> {
                    // Only a successful write adds points; no failure listener is attached.
                    MainActivity.sessionPoints += 2;
                    // A null parentActivity or an IllegalStateException during finish is swallowed
                    // so the callback cannot crash.
                    try {
                        parentActivity.finish();
                    } catch (NullPointerException | IllegalStateException ignored) {

                    }
                });
    }

    private boolean validateEntries() {
        // With selectedDate seeded in onCreateView, washType being non-empty is what decides.
        return ((selectedDate != null) && (!washType.isEmpty()));
    }

    private void showErrorMessage() {
        new AlertDialog.Builder(getContext())
                .setTitle("You're missing something")
                .setMessage("Please make sure to select a wash type and date")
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
