/*
 * Lets the user record that a wolf started or ended on a chosen day and saves it as a Firestore
 * event. Three fields hold the form's state: the option dialog sets the type and label, and the
 * calendar sets the date. The log button first checks that a type was picked. It then builds an
 * Event, copies its fields into a map and adds the map to the "events" collection. Once the write
 * succeeds, the user earns two session points and the host activity closes.
 */
package com.priteza.unlimited.tools.log;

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

/**
 * Form that logs the start or the end of a wolf with the chosen date.
 */
public class AddWolfDialogFragment extends BaseFragment {

    Button btnWolfType;
    CalendarView cvWolfDate;
    Button btnLogWolf;

    /**
     * Both stay empty until an option is picked in the dialog, and an empty type fails validation.
     */
    private String wolfType = "";
    private String wolfLabel = "";
    private Long selectedDate;

    public AddWolfDialogFragment() {
        //Intentionally left blank
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_wolf, container, false);
        btnWolfType = view.findViewById(R.id.btnTimeOfDay);
        btnLogWolf = view.findViewById(R.id.btnLogBrushSession);
        cvWolfDate = view.findViewById(R.id.cvBrushDate);

        // Defaults to now, so logging without touching the calendar records today and the date
        // check passes.
        selectedDate = Calendar.getInstance().getTimeInMillis();

        // CalendarView and Calendar both count months from 0, so month passes straight through.
        // The fresh Calendar keeps the current time of day, so picking the 5th at 14:30 stores the
        // 5th at 14:30.
        cvWolfDate.setOnDateChangeListener((CalendarView calendarView, int year, int month, int dayOfMonth) -> {
            Calendar pickedDay = Calendar.getInstance();
            pickedDay.set(year, month, dayOfMonth);
            selectedDate = pickedDay.getTimeInMillis();
        });

        btnWolfType.setOnClickListener((View v) -> showWolfOptions());

        btnLogWolf.setOnClickListener((View v) -> {
            if (validateEntries()) {
                saveWolfEvent();
            } else {
                showErrorMessage();
            }
        });

        return view;
    }

    private void showWolfOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Did you start or end your wolf?");
        final String[] types = {"Started Wolf", "Ended Wolf"};
        builder.setItems(types, (dialog, which) -> {
            // The list position picks the stored event type; the label becomes the description.
            wolfType = which == 0 ? "wolf_start" : "wolf_end";
            // Tapping the second item (which is 1) stores wolf_end with the description Ended
            // Wolf, and the button shows that choice.
            wolfLabel = types[which];
            btnWolfType.setText(types[which]);
        });
        builder.create().show();
    }

    private void saveWolfEvent() {
        // Needs a signed-in user, whose uid becomes the event's owner.
        Event event = new Event(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                wolfType,
                wolfLabel,
                selectedDate,
                "",
                "");
        // The map keys are the field names written to each event document.
        Map<String, Object> wolfMap = new HashMap<>();
        wolfMap.put("userid", event.getUserId());
        wolfMap.put("type", event.getType());
        wolfMap.put("description", event.getDescription());
        wolfMap.put("date", event.getDate());
        wolfMap.put("timeofday", event.getTimeofday());

        FirebaseFirestore.getInstance()
                .collection("events")
                .add(wolfMap)
                .addOnSuccessListener(documentReference -> {
                    // Points are added only after Firestore confirms the write.
                    MainActivity.sessionPoints += 2;
                    // Closing is skipped when no activity is attached any more.
                    try {
                        parentActivity.finish();
                    } catch (NullPointerException | IllegalStateException ignored) {

                    }
                });
    }

    private boolean validateEntries() {
        // Once the view exists the date is never null, so in practice this checks that a type was
        // chosen.
        return ((selectedDate != null) && (!wolfType.isEmpty()));
    }

    private void showErrorMessage() {
        // Both buttons only dismiss the dialog, and the form keeps its values.
        new AlertDialog.Builder(getContext())
                .setTitle("You're missing something")
                .setMessage("Please make sure to select start or end and a date")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }
}
