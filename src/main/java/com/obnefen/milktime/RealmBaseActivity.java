/*
 * Adds a Realm instance and the current user's id and name to BrightnessActivity. onCreate opens
 * the default Realm after the parent's setup and reads the user from the saved app status.
 * onDestroy closes that Realm.
 */
package com.obnefen.milktime;

import android.os.Bundle;

import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.module.PreferenceStore;

import io.realm.Realm;

public class RealmBaseActivity extends BrightnessActivity {
    private PreferenceStore appStatusManager;
    protected Realm realm;
    public String userName;
    public String userId;

    /**
     * The caller must already have begun a transaction on realm, or Realm throws.
     */
    protected void commitTransaction() {
        realm.commitTransaction();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        realm = Realm.getDefaultInstance();

        appStatusManager = new PreferenceStore(getApplicationContext());
        AppStatus appStatus = appStatusManager.getAppStatus();
        userName = appStatus.getUserName();
        userId = appStatus.getUserId();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }


}
