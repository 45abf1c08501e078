/*
 * Signs a user in with email and password, offers a password-reset email, and links to sign-up.
 * After a successful sign-in, the user's profile is copied from Firestore into the "EveryWaver"
 * preferences through a chain of up to three lookups, tried in order until one finds data. The two
 * query-based lookups also write the found fields back to the wavers collection through
 * sanitizeUserInDatabase. The sign-in listener and that write both call finish(), and onResume
 * closes the screen whenever someone is already signed in.
 */
package com.priteza.unlimited.onboarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.R;
import com.priteza.unlimited.model.Waver;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Button btnLogin;
    private EditText etEmail;
    private EditText etPassword;
    private TextView tvForgotPassword;
    private TextView tvRegister;
    private ProgressBar pbLoading;
    private FirebaseAuth mAuth;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() is non-null here only because setSupportActionBar ran just before.
        // The up arrow it enables is handled in onOptionsItemSelected, which closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mAuth = FirebaseAuth.getInstance();
        pbLoading = findViewById(R.id.pbLoading);

        btnLogin = findViewById(R.id.btnLogin);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);
        tvRegister = findViewById(R.id.tvSignUp);
        tvRegister.setOnClickListener(view -> {


            // finish() removes the login screen once sign-up opens, so pressing back from sign-up
            // does not return here.
            startActivity(new Intent(LoginActivity.this,RegisterActivity.class));
            finish();
        });
        btnLogin.setOnClickListener(view -> {
            // The spinner is shown before the check and hidden again on the empty-field path. On
            // the sign-in path, loginWaver's listener hides it when the request completes.
            pbLoading.setVisibility(View.VISIBLE);
            // The check runs on the trimmed text, so a field of only spaces counts as empty.
            if (!etEmail.getText().toString().trim().isEmpty()&&!etPassword.getText().toString().trim().isEmpty()){
                loginWaver(etEmail.getText().toString().trim(),etPassword.getText().toString().trim());
            }else{
                pbLoading.setVisibility(View.GONE);
                // setCancelable(false) stops back presses and outside taps from closing the
                // dialog; the empty OK handler just dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                builder.setMessage("Please enter an email address and password")
                        .setCancelable(false)

                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();


            }

        });
        // Password reset asks for the address in its own dialog instead of reading etEmail, so
        // text typed on the form is not used here.
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Enter Your Email Address");

                // Set up the input
                final EditText input = new EditText(LoginActivity.this);
                // Specify the type of input expected: an email address
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent untrimmed, so unlike sign-in, a trailing space stays
                        // part of the address.
                        String email = input.getText().toString();
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        if (email!=null&&!email.isEmpty()){
                            auth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()){
                                        Toast.makeText(LoginActivity.this, "Please check your email to reset your password", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                        }else{
                            Toast.makeText(LoginActivity.this, "Please provide an email address to reset your password", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any signed-in user closes this screen on resume, whether the sign-in happened here or on
        // another screen.
        if(FirebaseAuth.getInstance().getCurrentUser()!=null){
            finish();
        }

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Tries three lookups in turn: document wavers/{uid}, then a query on field "id", then a query
     * on field "uid". A missing document leaves only user_id (putString with null removes a key)
     * and, like a failed read, moves on to the next lookup.
     */
    private void updateSharedPreferences(FirebaseUser user){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The success listener also runs for a missing document, with every getString returning
        // null; only the exists() check below tells the two cases apart.
        db.collection("wavers").document(user.getUid()).get().addOnSuccessListener(documentSnapshot -> {
            SharedPreferences.Editor editor =   getApplicationContext().getSharedPreferences("EveryWaver", MODE_PRIVATE).edit();
            editor.putString("first_name",documentSnapshot.getString("firstName"));
            editor.putString("last_name",documentSnapshot.getString("lastName"));
            editor.putString("user_name",documentSnapshot.getString("userName"));
            editor.putString("profile_photo_url",documentSnapshot.getString("imageUrl"));
            editor.putString("wave_pattern",documentSnapshot.getString("pattern"));
            // user_id is the only value not taken from the snapshot, so it is stored even when the
            // document does not exist.
            editor.putString("user_id",user.getUid());
            editor.putString("instagram_username",documentSnapshot.getString("instagram"));

            editor.apply();
            // The fallback starts after apply(), so a later lookup that finds data overwrites the
            // cleared keys in the same preferences file.
            if (!documentSnapshot.exists()) tryUpdateSharedPreferencesById(user.getUid());
        }).addOnFailureListener(e -> {
            tryUpdateSharedPreferencesById(user.getUid());
        });
    }

    /**
     * Only the first matching document is used. Zero matches or a query failure move on to the
     * "uid" lookup.
     */
    private void tryUpdateSharedPreferencesById(String uid){
        // The query matches documents whose "id" field equals the uid, so it can find a record
        // stored under a different document name.
        FirebaseFirestore.getInstance().collection("wavers").whereEqualTo("id",uid).get().addOnSuccessListener(queryDocumentSnapshots->{
            if (queryDocumentSnapshots.getDocuments().size()!=0){
                SharedPreferences.Editor editor =   getApplicationContext().getSharedPreferences("EveryWaver", MODE_PRIVATE).edit();
                editor.putString("first_name",queryDocumentSnapshots.getDocuments().get(0).getString("firstName"));
                editor.putString("last_name",queryDocumentSnapshots.getDocuments().get(0).getString("lastName"));
                editor.putString("user_name",queryDocumentSnapshots.getDocuments().get(0).getString("userName"));
                editor.putString("profile_photo_url",queryDocumentSnapshots.getDocuments().get(0).getString("imageUrl"));
                editor.putString("wave_pattern",queryDocumentSnapshots.getDocuments().get(0).getString("pattern"));
                editor.putString("user_id",uid);
                editor.putString("instagram_username",queryDocumentSnapshots.getDocuments().get(0).getString("instagram"));

                editor.apply();

                // Besides going into the preferences, the found fields are gathered into a Waver
                // and written back by sanitizeUserInDatabase.
                Waver sanitizedWaver = new Waver();
                sanitizedWaver.setId(uid);
                sanitizedWaver.setFirstName(queryDocumentSnapshots.getDocuments().get(0).getString("firstName"));
                sanitizedWaver.setLastName(queryDocumentSnapshots.getDocuments().get(0).getString("lastName"));
                sanitizedWaver.setUsername(queryDocumentSnapshots.getDocuments().get(0).getString("userName"));
                sanitizedWaver.setImageUrl(queryDocumentSnapshots.getDocuments().get(0).getString("imageUrl"));
                sanitizedWaver.setPattern(queryDocumentSnapshots.getDocuments().get(0).getString("pattern"));
                sanitizedWaver.setInstagram(queryDocumentSnapshots.getDocuments().get(0).getString("instagram"));

                sanitizeUserInDatabase(sanitizedWaver);


            } else {
                tryUpdateSharedPreferencesByUID(uid);
            }
        }).addOnFailureListener(e -> {
            tryUpdateSharedPreferencesByUID(uid);
        });
    }
    /**
     * This is the last lookup in the chain and queries the "uid" field that RegisterActivity
     * writes. Zero matches or a failed query end the chain and leave the preferences as the
     * earlier lookups left them.
     */
    private void tryUpdateSharedPreferencesByUID(String uid){
        FirebaseFirestore.getInstance().collection("wavers").whereEqualTo("uid",uid).get().addOnSuccessListener(queryDocumentSnapshots->{
            if (queryDocumentSnapshots.getDocuments().size()!=0){
                SharedPreferences.Editor editor =   getApplicationContext().getSharedPreferences("EveryWaver", MODE_PRIVATE).edit();
                editor.putString("first_name",queryDocumentSnapshots.getDocuments().get(0).getString("firstName"));
                editor.putString("last_name",queryDocumentSnapshots.getDocuments().get(0).getString("lastName"));
                editor.putString("user_name",queryDocumentSnapshots.getDocuments().get(0).getString("userName"));
                editor.putString("profile_photo_url",queryDocumentSnapshots.getDocuments().get(0).getString("imageUrl"));
                editor.putString("wave_pattern",queryDocumentSnapshots.getDocuments().get(0).getString("pattern"));
                editor.putString("user_id",uid);

                editor.apply();
                Waver sanitizedWaver = new Waver();
                sanitizedWaver.setId(uid);
                sanitizedWaver.setFirstName(queryDocumentSnapshots.getDocuments().get(0).getString("firstName"));
                sanitizedWaver.setLastName(queryDocumentSnapshots.getDocuments().get(0).getString("lastName"));
                sanitizedWaver.setUsername(queryDocumentSnapshots.getDocuments().get(0).getString("userName"));
                sanitizedWaver.setImageUrl(queryDocumentSnapshots.getDocuments().get(0).getString("imageUrl"));
                sanitizedWaver.setPattern(queryDocumentSnapshots.getDocuments().get(0).getString("pattern"));
                sanitizedWaver.setInstagram(queryDocumentSnapshots.getDocuments().get(0).getString("instagram"));
                sanitizedWaver.setInstagram("");
                sanitizeUserInDatabase(sanitizedWaver);

            }
        });
    }
    /**
     * set() without a merge option replaces the whole target document with these six fields, so
     * any field not in this map, such as imageUrl, is removed from it. The record is written with
     * an "id" field, which the second lookup queries. finish() runs only after the write succeeds.
     */
    private void sanitizeUserInDatabase(Waver sanitizedWaver){
        Map<String,String> user = new HashMap<>();
        user.put("id",sanitizedWaver.getId());
        user.put("userName",sanitizedWaver.getUsername());
        user.put("pattern",sanitizedWaver.getPattern());
        user.put("firstName",sanitizedWaver.getFirstName());
        user.put("lastName",sanitizedWaver.getLastName());
        user.put("instagram",sanitizedWaver.getInstagram());
        FirebaseFirestore.getInstance().collection("wavers").document(sanitizedWaver.getId()).set(user).addOnSuccessListener(aVoid -> {
            finish();
        });

    }

    /**
     * The button handler passes both inputs trimmed and non-empty. The listener is bound to this
     * activity, so it is dropped if the activity stops before the request completes.
     */
    private void loginWaver(String email, String password){
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The spinner is hidden for both outcomes before the branch.
                        pbLoading.setVisibility(View.GONE);
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information

                            FirebaseUser user = mAuth.getCurrentUser();
                            // updateSharedPreferences only starts the asynchronous lookups, and
                            // finish() runs right away. Their listeners are not tied to the
                            // activity and write through the application context.
                            updateSharedPreferences(user);
                            finish();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                            // The dialog text is the failure's exception message as Firebase Auth
                            // returns it.
                            builder.setMessage(task.getException().getMessage())
                                    .setCancelable(false)

                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                            // If sign in fails, display a message to the user.

                        }
                    }
                });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar up arrow enabled in onCreate. Pressing it closes the
        // screen, and the call still falls through to the superclass.
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
