/* Part of the in-process cloud-database replacement (see FirebaseFirestore.java). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(firestore, path + "/" + name);
    }

    public Task<DocumentSnapshot> get() {
        return FirestoreData.done(firestore.data.snapshot(this));
    }

    /** Replaces the whole document. */
    public Task<Void> set(Object value) {
        firestore.data.write(path, FirestoreData.encode(value), false);
        return FirestoreData.done(null);
    }

    /** Fails when the document does not exist. */
    public Task<Void> update(Map<String, Object> fields) {
        if (!firestore.data.exists(path)) {
            return FirestoreData.failed(new FirebaseFirestoreException("NOT_FOUND: " + path));
        }
        firestore.data.write(path, FirestoreData.encode(fields), true);
        return FirestoreData.done(null);
    }

    public Task<Void> delete() {
        firestore.data.delete(path);
        return FirestoreData.done(null);
    }

    /** The first event is the document as it is now; another follows each change to it. */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.data.listen(() -> firestore.data.snapshot(this), listener);
    }
}
