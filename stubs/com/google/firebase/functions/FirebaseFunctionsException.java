// Stand-in for Cloud Functions for Firebase's FirebaseFunctionsException (firebase-functions is not served): the
// failure of a callable function.
package com.google.firebase.functions;

import com.google.firebase.FirebaseException;

public class FirebaseFunctionsException extends FirebaseException {
    FirebaseFunctionsException(String message) { super(message); }
}
