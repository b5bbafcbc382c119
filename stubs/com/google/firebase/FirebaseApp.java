// Stand-in for Firebase's FirebaseApp: keeps the application context of the default app, through
// which the other Firebase stand-ins reach the app's resources.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Each call (a new Application, as under the test host) replaces the default app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException(
                    "Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
