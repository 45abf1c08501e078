// Stand-in for the Firebase Firestore SDK (not served here), in-memory: replaces DocumentSnapshot.
// It holds its own copy of the document as it was when read.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @NonNull
    public String getId() {
        return id;
    }

    /** The field's value (a fresh copy), or null when the document or the field is missing. */
    @Nullable
    public Object get(String field) {
        Object value = data == null ? null : FirestoreStore.lookup(data, field);
        return value == FirestoreStore.MISSING ? null : FirestoreStore.copy(value);
    }

    @Nullable
    public String getString(String field) {
        Object value = get(field);
        if (value != null && !(value instanceof String)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.String");
        }
        return (String) value;
    }

    @Nullable
    public Long getLong(String field) {
        Object value = get(field);
        if (value != null && !(value instanceof Number)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.Number");
        }
        return value == null ? null : ((Number) value).longValue();
    }
}
