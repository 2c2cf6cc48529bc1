/*
 * Stand-in for Firebase Cloud Messaging: topics live on Google's servers, which can't be had here.
 * It keeps the set of subscribed topics.
 */
package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** For tests: the topics subscribed now. */
    public synchronized Set<String> getTopics() {
        return new TreeSet<>(topics);
    }
}
