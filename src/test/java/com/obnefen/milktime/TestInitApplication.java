package com.obnefen.milktime;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.widget.AppWidget;
import com.obnefen.milktime.widget.AppWidgetSmall;

/**
 * Robolectric runs this in place of InitApplication (the Test prefix). One JVM runs every test,
 * so the singletons that the app keeps for its whole process start afresh for each test.
 */
public class TestInitApplication extends InitApplication {
    @Override
    public void onCreate() {
        reset(SyncManager.class, "instance", null);
        reset(SyncManager.class, "syncRunning", false);
        reset(AppWidget.class, "store", null);
        reset(AppWidget.class, "clickAllowed", true);
        reset(AppWidgetSmall.class, "store", null);
        reset(AppWidgetSmall.class, "clickAllowed", true);
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        MainActivity.pendingNotification = false;
        super.onCreate();
    }

    private static void reset(Class<?> owner, String field, Object value) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
