/*
 * Edits a milk record, either new or found by the "id" intent extra. It holds a start time, a
 * duration in minutes, an amount, a milking or formula choice and a memo. onCreate binds views and
 * buttons, then loadEntry fills startDate and milkTime, which the date picker and
 * onValueRangeChanged update. saveEntry writes them, with a type taken from the radio choice,
 * inside a Realm transaction, then calls syncManager and finishes with RESULT_OK. Save and delete
 * both reschedule the alarm from startDate afterwards, and the amount label follows the unit
 * setting read from PreferenceStore.
 */
package com.obnefen.milktime;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.CustomRadioButton;
import com.obnefen.milktime.module.FeedingHelper;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.TimeUtils;
import com.obnefen.milktime.module.UnitConverter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import io.realm.RealmQuery;

/**
 * ミルク記録画面
 */
public class EditMilkActivity extends BaseActivity {

    private DateFormat dateFormat;

    private Entity entity;
    // 編集画面を開いたときの日付 (新規追加のときこの日付で追加)
    private Date initialDate;
    private Date startDate;

    // 搾乳した時間
    private int milkTime;

    private TextView nameView;
    private TextView endTimeView;
    private TextView memoEdit;
    private RadioButton milkingRadio;
    private RadioButton formulaRadio;
    private TextView amountLabel;
    private TextView amountEdit;

    private ImageButton saveButton;
    private ImageButton deleteButton;
    private ImageButton cancelButton;


    private void bindButtons() {
        saveButton = (ImageButton)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry();
                // finish() inside saveEntry does not end this handler, so the alarm is scheduled
                // with the startDate just saved.
                scheduleAlarm(false);
            }
        });

        deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 確認ダイアログを表示
                confirmDelete();
            }
        });

        cancelButton = (ImageButton)findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEdit();
            }
        });
    }

    private void cancelEdit() {
        Intent intent = new Intent();

        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.DeleteData));
        builder.setMessage(getResources().getString(R.string.DeleteDataQuestion));

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                realm.beginTransaction();

                // 一度同期済みのデータため、同期するために削除フラグをセットする
                entity.setStatus(1);
                // Must come before deleteFromRealm, after which the managed record can no longer
                // be read.
                syncManager.uploadRecord(entity);

                // ローカルから削除する
                entity.deleteFromRealm();
                commitTransaction();
                // Called only after the commit, with delete=true and the removed record's start.
                scheduleAlarm(true);

                Intent intent = new Intent();

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void loadEntry() {
        String id = getIntent().getStringExtra("id");

        if (TextUtils.isEmpty(id)) {
            initialDate = startDate = new Date();
            nameView.setText(dateFormat.format(startDate));

            // 新規の場合は削除できない
            deleteButton.setVisibility(View.INVISIBLE);
            TextView deleteText = (TextView)findViewById(R.id.deleteText);
            deleteText.setVisibility(View.INVISIBLE);

            // 分のどちらかのデータがないと保存できない
            saveButton.setEnabled(false);
        } else {
            // An existing record skips the save-disabling above, so it can be saved without
            // choosing a new duration.
            RealmQuery<Entity> query = realm.where(Entity.class).equalTo("id", id);
            entity = query.findFirst();
            // An id that no longer matches a record closes the screen.
            if (entity == null) {
                cancelEdit();
                return;
            }

            if (entity.getStartTime() != null) {
                initialDate = entity.getStartTime();
            } else {
                initialDate = new Date();
            }

            startDate = entity.getStartTime();
            nameView.setText(dateFormat.format(initialDate));
            memoEdit.setText((entity.getMemo() != null) ? entity.getMemo() : "");

            milkTime = entity.getMilkTime();

            endTimeView.setText(TimeUtils.formatMinutes(this, milkTime));
            amountEdit.setText(String.valueOf(entity.getAmount()));

            // Type 1 checks formula and type 2 checks milking. Any other type checks neither
            // radio.
            switch (entity.getType()) {
                case 1: // ミルク
                    formulaRadio.setChecked(true);
                    break;
                case 2: // 搾乳
                    milkingRadio.setChecked(true);
                    break;
            }
        }
    }

    private void saveEntry() {

        realm.beginTransaction();
        if (entity == null) {
            entity = realm.createObject(Entity.class);

            String uuid = UUID.randomUUID().toString();
            entity.realmSet$id(uuid);
            entity.setUserId(userId);
        }

        // Type follows the radio on every save: milking checked gives 2, while formula checked or
        // neither checked gives 1. An existing record loaded with another type is therefore
        // rewritten as 1.
        if (milkingRadio.isChecked()) {
            entity.setType(2);
        } else {
            entity.setType(1);
        }

        entity.setStartTime(startDate);
        // Every record saved here gets the fixed root value "2", whichever type was chosen.
        entity.setRootBreastFeeding(String.valueOf(2));
        // milkTime goes into the same addTime argument slot where the breastfeeding screen passes
        // its summed minutes. A 20-minute feed starting at 10:00 is handled like 20 minutes on one
        // side.
        entity.setEndTime(TimeUtils.addTime(startDate, 0, milkTime, 0));
        entity.setMilkTime(milkTime);

        entity.setMemo(memoEdit.getText().toString());
        // Empty input, or text that is no number, is saved as 0.
        float amount = UnitConverter.parseNumber(amountEdit.getText());
        entity.setAmount(amount);

        // The record is marked unsynced before the upload call, and both happen inside the open
        // transaction.
        entity.setSynced(false);
        syncManager.uploadRecord(entity);
        commitTransaction();

        Intent intent = new Intent();

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onValueRangeChanged(int domainType, int duration) {
        // domainType is ignored. The only duration picker opens with 0, and any value it reports
        // replaces milkTime.
        endTimeView.setText(TimeUtils.formatMinutes(this, duration));
        milkTime = duration;

        // 記録が0分超えのとき、保存できるようにする
        if (milkTime > 0) {
            // Only ever enabled here. Choosing 0 after a positive duration leaves saving allowed.
            saveButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_milk);
        ViewGroup container = (ViewGroup)findViewById(R.id.container);
        ((InitApplication)getApplication()).attachAdView(container, adListener);

        View focusView = findViewById(R.id.focusView);
        memoEdit = (EditText)findViewById(R.id.editText);
        // Must be assigned before loadEntry, which writes the stored amount into it.
        amountEdit = (TextView)findViewById(R.id.leftAmountText);
        amountLabel = (TextView)findViewById(R.id.textLeftAmountLabel);

        List<View> editViewList = new ArrayList<>();
        editViewList.add(memoEdit);
        editViewList.add(amountEdit);
        // Both editable fields share the focus handling tied to focusView.
        bindFocusListeners(focusView, editViewList);

        dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        milkingRadio = (CustomRadioButton)findViewById(R.id.rb_milking);
        formulaRadio = (CustomRadioButton)findViewById(R.id.rb_formula);
        endTimeView = (CustomTextView)findViewById(R.id.endTimeText);
        nameView = (CustomTextView)findViewById(R.id.nameText);

        // bindButtons must precede loadEntry, which hides the delete button and disables save for
        // a new record.
        bindButtons();
        loadEntry();

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateListener)
                        .setInitialDate((startDate != null) ? startDate : initialDate)
                        .setMaxDate(new Date())
                        .build()
                        .show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens with the current milkTime and domain 0, and onValueRangeChanged writes
                // back to the same view and field.
                DialogFragment f = TimePickerDialogFragment.newTime(getApplication(),
                        0, milkTime);
                f.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlarmDialogTheme);
                f.show(getFragmentManager(), "edit_breastfeeding");
            }
        });

        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
        MilkTimerPref pref = preferenceStore.getMilkTimerPref();
        // This runs after loadEntry and only changes the label; the shown amount is not converted
        // here.
        amountLabel.setText(FeedingHelper.getAmountLabel(this, pref.getSettingUnitDisplay()));

    }

    private SlideDateTimeListener dateListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            // Do something with the date chosen by the user
            TextView textView = (TextView)findViewById(R.id.nameText);
            textView.setText(dateFormat.format(date));

            // Only the field and text change; the stored record is written by saveEntry.
            startDate = date;
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel()
        {
        }
    };

    private void scheduleAlarm(boolean delete) {
        // Passes 2 whatever type the record was saved with, together with startDate, the delete
        // flag and the activity's realm.
        AlarmScheduler scheduler = new AlarmScheduler(getApplicationContext());

        // todo 強制的にミルクアラーム
        scheduler.scheduleAlarm(2, startDate, delete, realm);
    }

}
