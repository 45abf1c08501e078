// Stand-in for the Firebase Firestore SDK (not served here), in-memory: replaces FieldValue.
// The sentinels are applied by FirestoreStore when a write is stored.
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;

public final class FieldValue {
    enum Kind { SERVER_TIMESTAMP, INCREMENT, ARRAY_UNION, ARRAY_REMOVE }

    final Kind kind;
    final long amount;
    final List<Object> elements;

    private FieldValue(Kind kind, long amount, List<Object> elements) {
        this.kind = kind;
        this.amount = amount;
        this.elements = elements;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(Kind.SERVER_TIMESTAMP, 0, null);
    }

    public static FieldValue increment(long l) {
        return new FieldValue(Kind.INCREMENT, l, null);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(Kind.ARRAY_UNION, 0, Arrays.asList(elements));
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(Kind.ARRAY_REMOVE, 0, Arrays.asList(elements));
    }
}
