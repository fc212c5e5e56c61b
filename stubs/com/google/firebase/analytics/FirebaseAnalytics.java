/*
 * Local stand-in for the Firebase Analytics SDK, which no registry here serves. It keeps only the
 * two members the app calls and writes each event to the log; nothing is sent over the network.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Lazily creates one shared instance, and its events only reach the debug log.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d(TAG, params == null ? name : name + " " + params);
    }
}
