/*
 * Records a "rag_up" or "unrag" event with a clock time from a TimePicker and adds it to the
 * Firestore "events" collection. The type button opens a picker that sets ragTypeString and the
 * button label. The log button saves only when ragTypeString is non-empty and shows an error
 * dialog otherwise. saveRagEvent formats the picker time with getTime and stores it as the
 * description, with the current instant as the date. On success it adds 2 to
 * MainActivity.sessionPoints and tries to finish parentActivity.
 */
package com.priteza.unlimited.tools.log;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.BaseFragment;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Event;

import java.util.HashMap;
import java.util.Map;

public class AddDuragDialogFragment extends BaseFragment {

    Button btnRagType;
    TimePicker tpRagTime;
    Button btnLogSession;

    private String ragLabel = "";
    /**
     * Event type code written to the document; it starts as "" and stays so until a choice is
     * made.
     */
    private String ragTypeString = "";

    public AddDuragDialogFragment() {
        //Intentionally left blank
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_durag, container, false);
        btnLogSession = view.findViewById(R.id.btnLogBrushSession);
        tpRagTime = view.findViewById(R.id.tpRagTime);
        btnRagType = view.findViewById(R.id.btnRagType);

        btnRagType.setOnClickListener((View v) -> showDuragOptions());
        btnLogSession.setOnClickListener((View v) -> {
            // Saving needs a picked type; because the field starts empty, nothing is written until
            // showDuragOptions sets a code.
            if (ragTypeString != null && !ragTypeString.isEmpty()) {
                saveRagEvent();
            } else {
                showErrorMessage();
            }
        });

        return view;
    }

    private void showDuragOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Select Rag Type");
        final String[] types = {"Ragged Up", "Unragged"};
        builder.setItems(types, (dialog, which) -> {
            // Index 0 maps to "rag_up" and index 1 to "unrag"; the default branch leaves the
            // previous choice and button text untouched.
            switch (which) {
                case 0:
                    ragTypeString = "rag_up";
                    btnRagType.setText("RAGGED UP");
                    break;
                case 1:
                    ragTypeString = "unrag";
                    btnRagType.setText("UNRAGGED");
                    break;
                default:
                    break;
            }
            // ragLabel holds only the picked label and is never written to the document.
            ragLabel = types[which];
            validateEntries();
        });
        builder.create().show();
    }

    /**
     * Turns 24-hour values into 12-hour text: (0,5) gives "12:05 AM", (12,30) "12:30 PM", (15,7)
     * "3:07 PM", (9,45) "9:45 AM". Hour 0 becomes 12 AM, and hour 12 stays 12 but switches to PM.
     * Minutes under 10 get a leading zero; hours are not padded.
     */
    public String getTime(int hr, int min) {
        int time = hr;
        String format;
        if (time == 0) {
            time += 12;
            format = "AM";
        } else if (time == 12) {
            format = "PM";
        } else if (time > 12) {
            time -= 12;
            format = "PM";
        } else {
            format = "AM";
        }
        return time + ":" + (min < 10 ? "0" + min : String.valueOf(min)) + " " + format;
    }

    private void saveRagEvent() {
        // getHour and getMinute give the picker's 24-hour values, which getTime expects.
        String timeString = getTime(tpRagTime.getHour(), tpRagTime.getMinute());
        // Expects a signed-in user, since getCurrentUser's result is dereferenced directly. The
        // formatted time becomes the description and timeofday stays empty.
        Event event = new Event(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                ragTypeString,
                timeString,
                System.currentTimeMillis(),
                "",
                "");
        Map<String, Object> ragupMap = new HashMap<>();
        ragupMap.put("userid", event.getUserId());
        ragupMap.put("type", event.getType());
        ragupMap.put("description", event.getDescription());
        // A second clock reading, separate from the one passed to Event, so the two can differ
        // slightly; the time the user picked lives only in the description.
        ragupMap.put("date", System.currentTimeMillis());
        ragupMap.put("timeofday", event.getTimeofday());

        FirebaseFirestore.getInstance()
                .collection("events")
                .add(ragupMap)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // Points are added only on a successful write; no failure listener is
                        // attached.
                        MainActivity.sessionPoints += 2;
                        // A null parentActivity or an IllegalStateException while finishing is
                        // swallowed so the callback cannot crash.
                        try {
                            parentActivity.finish();
                        } catch (NullPointerException | IllegalStateException ignored) {

                        }
                    }
                });
    }

    private boolean validateEntries() {
        // Only null fails here; an empty string passes.
        if (ragTypeString == null) {
            return false;
        }
        return true;
    }

    private void showErrorMessage() {
        new AlertDialog.Builder(getContext())
                .setTitle("You're missing something")
                .setMessage("Please make sure to select a rag type and date")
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
