/*
 * Edit screen for one excretion record: it either creates a new entity or edits an existing one
 * found by the "id" intent extra. onCreate binds the buttons first and then runs loadEntry, which
 * fills in the date, the memo and the selected type, so every button field must exist before
 * loadEntry or selectType runs. The four type buttons go through selectType, which stores the
 * chosen code and enables saving only for codes 2 to 5. Saving and the delete confirmation each
 * write inside one Realm transaction, hand the entity to syncManager, then finish with RESULT_OK.
 */
package com.obnefen.milktime;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * 排泄データの編集画面<br>
 */
public class EditPooPeeActivity extends BaseActivity
{
    /**
     * Short date and time format for the default locale; it is built in onCreate before loadEntry,
     * which formats the start date with it.
     */
    private DateFormat dateFormat;

    private TextView dateText;
    private TextView memoText;

    /**
     * Start time shown when the screen opened: the stored start time, or the current time for a
     * new record or one without a start time. The date picker falls back to it.
     */
    private Date originalDate;
    /**
     * Start time written by save; it starts equal to originalDate and is replaced whenever the
     * picker reports a date.
     */
    private Date selectedDate;
    /**
     * Chosen type code, -1 until a type is picked; save stores it as the poo/pee type.
     */
    private int selectedType;
    private ImageButton saveButton;
    private ImageButton deleteButton;
    private ImageButton cancelButton;
    /**
     * Record being edited; it stays null for a new record, which tells save to create one.
     */
    private Entity entity;


    private ImageButton pooButton;
    private ImageButton peeButton;
    private ImageButton pooPeeButton;
    private ImageButton noneButton;

    private SlideDateTimeListener dateListener =new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            // Looks up the same nameText view held in dateText, so the shown text and selectedDate
            // change together.
            TextView tv = (TextView) EditPooPeeActivity.this.findViewById(R.id.nameText);

            tv.setText(dateFormat.format(date));
            selectedDate = date;
        }

        @Override
        public void onDateTimeCancel() {

        }
    };

    // 2: poo, 3: pee, 4: poo + pee, 5: none
    private void selectType(int feedType)
    {
        // All four buttons are reset to their normal images before one is marked, so at most one
        // button shows the "disable" image that marks the current choice.
        int bgOriginal[]	= {R.drawable.poo,
                R.drawable.pee,R.drawable.poopee,R.drawable.poopeenoneori};
        pooButton.setBackgroundResource(bgOriginal[0]);
        peeButton.setBackgroundResource(bgOriginal[1]);
        pooPeeButton.setBackgroundResource(bgOriginal[2]);
        noneButton.setBackgroundResource(bgOriginal[3]);

        selectedType = feedType;
        boolean success = false;
        // For example, feedType 3 swaps only the pee button image and enables save; any code
        // outside 2 to 5, such as the initial -1, leaves every button unmarked and disables save.
        switch (feedType)
        {
            case 2:
                pooButton.setBackgroundResource(R.drawable.poodisable);
                success = true;
                break;
            case 3:
                peeButton.setBackgroundResource(R.drawable.peedisable);
                success = true;
                break;
            case 4:
                pooPeeButton.setBackgroundResource(R.drawable.poopeedisable);
                success = true;
                break;
            case 5:
                noneButton.setBackgroundResource(R.drawable.poopeenonedisable);
                success = true;
                break;
        }

        if (success)
        {
            saveButton.setEnabled(true);
        }
        else
        {
            saveButton.setEnabled(false);
        }
    }

    private void cancel()
    {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void confirmDelete()
    {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.DeleteData))
                .setMessage(getResources().getString(R.string.DeleteDataQuestion))
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Delete Realm object
                                realm.beginTransaction();
                                // Status 1 is set and uploaded before deleteFromRealm, because a
                                // deleted Realm object can no longer be read, so the upload is
                                // handed the record while it is still readable.
                                entity.setStatus(1);
                                syncManager.uploadRecord(entity);
                                entity.deleteFromRealm();
                                commitTransaction();

                                // Return status
                                Intent intent = new Intent();
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void loadEntry()
    {
        String id = getIntent().getStringExtra("id");

        // Reset so that a new record starts with no type chosen and save stays off until a type
        // button is pressed.
        selectedType = -1;
        // A missing or empty id means a new record: the current time is used, and the delete
        // button and its label are hidden because there is nothing to delete.
        if (TextUtils.isEmpty(id))
        {
            originalDate = new Date();
            selectedDate = originalDate;
            dateText.setText(dateFormat.format(originalDate));
            deleteButton.setVisibility(View.INVISIBLE);
            TextView tv = (TextView) findViewById(R.id.deleteText);
            tv.setVisibility(View.INVISIBLE);
            saveButton.setEnabled(false);
        }
        else
        {
            entity = realm.where(Entity.class)
                    .equalTo("id", id)
                    .findFirst();
            // An id with no matching record shows a short message and closes the screen; return
            // skips the rest of the loading.
            if (entity == null)
            {
                Toast.makeText(this, "データがありません", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            originalDate = entity.getStartTime() != null ? entity.getStartTime() : new Date();
            selectedDate = originalDate;
            dateText.setText(dateFormat.format(originalDate));
            memoText.setText(entity.getMemo() != null ? entity.getMemo() : "");

            // Only stored codes 2 to 5 are reflected in the buttons; any other value leaves
            // selectedType at -1, leaves the buttons unmarked and leaves the save button's state
            // untouched.
            switch (entity.getPooPeeType())
            {
                case 2:
                    selectType(2);
                    break;
                case 3:
                    selectType(3);
                    break;
                case 4:
                    selectType(4);
                    break;
                case 5:
                    selectType(5);
                    break;
            }
        }
    }

    private void save()
    {
        realm.beginTransaction();
        // A new record gets a random UUID, the current userId and type 4, the type this screen
        // writes for excretion entries.
        if (entity == null)
        {
            entity = realm.createObject(Entity.class);
            String uuid = UUID.randomUUID().toString();
            entity.realmSet$id(uuid);
            entity.setUserId(userId);
            entity.setType(4);
        }
        entity.setStartTime(selectedDate);
        // The end time is the moment of saving, not a time derived from the picked start.
        entity.setEndTime(new Date());
        entity.setPooPeeType(selectedType);
        entity.setMemo(memoText.getText().toString());
        entity.setSynced(false); // 同期のフラグ）trueはもうSyncしました。falseはまだ同期に送られていません。
        // The record is marked unsynced and handed to syncManager inside the same transaction that
        // commitTransaction closes.
        syncManager.uploadRecord(entity);
        commitTransaction();
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);

        finish();
    }

    private void bindButtons()
    {
        // Each listener only forwards to a method of this class; the four type buttons pass the
        // codes 2, 3, 4 and 5 to selectType.
        saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                save();
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                confirmDelete();
            }
        });

        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                cancel();
            }
        });

        pooButton = (ImageButton) findViewById(R.id.pooButton);
        pooButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                selectType(2);
            }
        });

        peeButton = (ImageButton) findViewById(R.id.peeButton);
        peeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                selectType(3);
            }
        });

        pooPeeButton = (ImageButton) findViewById(R.id.pooPeeButton);
        pooPeeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                selectType(4);
            }
        });

        noneButton = (ImageButton) findViewById(R.id.noneButton);
        noneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                selectType(5);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_poopee);

        ViewGroup adContainer = (ViewGroup) findViewById(R.id.container);
        InitApplication application = (InitApplication) getApplication();
        application.attachAdView(adContainer, adListener);

        View focusView = findViewById(R.id.focusView);
        memoText = (EditText) findViewById(R.id.editText);
        bindFocusListener(focusView, memoText);
        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        dateText = (CustomTextView) findViewById(R.id.nameText);

        // bindButtons must run before loadEntry, because loadEntry and the selectType calls it
        // makes use the button fields.
        bindButtons();
        loadEntry();

        // The picker opens on selectedDate, or on originalDate when that is null, and reports back
        // through dateListener.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SlideDateTimePicker.Builder builder  = new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateListener)
                        .setInitialDate(selectedDate != null ? selectedDate : originalDate);
                builder.build().show();
            }
        });

        PreferenceStore store = new PreferenceStore(this);
        MilkTimerPref pref = store.getMilkTimerPref();

        // 開始フラグをリセットする
        pref.setPoopeeStart(false);
        store.saveMilkTimerPref(pref);
    }

}
