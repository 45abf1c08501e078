// Stand-in for the Firebase Firestore SDK (not served here), in-memory: replaces CollectionReference.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference extends Query {
    CollectionReference(String collectionPath) {
        super(collectionPath);
    }

    /** A reference with a new unique 20-character id; nothing is stored until it is written. */
    public DocumentReference document() {
        return new DocumentReference(collection, FirestoreStore.newId());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(collection, documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference reference = document();
        FirestoreStore.write(collection, reference.getId(), data, FirestoreStore.Mode.SET);
        return FirestoreStore.complete(reference, null);
    }
}
