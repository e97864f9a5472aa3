/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase Cloud Messaging. It is NOT
 * Firebase: it is a small replacement written for this project (Firebase needs Google's servers).
 * It holds the push token the host hands in instead of fetching one.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private volatile String mToken;

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * The token the host handed in last, or null before any.
     */
    public String getToken() {
        return mToken;
    }

    /**
     * For the host: the token getToken gives from now on. Start FirebaseInstanceIdService (or
     * hand it the token in its intent) to have the app take it up.
     */
    public static void setToken(String token) {
        sInstance.mToken = token;
    }
}
