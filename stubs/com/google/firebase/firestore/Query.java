// Stand-in for Cloud Firestore's query (not served): an equality filter, one ordering and a limit.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collection;
    private final String whereField;
    private final Object whereValue;
    private final String orderField;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore db, String collection, String whereField, Object whereValue,
          String orderField, Direction direction, long limit) {
        this.db = db;
        this.collection = collection;
        this.whereField = whereField;
        this.whereValue = whereValue;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(db, collection, field, value, orderField, direction, limit);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(db, collection, whereField, whereValue, field, direction, limit);
    }

    public Query limit(long limit) {
        return new Query(db, collection, whereField, whereValue, orderField, direction, limit);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (db) {
            Map<String, Map<String, Object>> docs = db.collections.get(collection);
            if (docs != null) {
                for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
                    // Values are compared with equals, so 5 and 5L differ; real Firestore matches
                    // numbers by value.
                    if (whereField == null || Objects.equals(whereValue, doc.getValue().get(whereField))) {
                        documents.add(new DocumentSnapshot(doc.getKey(), doc.getValue()));
                    }
                }
            }
        }
        if (orderField != null) {
            // Documents without the field sort first here; a real orderBy leaves them out of the
            // result.
            Comparator<DocumentSnapshot> order = Comparator.comparing(
                    d -> (Comparable) d.data.get(orderField), Comparator.nullsFirst(Comparator.naturalOrder()));
            documents.sort(direction == Direction.DESCENDING ? order.reversed() : order);
        }
        return Tasks.forResult(new QuerySnapshot(documents.subList(0, (int) Math.min(limit, documents.size()))));
    }
}
