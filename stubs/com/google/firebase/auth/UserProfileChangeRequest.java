// Stand-in for Firebase Authentication's UserProfileChangeRequest (firebase-auth is not served): a profile change
// for FirebaseUser.updateProfile (only the photo uri is used by the app).
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
    private final Uri photoUri;

    private UserProfileChangeRequest(Uri photoUri) { this.photoUri = photoUri; }

    Uri getPhotoUri() { return photoUri; }

    public static class Builder {
        private Uri photoUri;

        public Builder setPhotoUri(Uri uri) {
            photoUri = uri;
            return this;
        }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(photoUri); }
    }
}
