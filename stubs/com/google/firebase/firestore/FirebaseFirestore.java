// Stand-in for Cloud Firestore (not served): in-memory collections of documents for each running
// application, starting empty.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    private static Application owner;

    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        Application app = ActivityThread.currentApplication();
        // Emptied whenever the current Application changes; real Firestore keeps its data on the
        // server.
        if (instance == null || owner != app) {
            instance = new FirebaseFirestore();
            owner = app;
        }
        return instance;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(this, name);
    }
}
