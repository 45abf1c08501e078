// Stand-in for the Firebase Firestore SDK (not served here), in-memory: replaces
// QueryDocumentSnapshot (a snapshot of a document a query returned; it always exists).
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
