/*
 * Stand-in for Firebase's FirebaseMessaging (a Google service that can't be had here): it keeps
 * the topics this app is subscribed to; no message ever arrives.
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Topics are kept only in this process's memory; unlike Firebase, no server is told.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
        Log.d("FirebaseMessaging", "Subscribed to " + topics);
    }
}
