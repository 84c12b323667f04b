package com.obnefen.milktime;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.obnefen.milktime.manager.SyncManager;

/**
 * Robolectric runs this in place of InitApplication (the Test prefix). One JVM runs every test,
 * so the singletons that the app keeps for its whole process start afresh for each test.
 */
public class TestInitApplication extends InitApplication {
    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field instance = SyncManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field running = SyncManager.class.getDeclaredField("syncRunning");
            running.setAccessible(true);
            running.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        MainActivity.pendingNotification = false;
        super.onCreate();
    }
}
