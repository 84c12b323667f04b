/* Part of the in-process cloud-database replacement (see FirebaseFirestore.java). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The documents of one collection, filtered by one greater-than condition, ordered, paged. */
public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final String whereField;
    private final Object whereValue;
    private final String orderField;
    private final DocumentSnapshot after;

    Query(FirebaseFirestore firestore, String path, String whereField, Object whereValue, String orderField, DocumentSnapshot after) {
        this.firestore = firestore;
        this.path = path;
        this.whereField = whereField;
        this.whereValue = whereValue;
        this.orderField = orderField;
        this.after = after;
    }

    /**
     * Keeps one filter only: a second call replaces the first, where Firestore applies both.
     */
    public Query whereGreaterThan(String field, Object value) {
        return new Query(firestore, path, field, FirestoreData.encodeValue(value), orderField, after);
    }

    /**
     * A second call replaces the order, where Firestore adds it as a secondary order.
     */
    public Query orderBy(String field) {
        return new Query(firestore, path, whereField, whereValue, field, after);
    }

    public Query startAfter(DocumentSnapshot document) {
        return new Query(firestore, path, whereField, whereValue, orderField, document);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = run();
        return FirestoreData.done(new QuerySnapshot(documents, FirestoreData.changes(null, documents)));
    }

    /** The first event lists every matching document as ADDED; later ones carry the changes. */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.data.listenQuery(this, listener);
    }

    List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : firestore.data.children(path).entrySet()) {
            Map<String, Object> data = document.getValue();
            if (whereField != null && FirestoreData.compare(data.get(whereField), whereValue) <= 0) continue;
            documents.add(new QueryDocumentSnapshot(new DocumentReference(firestore, document.getKey()), data));
        }
        if (orderField != null) {
            documents.removeIf(d -> d.get(orderField) == null);
            documents.sort((a, b) -> compareOrder(a, b.get(orderField), b.getId()));
            // Without orderBy the cursor has no effect here, while Firestore pages by document ID.
            if (after != null) {
                documents.removeIf(d -> compareOrder(d, after.get(orderField), after.getId()) <= 0);
            }
        }
        return documents;
    }

    private int compareOrder(DocumentSnapshot document, Object value, String id) {
        int c = FirestoreData.compare(document.get(orderField), value);
        return c != 0 ? c : document.getId().compareTo(id);
    }
}
