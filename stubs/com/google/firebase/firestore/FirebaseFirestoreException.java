// Stand-in for the Firebase Firestore SDK (not served here), in-memory: replaces
// FirebaseFirestoreException (a failed Task's exception, e.g. update of a missing document).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {
    public FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
