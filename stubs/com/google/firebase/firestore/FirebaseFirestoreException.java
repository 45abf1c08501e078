// Stand-in for the Firebase Firestore SDK (not served here), in-memory: replaces
// FirebaseFirestoreException (a failed Task's exception, e.g. update of a missing document).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public enum Code { NOT_FOUND }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
