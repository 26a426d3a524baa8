// Stand-in for Firebase Realtime Database's transaction data (not served): a node's fields, or one
// of them, that a transaction reads and changes.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class MutableData {

    final JsonObject node;
    private final String key;

    MutableData(JsonObject node, String key) {
        this.node = node;
        this.key = key;
    }

    public MutableData child(String path) {
        return new MutableData(node, path);
    }

    public <T> T getValue(Class<T> valueType) {
        return new Gson().fromJson(key == null ? node : node.get(key), valueType);
    }

    public void setValue(Object value) {
        node.add(key, new Gson().toJsonTree(value));
    }
}
