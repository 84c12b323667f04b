/*
 * Edits one baby profile stored in Realm, or creates one when the intent has no userId.
 * loadUserData fills the fields from the intent. The options menu then offers save, and also
 * delete when an existing profile is open and more than one user exists. Saving writes the name,
 * birthday and gender in a Realm transaction, queues an upload through SyncManager and may make
 * the profile the current user in AppStatus. Deleting sets status 1, uploads that change, and only
 * after the upload succeeds removes the profile and its Entity rows locally. Both paths set
 * RESULT_OK and finish.
 */
package com.obnefen.milktime;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.PreferenceStore;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class UserInfoActivity extends BaseActivity {

    /**
     * defaultBirthDay is the loaded date or the current time; selectedBirthDay follows the picker
     * and is the value saveUser writes.
     */
    private Date defaultBirthDay, selectedBirthDay;
    private TextView nameText,birthDayText;
    private RadioButton boyRadioButton, girlRadioButton, otherRadioButton;
    private DateFormat dateFormat;
    private UserEntity userEntity;
    private PreferenceStore appStatusRepository;
    /**
     * Taken from the intent's userCount extra. It decides whether the delete item appears and
     * whether saving sets the current user.
     */
    private int userCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        ViewGroup container = findViewById(R.id.container);
        ((InitApplication) getApplication()).attachAdView(container, adListener);
        nameText = findViewById(R.id.nameText);
        birthDayText = findViewById(R.id.birthDay);
        boyRadioButton = findViewById(R.id.rb_boy);
        girlRadioButton = findViewById(R.id.rb_girl);
        otherRadioButton = findViewById(R.id.rb_other);

        // Formats the birthday as short date plus short time in the device locale.
        dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.SHORT,
                Locale.getDefault());

        // nameText is the only field whose focus toggles the keyboard and the ad banner.
        bindFocusListener(findViewById(R.id.focusView), nameText);
        getSupportActionBar().setTitle(getString(R.string.settingMenuBabyInfo));
        // Must run after the views and dateFormat are set, because it writes to both; it may also
        // finish the activity.
        loadUserData();

        birthDayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(birthDayPickerListener)
                        .setInitialDate(selectedBirthDay != null ? selectedBirthDay : defaultBirthDay)
                        .build()
                        .show();
            }
        });

    }

    private SlideDateTimeListener birthDayPickerListener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            // The label and the stored date are updated together, so the text shown matches what
            // saveUser writes.
            birthDayText.setText(dateFormat.format(date));
            selectedBirthDay = date;
        }
        @Override
        public void onDateTimeCancel() {
            //Nothing
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // For example, editing a profile with userCount 2 shows delete. A new profile, or a count
        // of 0 or 1, gets the save-only menu.
        if (userEntity != null && userCount > 1) {
            inflater.inflate(R.menu.menu_user_info_delete_save, menu);
        } else {
            inflater.inflate(R.menu.menu_user_info_save, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_delete) {
            showDeleteConfirmDialog();
            return true;
        } else if (id == R.id.menu_save) {
            saveUser();
            return true;
        } else if (id == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void showDeleteConfirmDialog() {

        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.DeleteData))
                .setMessage(getResources().getString(R.string.DeleteDataQuestion))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The profile is soft-deleted and the stored current user is cleared
                        // before finishing. The final local removal happens later, in the upload
                        // callback.
                        deleteUserData();
                        clearAppStatus();
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void deleteUserData() {
        realm.beginTransaction();
        // Status 1 marks the profile deleted. UserInfoListActivity lists only status 0, so it
        // drops out of the list at once, and synced false flags the change for upload.
        userEntity.setStatus(1);
        userEntity.setSynced(false);
        commitTransaction();

        // The status-1 record is uploaded first, and local rows are removed only after that
        // succeeds.
        syncManager.uploadBaby(userEntity, new SyncManager.SyncCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess() {
                try {
                    realm.beginTransaction();
                    syncManager.deleteBabyData(userEntity.getUserId(), null);
                    // Every Entity row with this userId is removed, then the profile itself, all
                    // in one transaction. A failure partway is rolled back by the catch block.
                    for (Entity entity : realm.where(Entity.class)
                            .equalTo("userId", userEntity.getUserId())
                            .findAll()) {
                        entity.deleteFromRealm();
                    }
                    userEntity.deleteFromRealm();
                    realm.commitTransaction();
                }catch (Exception e) {
                    // It cancels only when a transaction is still open, because beginTransaction
                    // itself may be what threw.
                    if (realm.isInTransaction()){
                        realm.cancelTransaction();
                    }
                    Toast.makeText(UserInfoActivity.this, R.string.deleteError, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception e) {
                // If the upload fails, the status-1 profile stays in Realm, hidden from the list
                // but not removed.
                Toast.makeText(UserInfoActivity.this, R.string.deleteError, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void clearAppStatus() {
        appStatusRepository = new PreferenceStore(getApplicationContext());
        AppStatus appStatus = appStatusRepository.getAppStatus();
        // Blanks the stored current user; UserInfoListActivity treats an empty id as no selection.
        // getAppStatus must return a stored status here.
        appStatus.setUserId("");
        appStatus.setUserBirthDay(null);
        appStatus.setUserName("");
        appStatusRepository.saveAppStatus(appStatus);
    }

    private void loadUserData() {
        Intent intent = getIntent();
        String userId = intent.getStringExtra("userId");
        userCount = intent.getIntExtra("userCount", 0);
        // Other is the default gender; a loaded profile overrides it below.
        otherRadioButton.setChecked(true);
        if (TextUtils.isEmpty(userId)) {
            userEntity = null;
        } else {
            userEntity = realm.where(UserEntity.class).equalTo("userId", userId).findFirst();
            // For an unknown id it shows a toast and finishes, but the method still continues with
            // userEntity null, so the fields get defaults.
            if (userEntity == null) {
                Toast.makeText(this, "データがありません", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        if (userEntity == null) {
            defaultBirthDay = new Date();
        } else {
            defaultBirthDay = userEntity.getBirthDay() != null ? userEntity.getBirthDay() : new Date();
            //名前をセット
            nameText.setText(userEntity.getName());

            // Gender codes are 0 boy, 1 girl and 2 other, the same mapping saveUser writes.
            switch (userEntity.getGender()) {
                case 0:
                    boyRadioButton.setChecked(true);
                    break;
                case 1:
                    girlRadioButton.setChecked(true);
                    break;
                case 2:
                    otherRadioButton.setChecked(true);
                    break;
                default:
                    //Nothing to do
            }

        }
        // The picker and label start from the loaded birthday, or from the current time for a new
        // profile or one with no birthday.
        selectedBirthDay = defaultBirthDay;
        birthDayText.setText(dateFormat.format(selectedBirthDay));
    }

    private void saveUser() {
        // An empty name blocks the save with a toast and writes nothing; only emptiness is
        // checked, so a name of spaces passes.
        if (nameText.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.message_input_name, Toast.LENGTH_SHORT).show();
            return;
        }
        realm.beginTransaction();
        if (userEntity == null) {
            // A new profile is created inside the open transaction and gets a random UUID as its
            // id.
            userEntity = realm.createObject(UserEntity.class);
            String userId = UUID.randomUUID().toString();
            userEntity.setUserId(userId);
        }
        userEntity.setName(nameText.getText().toString());
        userEntity.setBirthDay(selectedBirthDay);
        userEntity.setSynced(false);

        // Trace: boy checked gives 0; girl checked gives 2, then 1; other checked gives 2.
        int gender = 0;
        if (!boyRadioButton.isChecked()) {
            gender = 2;
        }
        if (girlRadioButton.isChecked()) {
            gender = 1;
        }
        userEntity.setGender(gender);

        // The upload is queued while the transaction is still open, before the commit.
        syncManager.uploadBaby(userEntity, null);
        commitTransaction();
        // Runs after the commit, so AppStatus receives the saved id, birthday and name.
        updateAppStatus();
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void updateAppStatus() {
        // Only when userCount is 0 does the saved profile become the current user. 0 is also the
        // value when the intent has no userCount extra.
        if (userCount == 0) {
            appStatusRepository = new PreferenceStore(getApplicationContext());
            AppStatus appStatus = appStatusRepository.getAppStatus();
            appStatus.setUserId(userEntity.getUserId());
            appStatus.setUserBirthDay(userEntity.getBirthDay());
            appStatus.setUserName(userEntity.getName());
            appStatusRepository.saveAppStatus(appStatus);
        }
    }
}
