// Stand-in for Firebase Authentication's FirebaseUser (firebase-auth is not served): the signed-in account of the
// in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final FirebaseAuth.Account account;

    FirebaseUser(FirebaseAuth.Account account) { this.account = account; }

    public String getUid() { return account.uid; }

    public String getEmail() { return account.email; }

    /** Applies the request's photo uri to the account's profile. */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.later(() -> {
            if (request.getPhotoUri() != null) account.photoUri = request.getPhotoUri();
            return null;
        });
    }
}
