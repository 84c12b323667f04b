/*
 * Edits one breastfeeding record, either new or found by the "id" intent extra, with a start time,
 * minutes on each side, which side came first and a memo. onCreate binds the views, then
 * bindButtons, then loadEntry, which fills startDate, leftMinutes and rightMinutes. The date
 * picker and onValueRangeChanged keep those fields current. saveEntry writes them inside a Realm
 * transaction, passes the record to syncManager and finishes with RESULT_OK. Saving and deleting
 * both reschedule the alarm from startDate afterwards.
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
import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.FeedingHelper;
import com.obnefen.milktime.module.CustomRadioButton;
import com.obnefen.milktime.module.TimeUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import io.realm.RealmQuery;

/**
 * 母乳記録画面
 */
public class EditBreastFeedingActivity extends BaseActivity {

    private DateFormat dateFormat;

    /**
     * Null until loadEntry finds a record by id; saveEntry creates one while it is still null, so
     * null means a new record.
     */
    private Entity entity;
    // 編集画面を開いたときの日付 (新規追加のときこの日付で追加)
    private Date initialDate;
    /**
     * The start time that gets saved. For an existing record with no start time it stays null
     * while the screen shows initialDate.
     */
    private Date startDate;

    /**
     * Set by loadEntry and onValueRangeChanged; saveEntry stores both and also uses their sum for
     * the end time.
     */
    private int leftMinutes;
    private int rightMinutes;

    private TextView nameView;
    private TextView endTimeView;
    private TextView nursingTimeView;

    private TextView memoEdit;
    private RadioButton leftRadio;
    private RadioButton rightRadio;

    private ImageButton saveButton;
    private ImageButton deleteButton;
    private ImageButton cancelButton;


    private void bindButtons() {
        saveButton = (ImageButton)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() inside saveEntry only queues closing, so scheduleAlarm still runs next
                // and reads the startDate just saved.
                saveEntry();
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
                // The flag and the upload must come before deleteFromRealm, because Realm makes a
                // deleted managed object unreadable.
                realm.beginTransaction();

                // 一度同期済みのデータため、同期するために削除フラグをセットする
                entity.setStatus(1);
                syncManager.uploadRecord(entity);

                // ローカルから削除する
                entity.deleteFromRealm();
                commitTransaction();
                // Runs only after the commit, with delete=true and the startDate of the removed
                // record.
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

        // A missing or empty id means a new record that starts now and has no record to delete.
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
            // The record stays managed by the activity's realm, so the setters in saveEntry change
            // it in place inside the transaction.
            RealmQuery<Entity> query = realm.where(Entity.class).equalTo("id", id);
            entity = query.findFirst();

            if (entity.getStartTime() != null) {
                initialDate = entity.getStartTime();
            } else {
                initialDate = new Date();
            }

            startDate = entity.getStartTime();
            nameView.setText(dateFormat.format(initialDate));
            memoEdit.setText((entity.getMemo() != null) ? entity.getMemo() : "");

            leftMinutes = entity.getLeftTime();
            rightMinutes = entity.getRightTime();

            endTimeView.setText(TimeUtils.formatMinutes(this, leftMinutes));
            nursingTimeView.setText(TimeUtils.formatMinutes(this, rightMinutes));

            // Built from the stored root value and the record type. A result of 0 checks the left
            // radio and 1 checks the right; any other value leaves both radios as the layout set
            // them.
            int feedType = FeedingHelper.getFirstEntryType(entity.getRootBreastFeeding(), entity.getType());
            switch (feedType) {
                case 0: // left
                    leftRadio.setChecked(true);
                    break;
                case 1: // right
                    rightRadio.setChecked(true);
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
            // Only new records get type 0; an existing record keeps its type.
            entity.setType(0);
        }

        entity.setStartTime(startDate);
        // 左右すべて飲んだ時間を加算したものを終了時間とする
        entity.setEndTime(TimeUtils.addTime(startDate, 0, leftMinutes + rightMinutes, 0));
        // Raw minutes are stored per side, and the order value below is built from the left radio
        // and these same two counts.
        entity.setLeftTime(leftMinutes);
        entity.setRightTime(rightMinutes);

        // 飲んだ順番指定を作成する
        entity.setRootBreastFeeding(FeedingHelper.buildEntryList(leftRadio.isChecked(), leftMinutes, rightMinutes));

        entity.setMemo(memoEdit.getText().toString());
        entity.setSynced(false);
        syncManager.uploadRecord(entity);
        commitTransaction();

        Intent intent = new Intent();

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onValueRangeChanged(int domainType, int duration) {
        // domainType matches the second argument the duration views pass to
        // TimePickerDialogFragment.newTime: 0 from endTimeView for the left side and 1 from
        // nursingTimeView for the right. Any other value changes nothing but still reaches the
        // check below.
        switch (domainType) {
            case 0:
                endTimeView.setText(TimeUtils.formatMinutes(this, duration));
                leftMinutes = duration;
                break;
            case 1:
                nursingTimeView.setText(TimeUtils.formatMinutes(this, duration));
                rightMinutes = duration;
                break;
        }

        // どちらかが0分越えのとき、保存できるようにする
        if (leftMinutes > 0 || rightMinutes > 0) {
            // The button is only ever enabled here, never disabled. Setting the left side to 5 and
            // then back to 0 still leaves saving allowed.
            saveButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_breastfeeding);
        ViewGroup container = (ViewGroup)findViewById(R.id.container);
        ((InitApplication)getApplication()).attachAdView(container, adListener);

        View focusView = findViewById(R.id.focusView);
        memoEdit = (EditText)findViewById(R.id.editText);
        bindFocusListener(focusView, memoEdit);

        dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        leftRadio = (CustomRadioButton)findViewById(R.id.rb_left);
        rightRadio = (CustomRadioButton)findViewById(R.id.rb_right);
        endTimeView = (CustomTextView)findViewById(R.id.endTimeText);
        nursingTimeView = (CustomTextView)findViewById(R.id.nursingTimeText);
        nameView = (CustomTextView)findViewById(R.id.nameText);

        // bindButtons must run before loadEntry, which hides deleteButton and disables saveButton
        // for a new record. The views assigned above must also exist before loadEntry writes into
        // them.
        bindButtons();
        loadEntry();
        
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the saved start, or the shown date when that is null. The
                // max date stops a start later than the moment the picker opens.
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
                // Opens with the current left minutes and domain 0. Case 0 of onValueRangeChanged
                // updates this same view and field.
                DialogFragment f = TimePickerDialogFragment.newTime(getApplication(),
                        0, leftMinutes);
                f.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlarmDialogTheme);
                f.show(getFragmentManager(), "edit_breastfeeding");
            }
        });

        nursingTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment f = TimePickerDialogFragment.newTime(getApplication(),
                        1, rightMinutes);
                f.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlarmDialogTheme);
                f.show(getFragmentManager(), "edit_breastfeeding");
            }
        });
    }

    private SlideDateTimeListener dateListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            // Do something with the date chosen by the user
            TextView textView = (TextView)findViewById(R.id.nameText);
            // Only the shown text and startDate change; the stored record is untouched until
            // saveEntry.
            textView.setText(dateFormat.format(date));

            startDate = date;
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel()
        {
        }
    };

    private void scheduleAlarm(boolean delete) {
        AlarmScheduler scheduler = new AlarmScheduler(getApplicationContext());
        // Builds a new AlarmScheduler on each call and passes startDate, the delete flag and the
        // activity's realm.
        scheduler.scheduleAlarm(0, startDate, delete, realm);
    }
}
