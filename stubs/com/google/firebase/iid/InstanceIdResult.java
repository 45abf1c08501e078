// Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid only talks to Google's servers): the token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
