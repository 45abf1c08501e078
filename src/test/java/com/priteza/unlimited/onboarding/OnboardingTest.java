/*
 * Robolectric tests for the account screens: the guest path from MainActivity's tools tab into
 * onboarding, sign-up in RegisterActivity, sign-in in LoginActivity and the password reset dialog.
 * register() and login() each build a new activity, type into its fields and press its button.
 * They then idle so Firebase tasks and their callbacks finish before the checks read preferences,
 * Firestore, toasts or the latest dialog. existingAccount() creates a user with a waver profile
 * and then signs out, leaving what a returning user would find; it must run before login(). Small
 * helpers read the next started activity and texts from the most recent AlertDialog, so each check
 * reads whichever dialog appeared last.
 */
package com.priteza.unlimited.onboarding;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.priteza.unlimited.AppTestBase;
import com.priteza.unlimited.R;
import com.priteza.unlimited.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Onboarding, sign-up, sign-in and password reset. */
public class OnboardingTest extends AppTestBase {

    /**
     * Returns the class of the next recorded intent, or null if none was started; each call
     * consumes the intent it returns.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /**
     * ShadowDialog tracks the most recently shown dialog; the cast expects the androidx
     * AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * alertTitle is the title view, and android.R.id.message is the dialog body.
     */
    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void fill(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }


    /**
     * A new activity on each call, so repeated calls in one test share no typed input; an error
     * dialog it shows becomes the latest dialog.
     */
    private RegisterActivity register(String username, String email, String password) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(activity, R.id.etUsername, username);
        fill(activity, R.id.etEmail, email);
        fill(activity, R.id.etPassword, password);
        activity.findViewById(R.id.btnRegister).performClick();
        idle();
        return activity;
    }

    /** An account with a profile, signed out, as a returning user finds it. */
    private String existingAccount() {
        // Creating the user also signs it in, which is why signOut follows once the profile is
        // saved.
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1"));
        String uid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> waver = new HashMap<>();
        waver.put("uid", uid);
        waver.put("userName", "ann");
        waver.put("firstName", "Ann");
        waver.put("lastName", "Lee");
        waver.put("pattern", "360");
        waver.put("instagram", "ann_ig");
        // Saved with the uid as the document id.
        save("wavers", uid, waver);
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /**
     * Builds a new LoginActivity, enters the credentials and taps sign-in, then idles until the
     * Firebase sign-in and its callbacks finish.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(activity, R.id.etEmail, email);
        fill(activity, R.id.etPassword, password);
        activity.findViewById(R.id.btnLogin).performClick();
        idle();
        return activity;
    }

    @Test
    public void guestAccountRequiredOpensOnboardingWhoseButtonsOpenSignUpAndSignIn() {
        // No user is signed in, so the profile photo needs an account.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(4).select();
        idle();
        // The photo only shows on tab 4, which is why that tab is selected first.
        main.findViewById(R.id.ivProfilePhoto).performClick();
        AlertDialog accountRequired = dialog();
        assertEquals("Account Required", text(accountRequired, R.id.alertTitle));
        accountRequired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent toOnboarding = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), toOnboarding.getComponent().getClassName());

        // Built from the recorded intent, as the real launch would be.
        ActivityController<OnboardingActivity> onboarding = Robolectric.buildActivity(OnboardingActivity.class, toOnboarding).setup();
        onboarding.get().findViewById(R.id.btnCreateAccount).performClick();
        assertEquals(RegisterActivity.class.getName(), started(onboarding.get()));
        onboarding.get().findViewById(R.id.txtsignin).performClick();
        assertEquals(LoginActivity.class.getName(), started(onboarding.get()));
        // Opening sign-up or sign-in leaves onboarding open.
        assertFalse(onboarding.get().isFinishing());

        // Creating a user signs it in; pause then resume reruns onboarding's resume check, which
        // then finishes the screen.
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("new@example.com", "secret1"));
        onboarding.pause().resume();
        assertTrue(onboarding.get().isFinishing());
    }

    @Test
    public void signUpCreatesTheAccountAndOpensMainActivity() {
        // "NewBob " has a trailing space and capitals, and it is stored as "newbob", so the name
        // is trimmed and lowercased.
        RegisterActivity activity = register("NewBob ", "bob@example.com", "abcdef");
        String uid = FirebaseAuth.getInstance().getUid();
        DocumentSnapshot waver = doc("wavers", uid);
        assertEquals(uid, waver.getString("uid"));
        assertEquals("newbob", waver.getString("userName"));
        assertEquals("newbob", prefs().getString("user_name", null));
        assertEquals(uid, prefs().getString("user_id", null));
        assertEquals("Account created! You are now logged in.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpErrorsShowInTheSignUpErrorDialog() {
        // All three fields empty: all three errors appear together in one message.
        register("", "", "");
        AlertDialog error = dialog();
        assertEquals("Sign Up Error", text(error, R.id.alertTitle));
        String message = text(error, android.R.id.message);
        assertTrue(message, message.contains("User Name is empty") && message.contains("Email Address is empty")
                && message.contains("Password is empty"));

        // A 5-character password fails the length rule, while the valid email adds no email error.
        register("bob", "bob@example.com", "abcde");
        assertTrue(text(dialog(), android.R.id.message).endsWith("Password must be at least 6 characters"));
        assertFalse(text(dialog(), android.R.id.message).contains("Email"));

        // No @ sign, so the app's own check rejects it with its own message.
        register("bob", "bob.example.com", "secret1");
        assertEquals("Invalid email address", text(dialog(), android.R.id.message));

        // This address passes the app's check but fails Firebase Auth, whose error text is shown
        // unchanged.
        register("bob", "bob@example", "secret1");
        assertEquals("The email address is badly formatted.", text(dialog(), android.R.id.message));

        // An existing waver named "taken" blocks "Taken", so the comparison is made on the
        // lowercased name.
        Map<String, Object> taken = new HashMap<>();
        taken.put("userName", "taken");
        save("wavers", "someone", taken);
        register("Taken", "t@example.com", "secret1");
        assertEquals("Please choose a different username", text(dialog(), android.R.id.message));
        assertEquals("Sign Up Error", text(dialog(), R.id.alertTitle));
        // No account is created when the name is taken.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInWithRightCredentialsFillsPrefsFromTheProfileAndCloses() {
        String uid = existingAccount();
        // login() idles, so the Firestore profile read is done before the preferences are checked.
        LoginActivity activity = login("ann@example.com", "secret1");
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertEquals("ann", prefs().getString("user_name", null));
        assertEquals("Ann", prefs().getString("first_name", null));
        assertEquals("Lee", prefs().getString("last_name", null));
        assertEquals("360", prefs().getString("wave_pattern", null));
        assertEquals("ann_ig", prefs().getString("instagram_username", null));
        assertEquals(uid, prefs().getString("user_id", null));
        // A successful sign-in closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInErrorsShowTheMessageAndKeepTheScreen() {
        existingAccount();
        LoginActivity activity = login("ann@example.com", "wrong12");
        // Wrong password: Firebase Auth's error text is shown, nobody is signed in and the screen
        // stays open.
        assertEquals("The password is invalid or the user does not have a password.", text(dialog(), android.R.id.message));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(activity.isFinishing());

        // A blank password, or an email made only of spaces, gets the same prompt, so spaces alone
        // count as empty.
        login("ann@example.com", "");
        assertEquals("Please enter an email address and password", text(dialog(), android.R.id.message));
        login("   ", "secret1");
        assertEquals("Please enter an email address and password", text(dialog(), android.R.id.message));
    }

    @Test
    public void passwordResetAsksForAnAddressThenConfirmsForAKnownEmail() {
        existingAccount();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.tvForgotPassword).performClick();
        // Confirming with the field left blank shows a toast instead of sending a reset.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Please provide an email address to reset your password", ShadowToast.getTextOfLatestToast());

        // Each click builds a new dialog.
        activity.findViewById(R.id.tvForgotPassword).performClick();
        AlertDialog reset = dialog();
        assertEquals("Enter Your Email Address", text(reset, R.id.alertTitle));
        findEditText(reset.getWindow().getDecorView()).setText("ann@example.com");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The email belongs to the account made by existingAccount(), so the reset is confirmed.
        assertEquals("Please check your email to reset your password", ShadowToast.getTextOfLatestToast());
    }

    // A profile kept in another document (found by its "uid" field) still fills the prefs.
    @Test
    public void signInFillsPrefsFromAProfileStoredUnderAnotherDocument() {
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1"));
        Map<String, Object> waver = new HashMap<>();
        waver.put("uid", FirebaseAuth.getInstance().getUid());
        waver.put("userName", "ann");
        // The document id is "older", not the uid.
        save("wavers", "older", waver);
        FirebaseAuth.getInstance().signOut();
        login("ann@example.com", "secret1");
        // Only userName is stored on that profile, so only user_name is checked.
        assertEquals("ann", prefs().getString("user_name", null));
    }
}
