// Stand-in for Cloud Firestore's document snapshot (not served).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = new HashMap<>(data);
    }

    public String getString(String field) {
        Object value = data.get(field);
        // Any non-null value is turned into text; the real getString throws when the field is not
        // a string.
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + id + ", data=" + data + "}";
    }
}
