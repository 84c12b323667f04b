/*
 * In-process replacement of the cloud database (Cloud Firestore is not served): documents kept in
 * memory for as long as the process lives, with the queries, batches, server timestamps and
 * snapshot listeners the app uses. Results and listener events arrive on the main thread.
 */
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    final FirestoreData data = new FirestoreData();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public void setFirestoreSettings(FirebaseFirestoreSettings settings) {
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }
}
