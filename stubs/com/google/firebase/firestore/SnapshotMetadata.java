/* Part of the in-process cloud-database replacement (see FirebaseFirestore.java). */
package com.google.firebase.firestore;

/** Writes are applied at once, so no snapshot ever waits for the server. */
public final class SnapshotMetadata {
    public boolean hasPendingWrites() {
        return false;
    }
}
