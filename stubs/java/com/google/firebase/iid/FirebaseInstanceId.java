/*
 * Stand-in for Firebase's FirebaseInstanceId (a Google service that can't be had here): the token
 * is made once, at random, and kept for as long as the app runs.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * A new token for each process and never null, unlike Firebase, which keeps it across runs and
     * may give null until it is ready.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
