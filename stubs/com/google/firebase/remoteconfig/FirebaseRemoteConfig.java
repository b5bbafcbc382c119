// Stand-in for Firebase's FirebaseRemoteConfig: defaults come from the app's XML resource, fetched
// values from a local JSON object file (system property "stubs.remoteconfig.file", default
// "stubs/remote_config.json"), read at each fetch and activated at once.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each getter looks in the active values first and then in the XML defaults. A fetch replaces the
 * whole active map, so a key that is missing from the file, or is null in it, falls back to its
 * default.
 */
public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";
    private static final List<String> TRUE_VALUES = Arrays.asList("1", "true", "t", "yes", "y", "on");
    private static final List<String> FALSE_VALUES = Arrays.asList("0", "false", "f", "no", "n", "off", "");

    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /** The config of the default FirebaseApp: a new default app starts with a fresh config. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** Kept for the log only: the values are local, so every fetch reads the file. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The interval is only logged and never applied, so every fetchAndActivate reads anew,
        // whereas Firebase serves its cached values until the interval has passed.
        Log.d(TAG, "minimum fetch interval " + settings.minimumFetchIntervalInSeconds + " s");
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Reads <defaultsMap><entry><key>K</key><value>V</value></entry>...</defaultsMap>. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && parser.getName().equals("value")) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    if (key != null && value != null) {
                        read.put(key, value);
                    }
                    key = null;
                    value = null;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "could not read the defaults", e);
            source.setException(e);
            return source.getTask();
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(read);
        }
        source.setResult(null);
        return source.getTask();
    }

    /** True when the values read differ from those active before. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        File file = new File(System.getProperty("stubs.remoteconfig.file", "stubs/remote_config.json"));
        Map<String, String> fetched = new HashMap<>();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                if (value != JSONObject.NULL) {
                    fetched.put(key, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "fetch failed: " + file, e);
            source.setException(e);
            return source.getTask();
        }
        boolean changed;
        synchronized (this) {
            changed = !fetched.equals(active);
            active = fetched;
        }
        source.setResult(changed);
        return source.getTask();
    }

    public synchronized boolean getBoolean(String key) {
        for (Map<String, String> values : Arrays.asList(active, defaults)) {
            String value = values.get(key);
            if (value != null && TRUE_VALUES.contains(value.toLowerCase())) {
                return true;
            }
            if (value != null && FALSE_VALUES.contains(value.toLowerCase())) {
                return false;
            }
        }
        return false;
    }

    public synchronized long getLong(String key) {
        for (Map<String, String> values : Arrays.asList(active, defaults)) {
            String value = values.get(key);
            if (value != null) {
                try {
                    return Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    Log.w(TAG, "not a long: " + key + "=" + value);
                }
            }
        }
        return 0L;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }
}
