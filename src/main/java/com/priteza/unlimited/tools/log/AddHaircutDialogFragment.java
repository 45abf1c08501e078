/*
 * Records a haircut kind picked from five labels and a chosen day as a "haircut" document in the
 * Firestore "events" collection. onCreateView seeds selectedDate with the current time and wires
 * the calendar, the type picker and the log button. Saving happens only when validateEntries sees
 * a picked type; otherwise an error dialog appears. After a successful write, saveHaircut adds 2
 * to MainActivity.sessionPoints and tries to finish parentActivity.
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

public class AddHaircutDialogFragment extends BaseFragment {

    Button btnCutType;
    CalendarView cvSessionDate;
    Button btnLogSession;

    /**
     * Empty until showCutTypeOptions stores a label, which keeps saving blocked.
     */
    private String cutType = "";
    private Long selectedDate;

    public AddHaircutDialogFragment() {
        //Intentionally left blank
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_haircut, container, false);
        btnCutType = view.findViewById(R.id.btnTimeOfDay);
        btnLogSession = view.findViewById(R.id.btnLogBrushSession);
        cvSessionDate = view.findViewById(R.id.cvBrushDate);

        final Calendar c = Calendar.getInstance();
        // With this seed, saving without touching the calendar dates the cut at the current
        // instant.
        selectedDate = c.getTimeInMillis();

        cvSessionDate.setOnDateChangeListener((CalendarView calendarView, int year, int month, int dayOfMonth) -> {
            Calendar pickedDay = Calendar.getInstance();
            // Months are 0-based in both APIs, and the hour and minute from getInstance are kept,
            // so picking 2 June at 09:15 stores 2 June 09:15 local time.
            pickedDay.set(year, month, dayOfMonth);
            selectedDate = pickedDay.getTimeInMillis();
            validateEntries();
        });

        btnCutType.setOnClickListener((View v) -> showCutTypeOptions());

        btnLogSession.setOnClickListener((View v) -> {
            if (validateEntries()) {
                saveHaircut();
            } else {
                showErrorMessage();
            }
        });

        return view;
    }

    private void showCutTypeOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("What type of cut did you get?");
        final String[] types = {"Scalp", "Taper", "Fade", "Trim", "Shape Up"};
        builder.setItems(types, (dialog, which) -> {
            // which indexes types, so the stored label always matches the button text.
            cutType = types[which];
            btnCutType.setText(types[which]);
            validateEntries();
        });
        builder.create().show();
    }

    private void saveHaircut() {
        // Expects a signed-in user, since getCurrentUser's result is dereferenced directly. The
        // cut label becomes the description, the picked day the date, and timeofday stays empty.
        Event event = new Event(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                "haircut",
                cutType,
                selectedDate,
                "",
                "");
        Map<String, Object> haircutMap = new HashMap<>();
        haircutMap.put("userid", event.getUserId());
        haircutMap.put("type", event.getType());
        haircutMap.put("description", event.getDescription());
        haircutMap.put("date", event.getDate());
        haircutMap.put("timeofday", event.getTimeofday());

        FirebaseFirestore.getInstance()
                .collection("events")
                .add(haircutMap)
                .addOnSuccessListener(documentReference -> {
                    // Points are added only after a successful write; a failed write changes
                    // nothing on screen.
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
        // selectedDate is set in onCreateView, so once the view exists the result depends on
        // cutType.
        return ((selectedDate != null) && (!cutType.isEmpty()));
    }

    private void showErrorMessage() {
        new AlertDialog.Builder(getContext())
                .setTitle("You're missing something")
                .setMessage("Please make sure to select a cut type and date")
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
