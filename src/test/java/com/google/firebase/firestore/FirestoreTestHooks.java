// Test hook for the Firestore stand-in (stubs/), in its package: the store lives for the process.
package com.google.firebase.firestore;

public final class FirestoreTestHooks {
    /** Removes every stored document. */
    public static void reset() { FirestoreStore.clear(); }
}
