// Stand-in for Firebase Realtime Database (not served): one in-memory JSON tree for each running
// application, seeded from firebase.json in stubs/; value listeners are called on the main thread.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private static Application owner;

    private final JsonObject root;
    private final List<Object[]> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseDatabase() {
        root = JsonParser.parseReader(new InputStreamReader(
                FirebaseDatabase.class.getResourceAsStream("/firebase.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        // Whenever the current Application changes, a fresh tree is read again from firebase.json
        // and earlier writes are dropped; real data persists on the server.
        if (instance == null || owner != app) {
            instance = new FirebaseDatabase();
            owner = app;
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** A copy of the value at the path, or null where there is none. */
    synchronized JsonElement get(String path) {
        JsonElement node = root;
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node == null ? null : node.deepCopy();
    }

    synchronized void update(String path, JsonObject values) {
        JsonObject node = root;
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (!(node.get(key) instanceof JsonObject)) {
                node.add(key, new JsonObject());
            }
            node = node.getAsJsonObject(key);
        }
        for (String key : values.keySet()) {
            node.add(key, values.get(key));
        }
        for (Object[] entry : listeners) {
            String at = ((Query) entry[0]).path;
            // Every update sends a snapshot again to listeners on overlapping paths, even when
            // nothing changed; the real client raises value events only when the data differs.
            if (path.equals(at) || path.startsWith(at + "/") || at.startsWith(path + "/") || at.isEmpty()) {
                deliver((Query) entry[0], (ValueEventListener) entry[1]);
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        listeners.add(new Object[]{query, listener});
        deliver(query, listener);
    }

    synchronized void unlisten(ValueEventListener listener) {
        listeners.removeIf(entry -> entry[1] == listener);
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }

    void deliver(Query query, ValueEventListener listener) {
        final DataSnapshot snapshot = query.snapshot();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
