/*
 * Edits a memo-style record whose start and end are both picked as date-times. The record type
 * comes from the intent, and a walk look is applied for type 14. onCreate reads the type in
 * applyTypeStyle, binds the buttons, then loadEntry fills startDate and endDate. One shared
 * dateListener updates those dates, using pickingStart to know which picker opened it. saveEntry
 * writes the times and memo in a Realm transaction, setting the type only for new records, then
 * calls syncManager and finishes with RESULT_OK. Unlike the feeding screens, no alarm is scheduled
 * here.
 */
package com.obnefen.milktime;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.utils.DpUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import io.realm.RealmQuery;

/**
 * メモ記録画面
 */
public class EditMemoActivity extends BaseActivity {

    private DateFormat dateFormat;

    private Entity entity;
    // 編集画面を開いたときの日付 (新規追加のときこの日付で追加)
    private Date initialStartDate;
    private Date startDate;
    /**
     * A new record's start and end begin at the same moment. The listener keeps endDate from
     * falling before startDate.
     */
    private Date initialEndDate;
    private Date endDate;

    private TextView nameView;
    private TextView endTimeView;
    private TextView memoEdit;

    private ImageButton saveButton;
    private ImageButton deleteButton;
    private ImageButton cancelButton;

    // 日付選択のイベントでどちらの値を操作するかを判定
    private boolean pickingStart = false;
    /**
     * Read by applyTypeStyle and applied only when saveEntry creates a record.
     */
    private int type;


    private void bindButtons() {
        saveButton = (ImageButton)findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEntry();
            }
        });

        deleteButton = (ImageButton)findViewById(R.id.deleteButton);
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
                // Must precede deleteFromRealm, after which Realm no longer allows reading the
                // managed object.
                syncManager.uploadRecord(entity);

                // ローカルから削除する
                entity.deleteFromRealm();
                commitTransaction();

                Intent intent = new Intent();

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * idが一致するデータを取得
     */
    private void loadEntry() {
        String id = getIntent().getStringExtra("id");

        // A missing or empty id starts a new record with start and end both now and hides delete.
        if (TextUtils.isEmpty(id)) {
            initialStartDate = startDate = new Date();
            initialEndDate = endDate = startDate;
            nameView.setText(dateFormat.format(startDate));
            endTimeView.setText(dateFormat.format(endDate));

            // 新規の場合は削除できない
            deleteButton.setVisibility(View.INVISIBLE);
            TextView deleteText = (TextView)findViewById(R.id.deleteText);
            deleteText.setVisibility(View.INVISIBLE);
        } else {
            RealmQuery<Entity> query = realm.where(Entity.class).equalTo("id", id);
            entity = query.findFirst();

            if (entity != null) {
                if (entity.getStartTime() != null) {
                    initialStartDate = entity.getStartTime();
                } else {
                    initialStartDate = new Date();
                }
            } else {
                // finish() does not stop the method itself; the return keeps the code below from
                // reading a null entity.
                Toast.makeText(this, "データがありません", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // This may be null while the view shows initialStartDate; the start picker then opens
            // at initialStartDate.
            startDate = entity.getStartTime();

            // A missing end time falls back to the start shown, as for a new record.
            initialEndDate = endDate = (entity.getEndTime() != null) ? entity.getEndTime() : initialStartDate;

            nameView.setText(dateFormat.format(initialStartDate));
            endTimeView.setText(dateFormat.format(endDate));
            memoEdit.setText((entity.getMemo() != null) ? entity.getMemo() : "");
        }
    }

    /**
     * データを保存
     */
    private void saveEntry() {

        realm.beginTransaction();
        if (entity == null) {
            entity = realm.createObject(Entity.class);

            String uuid = UUID.randomUUID().toString();
            entity.realmSet$id(uuid);
            entity.setUserId(userId);
            // Set only on creation, so editing never changes a record's type even if the intent
            // carries another one.
            entity.setType(type);
        }

        // Both dates are saved as picked. The pickers on this screen set no max date, so future
        // times are allowed.
        entity.setStartTime(startDate);
        entity.setEndTime(endDate);
        entity.setMemo(memoEdit.getText().toString());
        entity.setSynced(false);
        syncManager.uploadRecord(entity);
        commitTransaction();

        Intent intent = new Intent();

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * onCreate時に画面を作成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_memo);
        ViewGroup container = (ViewGroup)findViewById(R.id.container);
        ((InitApplication)getApplication()).attachAdView(container, adListener);

        View focusView = findViewById(R.id.focusView);

        memoEdit = (EditText)findViewById(R.id.editText);
        bindFocusListener(focusView, memoEdit);

        dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

        // Must run before any save so that type is set. It looks up its own views and does not
        // rely on the fields assigned below.
        applyTypeStyle();

        nameView = (CustomTextView)findViewById(R.id.nameText);
        endTimeView = (CustomTextView)findViewById(R.id.endTimeText);

        bindButtons();
        loadEntry();

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the picker shows so that the shared listener writes to the start.
                pickingStart = true;

                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateListener)
                        .setInitialDate((startDate != null) ? startDate : initialStartDate)
                        .build()
                        .show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickingStart = false;

                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateListener)
                        .setInitialDate((endDate != null) ? endDate : initialEndDate)
                        .build()
                        .show();
            }
        });
    }

    /**
     * 記録種別に応じてスタイルを変更
     */
    private void applyTypeStyle() {
        // The type is read from the Intent.EXTRA_UID extra and falls back to 6 when that extra is
        // absent.
        type = getIntent().getIntExtra(Intent.EXTRA_UID, 6);

        TextView titleView = (TextView) findViewById(R.id.title);
        ImageView itemImage = (ImageView) findViewById(R.id.imageView);
        ViewGroup layoutContainer = (ViewGroup) findViewById(R.id.layout_container);

        // Only type 14 restyles the title, icon and background; every other type keeps the
        // layout's look.
        if (type == 14) {
            titleView.setText(getString(R.string.Walk));
            itemImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_walking));
            layoutContainer.setBackground(
                    DpUtils.createRoundedDrawable(this, 6.0, ContextCompat.getColor(this, R.color.colorWalk)));
        }
    }

    private SlideDateTimeListener dateListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            // Do something with the date chosen by the user
            if (pickingStart) {
                TextView textView = (TextView)findViewById(R.id.nameText);
                textView.setText(dateFormat.format(date));
                startDate = date;

                // A start moved past the end drags the end along. With start 10:00 and end 10:30,
                // a new start of 11:00 sets endDate and its text to 11:00.
                if (startDate.after(endDate)) {
                    endDate = startDate;
                    endTimeView.setText(dateFormat.format(endDate));
                }

            } else {
                TextView textView = (TextView)findViewById(R.id.endTimeText);
                textView.setText(dateFormat.format(date));
                endDate = date;

                // An end before the start snaps back to the start. With start 10:00, picking 09:00
                // gives 10:00, which replaces the 09:00 just shown.
                if (endDate.before(startDate)) {
                    endDate = startDate;
                    endTimeView.setText(dateFormat.format(endDate));
                }
            }
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel()
        {
        }
    };

}
