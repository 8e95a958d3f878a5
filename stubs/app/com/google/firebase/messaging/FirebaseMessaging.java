// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: keeps the subscribed topics, no Firebase server here.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() { return instance; }

    public void subscribeToTopic(String topic) { topics.add(topic); }

    public void unsubscribeFromTopic(String topic) { topics.remove(topic); }

    public Set<String> getSubscribedTopics() { return topics; }
}
