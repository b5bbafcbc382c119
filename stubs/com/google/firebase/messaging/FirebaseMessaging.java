// Stand-in for Firebase's FirebaseMessaging: subscribing to a topic only remembers it, in
// SUBSCRIBED_TOPICS, where a test can see it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    /** The topics subscribed to in this process. */
    public static final Set<String> SUBSCRIBED_TOPICS = Collections.synchronizedSet(new LinkedHashSet<String>());

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (topic == null || topic.isEmpty()) {
            source.setException(new IllegalArgumentException("Invalid topic name: " + topic));
        } else {
            SUBSCRIBED_TOPICS.add(topic);
            source.setResult(null);
        }
        return source.getTask();
    }
}
