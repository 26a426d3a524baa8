// Stand-in for Firebase Realtime Database's reference (not served): a path in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, this.path.isEmpty() ? path : this.path + "/" + path);
    }

    /** Merges the values into this node; listeners at or under it are called back. */
    public Task<Void> updateChildren(Map<String, Object> values) {
        db.update(path, new Gson().toJsonTree(values).getAsJsonObject());
        return Tasks.forResult(null);
    }

    /** Runs the handler on this node's current value and writes its result back in one step. */
    public void runTransaction(Transaction.Handler handler) {
        boolean committed;
        synchronized (db) {
            JsonElement current = db.get(path);
            MutableData data = new MutableData(current instanceof JsonObject ? (JsonObject) current : new JsonObject(), null);
            committed = handler.doTransaction(data).data != null;
            if (committed) {
                db.update(path, data.node);
            }
        }
        final boolean done = committed;
        db.post(() -> handler.onComplete(null, done, snapshot()));
    }

    /** The value at this node as plain Java maps and strings, or null. */
    public Object value() {
        return new Gson().fromJson(db.get(path), Object.class);
    }
}
