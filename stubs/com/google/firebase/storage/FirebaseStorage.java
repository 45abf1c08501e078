// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage is not served, and its server can't be
// reached here). Objects are files under the app's own files dir, in firebase-storage/<path>: putFile copies the
// bytes behind a content:// or file:// uri there, and a download url is the file:// uri of that copy. Results come
// back as Tasks completed later on the main looper. Only the members the app calls.
package com.google.firebase.storage;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.concurrent.Callable;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() { return INSTANCE; }

    public StorageReference getReference() { return new StorageReference(""); }

    /** The folder that holds the stored objects. */
    static File root() { return new File(context().getFilesDir(), "firebase-storage"); }

    static Context context() { return FirebaseApp.getInstance().getApplicationContext(); }

    /** Runs the work on a later turn of the main looper and completes the returned task with its outcome. */
    static <T> Task<T> later(Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, work);
    }
}
