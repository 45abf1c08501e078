// Stand-in for Firebase Cloud Storage's StorageMetadata (firebase-storage is not served): metadata of a stored
// object; only its reference is used.
package com.google.firebase.storage;

public class StorageMetadata {
    private final StorageReference reference;

    StorageMetadata(StorageReference reference) { this.reference = reference; }

    public StorageReference getReference() { return reference; }
}
