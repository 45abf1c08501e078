/*
 * Records a session length in minutes, a picked day and a Morning/Afternoon/Night choice, and adds
 * them as a "brush_session" document to the Firestore "events" collection. onCreateView binds the
 * views, seeds selectedDate with the current time and wires listeners that update the shared
 * fields selectedDate and timeOfDay. The log button runs validateEntries and either saves or shows
 * an error dialog. After a successful write, saveBrushSession adds 2 to MainActivity.sessionPoints
 * and tries to finish parentActivity.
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

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.BaseFragment;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Event;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AddBrushSessionDialogFragment extends BaseFragment {

    EditText etSessionLength;
    Button btnTimeOfDay;
    CalendarView cvSessionDate;
    Button btnLogSession;

    /**
     * Starts empty so validation fails until showTimeOfDayOptions stores a picked label such as
     * "Night".
     */
    private String timeOfDay = "";
    /**
     * Epoch milliseconds of the chosen day; onCreateView sets it before any listener can run.
     */
    private Long selectedDate;

    public AddBrushSessionDialogFragment() {
        //Intentionally left blank
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_brush_session, container, false);
        etSessionLength = view.findViewById(R.id.etSessionLength);
        btnTimeOfDay = view.findViewById(R.id.btnTimeOfDay);
        btnLogSession = view.findViewById(R.id.btnLogBrushSession);
        cvSessionDate = view.findViewById(R.id.cvBrushDate);

        final Calendar c = Calendar.getInstance();
        // With this seed, logging without touching the calendar records the current instant.
        selectedDate = c.getTimeInMillis();

        etSessionLength.setOnFocusChangeListener((v, hasFocus) -> validateEntries());

        cvSessionDate.setOnDateChangeListener((CalendarView calendarView, int year, int month, int dayOfMonth) -> {
            Calendar pickedDay = Calendar.getInstance();
            // CalendarView and Calendar both number months from 0, so the values pass straight
            // through, and the hour and minute from getInstance are kept: picking 5 March at 14:30
            // stores 5 March 14:30 local time.
            pickedDay.set(year, month, dayOfMonth);
            selectedDate = pickedDay.getTimeInMillis();
            validateEntries();
        });

        btnTimeOfDay.setOnClickListener((View v) -> showTimeOfDayOptions());

        btnLogSession.setOnClickListener((View v) -> {
            // Nothing is written unless all three inputs are present; otherwise only the
            // missing-input dialog appears.
            if (validateEntries()) {
                saveBrushSession();
            } else {
                showErrorMessage();
            }
        });

        return view;
    }

    private void showTimeOfDayOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("When did you brush?");
        final String[] types = {"Morning", "Afternoon", "Night"};
        builder.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes types, so the stored value and the button text are the same label.
                timeOfDay = types[which];
                btnTimeOfDay.setText(types[which]);
                validateEntries();
            }
        });
        builder.create().show();
    }

    private void saveBrushSession() {
        // Expects a signed-in user, since getCurrentUser's result is dereferenced directly. "
        // Minutes" is appended to the typed text, so "20" becomes "20 Minutes".
        Event event = new Event(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                "brush_session",
                etSessionLength.getText().toString() + " Minutes",
                selectedDate,
                timeOfDay,
                "");
        // Readers of the events collection depend on these exact key names.
        Map<String, Object> brushMap = new HashMap<>();
        brushMap.put("userid", event.getUserId());
        brushMap.put("type", event.getType());
        brushMap.put("description", event.getDescription());
        brushMap.put("date", event.getDate());
        brushMap.put("timeofday", event.getTimeofday());

        FirebaseFirestore.getInstance()
                .collection("events")
                .add(brushMap)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // Points are added only after a successful write; no failure listener is
                        // attached, so a failed write leaves the points and the screen as they
                        // were.
                        MainActivity.sessionPoints += 2;
                        // A NullPointerException from a null parentActivity, or an
                        // IllegalStateException while finishing, is swallowed so the success
                        // callback cannot crash.
                        try {
                            parentActivity.finish();
                        } catch (NullPointerException | IllegalStateException ignored) {

                        }
                    }
                });
    }

    /**
     * Only emptiness is tested, so a length of "abc" passes.
     */
    private boolean validateEntries() {
        if ((selectedDate == null)
                || (timeOfDay.isEmpty())
                || (etSessionLength.getText().toString().isEmpty())) {
            return false;
        }
        return true;
    }

    private void showErrorMessage() {
        new AlertDialog.Builder(getContext())
                .setTitle("You're missing something")
                .setMessage("Please make sure to enter brush session minutes and date")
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
