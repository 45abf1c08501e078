// Test hook for the FirebaseAuth stand-in (stubs/), in its package: accounts live for the process.
package com.google.firebase.auth;

public final class AuthTestHooks {
    /** Forgets every account and signs out. */
    public static void reset() {
        FirebaseAuth.getInstance().accounts.clear();
        FirebaseAuth.getInstance().signOut();
    }
}
