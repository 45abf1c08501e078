// Stand-in for the Firebase Firestore SDK (not served here): an in-memory document store for the
// process (FirestoreStore), shared by every getInstance(). Replaces FirebaseFirestore.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
