/* Part of the in-process cloud-database replacement (see FirebaseFirestore.java). */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
