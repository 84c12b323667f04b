/*
 * Stand-in for the app's callable cloud functions, run in-process against the cloud-database
 * replacement (see firestore/FirebaseFirestore.java). deleteBabyData removes the signed-in user's
 * baby document with all its records.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    public static class HttpsCallableReference {
        private final String name;

        HttpsCallableReference(String name) {
            this.name = name;
        }

        public Task<HttpsCallableResult> call(Object data) {
            TaskCompletionSource<HttpsCallableResult> result = new TaskCompletionSource<>();
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                result.setException(new IllegalStateException("UNAUTHENTICATED"));
            } else if (!"deleteBabyData".equals(name) || !(data instanceof Map) || ((Map<?, ?>) data).get("babyId") == null) {
                result.setException(new IllegalArgumentException("NOT_FOUND or INVALID_ARGUMENT: " + name));
            } else {
                DocumentReference baby = FirebaseFirestore.getInstance().collection("users").document(user.getUid())
                        .collection("babies").document((String) ((Map<?, ?>) data).get("babyId"));
                for (DocumentSnapshot record : baby.collection("records").get().getResult()) {
                    record.getReference().delete();
                }
                baby.delete();
                result.setResult(new HttpsCallableResult());
            }
            return result.getTask();
        }
    }

    public static class HttpsCallableResult {
    }
}
