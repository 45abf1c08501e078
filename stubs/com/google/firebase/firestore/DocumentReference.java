// Stand-in for the Firebase Firestore SDK (not served here), in-memory: replaces DocumentReference.
// Writes are applied to the store when called; their Tasks complete later on the main thread.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        return FirestoreStore.complete(FirestoreStore.snapshot(collection, id), null);
    }

    /** Replaces the whole document (creating it if needed). */
    public Task<Void> set(Object data) {
        return FirestoreStore.complete(null, FirestoreStore.write(collection, id, data, FirestoreStore.Mode.SET));
    }

    /** With SetOptions.merge(): keeps the fields not named in data; nested maps are merged. */
    public Task<Void> set(Object data, SetOptions options) {
        return FirestoreStore.complete(null, FirestoreStore.write(collection, id, data, FirestoreStore.Mode.MERGE));
    }

    /**
     * Fails with FirebaseFirestoreException NOT_FOUND when the document does not exist. Takes
     * Map<String, ?> (the real SDK: Map<String, Object>) so Kotlin 2 accepts a HashMap<String, String>.
     */
    public Task<Void> update(Map<String, ?> data) {
        return FirestoreStore.complete(null, FirestoreStore.write(collection, id, data, FirestoreStore.Mode.UPDATE));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    /** Deleting a missing document succeeds, as in the real service. */
    public Task<Void> delete() {
        FirestoreStore.delete(collection, id);
        return FirestoreStore.complete(null, null);
    }
}
