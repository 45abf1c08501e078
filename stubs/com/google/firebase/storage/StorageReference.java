// Stand-in for Firebase Cloud Storage's StorageReference (firebase-storage is not served): a path in the local
// object folder of the FirebaseStorage stand-in.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;   // without leading or trailing "/", "" for the root

    StorageReference(String path) { this.path = path; }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(joined.toString());
    }

    /** Copies the bytes behind the uri (read through the application's ContentResolver) to this path. */
    public UploadTask putFile(Uri uri) {
        StorageReference ref = this;
        return new UploadTask(FirebaseStorage.later(() -> {
            File target = file();
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw unknown(new IOException("cannot create " + parent));
            try (InputStream in = FirebaseStorage.context().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(target)) {
                if (in == null) throw new IOException("no stream for " + uri);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            } catch (IOException | RuntimeException e) {
                target.delete();
                throw unknown(e);
            }
            return new UploadTask.TaskSnapshot(new StorageMetadata(ref));
        }));
    }

    /** The file:// uri of the stored object; fails if nothing was uploaded to this path. */
    public Task<Uri> getDownloadUrl() {
        return FirebaseStorage.later(() -> {
            File file = file();
            if (!file.isFile()) throw new FirebaseException("Object does not exist at location.");
            return Uri.fromFile(file);
        });
    }

    private File file() throws FirebaseException {
        if (path.isEmpty()) throw new FirebaseException("The operation is not allowed on the root of the bucket.");
        return new File(FirebaseStorage.root(), path);
    }

    private static FirebaseException unknown(Exception cause) {
        return new FirebaseException("An unknown error occurred, please check the HTTP result code and inner exception for server response.", cause);
    }
}
