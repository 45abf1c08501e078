// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served, and its server can't be
// reached here). Email/password accounts are kept in memory for the process; results come back as Tasks completed
// later on the main looper, with the real service's error messages. Only the members the app calls.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Account> accounts = new HashMap<>();   // by lower-case email; tests clear it (AuthTestHooks)
    private FirebaseUser currentUser;

    static final class Account {
        final String uid, email, password;
        Uri photoUri;
        Account(String uid, String email, String password) { this.uid = uid; this.email = email; this.password = password; }
    }

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public FirebaseUser getCurrentUser() { return currentUser; }

    public String getUid() { return currentUser == null ? null : currentUser.getUid(); }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = email.toLowerCase(Locale.ROOT);
        return later(() -> {
            if (!EMAIL.matcher(key).matches()) throw new FirebaseException("The email address is badly formatted.");
            if (password.length() < 6) throw new FirebaseException("The given password is invalid. [ Password should be at least 6 characters ]");
            if (accounts.containsKey(key)) throw new FirebaseException("The email address is already in use by another account.");
            Account account = new Account(newUid(), key, password);
            accounts.put(key, account);
            return signIn(account);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = checkNotEmpty(email).toLowerCase(Locale.ROOT);
        checkNotEmpty(password);
        return later(() -> {
            if (!EMAIL.matcher(key).matches()) throw new FirebaseException("The email address is badly formatted.");
            Account account = accounts.get(key);
            if (account == null) throw new FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted.");
            if (!account.password.equals(password)) throw new FirebaseException("The password is invalid or the user does not have a password.");
            return signIn(account);
        });
    }

    /** Succeeds for a known account (no mail can be sent from here); fails for an unknown or malformed email. */
    public Task<Void> sendPasswordResetEmail(String email) {
        String key = email.toLowerCase(Locale.ROOT);
        return later(() -> {
            if (!EMAIL.matcher(key).matches()) throw new FirebaseException("The email address is badly formatted.");
            if (!accounts.containsKey(key)) throw new FirebaseException("There is no user record corresponding to this identifier. The user may have been deleted.");
            return null;
        });
    }

    public void signOut() { currentUser = null; }

    private AuthResult signIn(Account account) {
        FirebaseUser user = new FirebaseUser(account);
        currentUser = user;
        return () -> user;
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        return uid.toString();
    }

    // As the real SDK: an empty argument is a programming error, thrown at once. LoginActivity can trip it (it trims a
    // field of only spaces to ""), so sign-in keeps the check.
    private static String checkNotEmpty(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
        return s;
    }

    /** Runs the work on a later turn of the main looper and completes the returned task with its outcome. */
    static <T> Task<T> later(Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, work);
    }
}
