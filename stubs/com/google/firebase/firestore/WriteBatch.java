/* Part of the in-process cloud-database replacement (see FirebaseFirestore.java). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Writes applied together at commit. */
public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<Object[]> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference reference, Object value, SetOptions options) {
        writes.add(new Object[]{reference.path, FirestoreData.encode(value), options != null});
        return this;
    }

    @SuppressWarnings("unchecked")
    public Task<Void> commit() {
        // A second commit passes the same writes again; Firestore throws IllegalStateException
        // instead.
        firestore.data.writeAll(writes);
        return FirestoreData.done(null);
    }
}
