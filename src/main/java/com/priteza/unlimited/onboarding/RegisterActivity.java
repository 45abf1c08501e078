/*
 * Creates an account from a username, email and password. A button press first checks the fields
 * locally, then queries Firestore for the lowercased, trimmed username. Only when no document has
 * that name does registerUser create the Firebase Auth account. On success, a record keyed by the
 * new uid goes into the wavers collection and user details go into the "EveryWaver" preferences.
 * After the record write succeeds, the screen opens MainActivity and finishes; failures along the
 * way hide the spinner and show an error dialog.
 */
package com.priteza.unlimited.onboarding;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;
import com.priteza.unlimited.model.Waver;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private Button btnRegister;
    private EditText etUsername;
    private EditText etEmail;
    private EditText etPassword;
    private ProgressBar pbLoading;
    private FirebaseAuth mAuth;

    /**
     * selectedPattern fills the pattern field of the new record in addWaverToDatabase.
     */
    String selectedPattern = "";
    FirebaseFirestore db;
    /**
     * Set by the username query's listeners: true when no record has the name, false when one
     * does.
     */
    private boolean usernameIsValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mAuth = FirebaseAuth.getInstance();
        db = FirebaseFirestore.getInstance();

        pbLoading = findViewById(R.id.pbLoading);
        etUsername = findViewById(R.id.etUsername);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnRegister = findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(view -> {
            pbLoading.setVisibility(View.VISIBLE);
            // validateInformation needs a password of 6 or more characters. For example, "abcde"
            // (5) is rejected.
            if(validateInformation()){

                // The username is lowercased and trimmed before the uniqueness query and again
                // when stored, so "ABC " and "abc" count as the same name.
                validateAndRegisterUser(etUsername.getText().toString().toLowerCase().trim());
            }else{
                // Each failed check adds its own line, so one bad field can produce two. An empty
                // email reports both "empty" and "Invalid", and an empty password reports both
                // "empty" and "at least 6 characters". The "@" check runs here as well, although
                // validateInformation does not test it.
                String errorMessage = "";
                pbLoading.setVisibility(View.GONE);
                if (etUsername.getText().toString().isEmpty()){
                    errorMessage += "\n\u26A0\uFE0FUser Name is empty" ;
                }
                if (etEmail.getText().toString().isEmpty()){
                    errorMessage += "\n\u26A0\uFE0FEmail Address is empty" ;
                }
                if (!etEmail.getText().toString().contains("@")){
                    errorMessage += "\n\u26A0\uFE0FInvalid Email Address" ;
                }
                if (etPassword.getText().toString().isEmpty()){
                    errorMessage += "\n\u26A0\uFE0FPassword is empty" ;
                }
                if (etPassword.getText().toString().length()<6){
                    errorMessage += "\n\u26A0\uFE0FPassword must be at least 6 characters" ;
                }


                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);

                builder.setTitle("Sign Up Error").setMessage(errorMessage)
                        .setCancelable(false)

                        .setPositiveButton("OK", (dialog, id) -> {
                        });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(FirebaseAuth.getInstance().getCurrentUser()!=null){
            finish();
        }

    }

    private void registerUser(String email, String password){
        // When both checks fail, only the email error is shown, because the email branch is tested
        // first.
        if (!isValidEmail(email)||password.length()<6){
            if (!isValidEmail(email)){
                pbLoading.setVisibility(View.GONE);
                showErrorDialog("Invalid Email Address", "Invalid email address");
            }else if (password.length()<6){
                pbLoading.setVisibility(View.GONE);
                showErrorDialog("Password must be at least 6 characters","Password must be at least 6 characters");
            }
        }else{
            mAuth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(RegisterActivity.this, task -> {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information

                            FirebaseUser user = mAuth.getCurrentUser();
                            addWaverToDatabase(user);
                            // These preferences are written right after addWaverToDatabase starts
                            // its Firestore write, without waiting for it. wave_pattern is stored
                            // as "360" whatever selectedPattern held.
                            SharedPreferences.Editor editor =   getApplicationContext().getSharedPreferences("EveryWaver", MODE_PRIVATE).edit();
                            editor.putString("user_name",etUsername.getText().toString().toLowerCase().trim());
                            editor.putString("user_id",user.getUid());
                            editor.putString("wave_pattern","360");
                            editor.apply();
                            Toast.makeText(RegisterActivity.this,"Account created! You are now logged in.",Toast.LENGTH_LONG).show();
                        } else {
                            pbLoading.setVisibility(View.GONE);
                            showErrorDialog("An unknown error occurred", task.getException().getMessage());
                            // If sign in fails, display a message to the user.

                        }
                    });
        }


    }
    private void showErrorDialog(String title,String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setTitle("Sign Up Error")
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                });

        AlertDialog alert = builder.create();
        // Callbacks can arrive after finish(), so the dialog is shown only while the activity is
        // not finishing.
        if(!isFinishing()){
            alert.show();
        }
    }
    private void addWaverToDatabase(FirebaseUser user){
        // The spinner is hidden before the Firestore write starts. The write then either continues
        // through saveInformationToDevice or shows an error.
        pbLoading.setVisibility(View.GONE);

        Waver waver = new Waver(user.getUid(),etUsername.getText().toString(), selectedPattern);
        // The username is set to the lowercased, trimmed form that the uniqueness query checked.
        waver.setUsername(etUsername.getText().toString().toLowerCase().trim());
        Map<String,String> userData = new HashMap<>();
        // The id goes under "uid", the field that LoginActivity's final lookup queries.
        userData.put("uid",waver.getId());
        userData.put("userName",waver.getUsername());
        userData.put("pattern",waver.getPattern());
        userData.put("firstName",waver.getFirstName());
        userData.put("lastName",waver.getLastName());


        db.collection("wavers").document(user.getUid()).set(userData).addOnSuccessListener(aVoid -> {
            saveInformationToDevice(waver);

        }).addOnFailureListener(e -> {
            showErrorDialog("An unknown error occurred", e.getMessage().toString());

        });



    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    private boolean validateInformation(){
        // All four conditions must hold. The email is only checked for being non-empty here, and
        // the "@" test is left to registerUser. No field is trimmed, so a username of only spaces
        // passes and later becomes an empty name.
        return !etPassword.getText().toString().isEmpty()&&etPassword.getText().toString().length()>=6&&!etEmail.getText().toString().isEmpty()&&!etUsername.getText().toString().isEmpty();

    }

    /**
     * Accepts any string containing "@": for example, "a@" passes and "ab" fails. A null email
     * would throw a NullPointerException.
     */
    public static boolean isValidEmail(String email) {

        return (email.contains("@"));

    }
    public boolean validateAndRegisterUser(String userName){
        // Any document whose userName equals the name blocks registration. A failed query also
        // stops it, with its own dialog.
        db.collection("wavers").whereEqualTo("userName",userName.toLowerCase().trim()).get().addOnSuccessListener(queryDocumentSnapshots -> {

             if (queryDocumentSnapshots.getDocuments().size()==0){

                setUsernameIsValid(true);
                registerUser(etEmail.getText().toString(),etPassword.getText().toString());

            }else{
                showErrorDialog("This username has been taken!","Please choose a different username");
                setUsernameIsValid(false);
                pbLoading.setVisibility(View.GONE);

             }
        }).addOnFailureListener(e -> {
            showErrorDialog("This username is not available", "Username unavaible");
            pbLoading.setVisibility(View.GONE);
        });
        return usernameIsValid;
    }

    private void setUsernameIsValid(boolean usernameIsValid){
        this.usernameIsValid = usernameIsValid;
    }
    /**
     * Runs only after the record write succeeds. The user id comes from FirebaseAuth.getUid()
     * rather than from the Waver, and MainActivity starts before this screen finishes.
     */
    private void saveInformationToDevice(Waver waver){
        SharedPreferences.Editor editor =   getApplicationContext().getSharedPreferences("EveryWaver", MODE_PRIVATE).edit();
        editor.putString("first_name",waver.getFirstName());
        editor.putString("last_name",waver.getLastName());
        editor.putString("user_name",waver.getUsername());
        editor.putString("profile_photo_url",waver.getImageUrl());
        editor.putString("user_id",FirebaseAuth.getInstance().getUid());
        editor.apply();
        startActivity(new Intent(RegisterActivity.this, MainActivity.class));
        finish();
    }


}
