// Stand-in for Cloud Firestore's document (not served).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore db;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    /** Replaces the document with these fields. */
    public Task<Void> set(Map<String, ?> data) {
        synchronized (db) {
            db.collections.computeIfAbsent(collection, c -> new LinkedHashMap<>()).put(id, new HashMap<>(data));
        }
        // Finished at once; the real task finishes when the server confirms the write.
        return Tasks.forResult(null);
    }
}
