/*
 * Edits one sleep record, either a new one or an existing record whose id arrives as the intent
 * extra "id". onCreate binds the views and buttons, then loadEntity fills startTime, endTime and
 * both time labels. A single dateTimeListener applies whatever the picker returns, and uses
 * isPickingStart to know which label was tapped. Saving and deleting each run inside a Realm
 * transaction, hand the record to syncManager, commit, then finish with RESULT_OK, while
 * cancelling finishes with RESULT_CANCELED.
 */
package com.obnefen.milktime;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.PreferenceStore;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class EditSleepActivity extends BaseActivity {
    /**
     * Start shown in the start label and used as the start picker's fallback; once loadEntity has
     * run it is never null, unlike startTime, which can stay null for a stored record without a
     * start.
     */
    private Date initialStartTime;
    private Date startTime;
    private Date endTime;
    /**
     * End time the end picker opens at when endTime is null.
     */
    private Date defaultEndTime;
    private ImageButton saveButton;
    private ImageButton cancelButton;
    private ImageButton deleteButton;
    private Entity entity;
    private TextView memoEditText;
    private TextView startTimeText;
    private TextView endTimeText;
    /**
     * Set by whichever label was tapped just before the picker opens, because one listener serves
     * both pickers.
     */
    private boolean isPickingStart = false;
    private DateFormat dateFormat;

    private void cancelEditing() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private void confirmDelete() {

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.DeleteData))
                .setMessage(getResources().getString(R.string.DeleteDataQuestion))
                .setPositiveButton("OK", (dialog, which) -> {
                    // Status is set before uploadRecord so the uploaded copy carries it, and the
                    // object is removed from Realm only afterwards, since a deleted Realm object
                    // can no longer be read.
                    realm.beginTransaction();
                    entity.setStatus(1);
                    syncManager.uploadRecord(entity);
                    entity.deleteFromRealm();
                    commitTransaction();

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void loadEntity() {
        String id = getIntent().getStringExtra("id");
        // No id means a new record: both times start at the same moment, so end equals start, and
        // the delete controls are hidden because nothing is stored yet.
        if(TextUtils.isEmpty(id)){
            initialStartTime = new Date();
            defaultEndTime = initialStartTime;
            startTime = initialStartTime;
            startTimeText.setText(dateFormat.format(initialStartTime));
            endTime = defaultEndTime;
            endTimeText.setText(dateFormat.format(endTime));
            deleteButton.setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.deleteText)).setVisibility(View.INVISIBLE);

            return;
        }
        entity =  realm.where(Entity.class).equalTo("id", id).findFirst();
        // An id with no matching stored record shows a short toast and closes the screen without
        // setting a result.
        if (entity == null) {
            Toast.makeText(this, "データがありません", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Only the picker's fallback is defaulted to now. startTime itself stays whatever the
        // record holds; a missing end time falls back to the start shown, as for a new record.
        initialStartTime = entity.getStartTime() != null ? entity.getStartTime(): new Date();
        startTime = entity.getStartTime();
        // A record with start 22:00 and no end gets 22:00 as its end, both for the label and for
        // saving.
        defaultEndTime = endTime = entity.getEndTime() != null ? entity.getEndTime() : initialStartTime;
        startTimeText.setText(dateFormat.format(initialStartTime));
        endTimeText.setText(dateFormat.format(endTime));
        memoEditText.setText(entity.getMemo() != null ? entity.getMemo() : "");
    }


    private void saveEntity() {
        realm.beginTransaction();

        // entity is null only for a new record, so the object, its random UUID id, the user and
        // type 3 are set just once; editing keeps them.
        if (entity == null) {
            entity = realm.createObject(Entity.class);
            String id = UUID.randomUUID().toString();
            entity.realmSet$id(id);
            entity.setUserId(userId);
            entity.setType(3);
        }

        entity.setStartTime(startTime);
        entity.setEndTime(endTime);
        entity.setMemo(memoEditText.getText().toString());
        // The record is flagged as unsynced before the upload call, inside the same transaction as
        // the field changes.
        entity.setSynced(false);

        syncManager.uploadRecord(entity);
        commitTransaction();

        setResult(RESULT_OK, new Intent());
        finish();
    }


    private void setupButtons() {

        saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveEntity();
            }
        });


        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmDelete();
            }
        });

        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelEditing();

            }
        });

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_sleep);

        ((InitApplication) getApplication()).attachAdView( findViewById(R.id.container), this.adListener);

        View focusView = findViewById(R.id.focusView);
        memoEditText = (EditText) findViewById(R.id.editText);
        bindFocusListener(focusView, memoEditText);

        // Must be built before loadEntity, which formats both times with it.
        dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, Locale.getDefault());
        startTimeText = (CustomTextView) findViewById(R.id.nameText);
        endTimeText = (CustomTextView) findViewById(R.id.endTimeText);
        // Must run before loadEntity, which hides deleteButton for a new record and needs the
        // field assigned.
        setupButtons();
        loadEntity();
        startTimeText.setOnClickListener( v ->{
            isPickingStart = true;
            // Opens at the current start, or at initialStartTime when the stored record had none.
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
                    .setListener(dateTimeListener)
                    .setInitialDate(startTime != null ? startTime : initialStartTime)
                    .build()
                    .show();
        });
        endTimeText.setOnClickListener( v ->{
            isPickingStart = false;
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
                    .setListener(dateTimeListener)
                    .setInitialDate(endTime != null ? endTime : defaultEndTime)
                    .build()
                    .show();
        });

        // Each opening of this screen clears the sleep-start flag in the stored timer preferences.
        PreferenceStore preferenceStore = new PreferenceStore(this);
        MilkTimerPref pref = preferenceStore.getMilkTimerPref();
        pref.setSleepStart(false);
        preferenceStore.saveMilkTimerPref(pref);
    }

    // Applies the picked date and keeps the end time from falling before the start time.
    private SlideDateTimeListener dateTimeListener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            if(isPickingStart) {
                ((TextView) findViewById(R.id.nameText)).setText(dateFormat.format(date));
                EditSleepActivity.this.startTime = date;
                // Pushes the end forward when the new start passes it: with end 21:00, picking
                // start 22:00 sets the end to 22:00 too.
                if( EditSleepActivity.this.startTime.after(EditSleepActivity.this.endTime)){

                    EditSleepActivity.this.endTime = EditSleepActivity.this.startTime;
                    EditSleepActivity.this.endTimeText.setText(dateFormat.format(endTime));
                }
            }else{
                ((TextView) findViewById(R.id.endTimeText)).setText(dateFormat.format(date));
                EditSleepActivity.this.endTime = date;
                // The picked date is shown first and then replaced: with start 22:00, picking end
                // 21:00 sets the end and its label to 22:00.
                if( EditSleepActivity.this.endTime.before(EditSleepActivity.this.startTime)){

                    EditSleepActivity.this.endTime = EditSleepActivity.this.startTime;
                    EditSleepActivity.this.endTimeText.setText(dateFormat.format(endTime));
                }
            }

        }

        @Override
        public void onDateTimeCancel() {

        }
    };



}
