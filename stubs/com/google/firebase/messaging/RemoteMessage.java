// Stand-in for Firebase's RemoteMessage: a push message; its data are the string values of the
// delivered bundle, less the keys the delivery itself uses.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            boolean deliveryKey = key.startsWith("google.") || key.startsWith("gcm.")
                    || key.equals("from") || key.equals("message_type") || key.equals("collapse_key");
            if (value instanceof String && !deliveryKey) {
                values.put(key, (String) value);
            }
        }
        data = Collections.unmodifiableMap(values);
    }

    public Map<String, String> getData() {
        return data;
    }
}
