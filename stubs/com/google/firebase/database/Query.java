// Stand-in for Firebase Realtime Database's query (not served): a node, optionally filtered to the
// children whose field equals a value.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Query {

    final FirebaseDatabase db;
    final String path;
    private final String field;
    private final String value;

    Query(FirebaseDatabase db, String path, String field, String value) {
        this.db = db;
        this.path = path;
        this.field = field;
        this.value = value;
    }

    /**
     * Never sorts: children keep their JSON order, while a real orderByChild sorts them by the
     * field.
     */
    public Query orderByChild(String field) {
        return new Query(db, path, field, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, field, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        // Drops the listener from every query; the real call removes it from this one only.
        db.unlisten(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.deliver(this, listener);
    }

    /** Every node is kept in memory already. */
    public void keepSynced(boolean keepSynced) {
    }

    DataSnapshot snapshot() {
        JsonElement node = db.get(path);
        if (field != null && value != null && node != null && node.isJsonObject()) {
            JsonObject matches = new JsonObject();
            for (String key : node.getAsJsonObject().keySet()) {
                JsonElement child = node.getAsJsonObject().get(key);
                if (child.isJsonObject() && child.getAsJsonObject().has(field)
                        && value.equals(child.getAsJsonObject().get(field).getAsString())) {
                    matches.add(key, child);
                }
            }
            node = matches.size() == 0 ? null : matches;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node);
    }
}
