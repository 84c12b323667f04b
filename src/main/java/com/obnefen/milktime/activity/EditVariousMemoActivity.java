/*
 * Creates or edits one memo record stored as a Realm Entity. The kind of memo comes from an int
 * extra read in setupHeader. setupHeader has to run before loadMemo because loadMemo's number
 * formatting switches on entityType, and setupButtons has to run before loadMemo because loadMemo
 * hides deleteButton for new memos. An "id" extra selects an existing Entity to edit; without it,
 * a new Entity is created on save. Save and delete both change the record inside a Realm
 * transaction and pass it to syncManager.uploadRecord, then finish with RESULT_OK. Cancel finishes
 * with RESULT_CANCELED.
 */
package com.obnefen.milktime.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.obnefen.milktime.BaseActivity;
import com.obnefen.milktime.InitApplication;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.PreferenceStore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class EditVariousMemoActivity extends BaseActivity {
    private TextView memoEditText;
    /**
     * Holds the numeric value. It is shown only for types 7, 8 and 11, and it is the only input
     * that hasValidNumber checks.
     */
    private TextView numberEditText;
    private TextView startTimeTextView;
    /**
     * The date shown and offered to the picker when startTime is null. It falls back to the
     * current time.
     */
    private Date initialStart;
    private Date startTime;
    private Date initialEnd;
    private Date endTime;
    private boolean selectingStart;
    private DateFormat dateFormat;
    /**
     * Supplies the stored and display units for height, weight and temperature.
     */
    private MilkTimerPref preferences;
    /**
     * Set to -1 when the extra is missing. In that case no header case matches and no number is
     * saved.
     */
    private int entityType;
    private ImageButton deleteButton;
    private ImageButton cancelButton;
    private ImageButton saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obnefen.milktime.R.layout.activity_edit_various_memo);
        InitApplication app = (InitApplication) getApplication();
        app.attachAdView((ViewGroup) findViewById(com.obnefen.milktime.R.id.container), adListener);
        PreferenceStore store = new PreferenceStore(getApplicationContext());
        preferences = store.getMilkTimerPref();
        // フォーカスの設定
        View focusView = findViewById(com.obnefen.milktime.R.id.focusView);

        // Both fields are registered with bindFocusListeners so they take part in the focus
        // handling that focusView provides.
        memoEditText = (EditText) findViewById(com.obnefen.milktime.R.id.editText);

        numberEditText = (EditText) findViewById(com.obnefen.milktime.R.id.number_text_view);
        // 再利用可能なメソッドを呼び出し
        List<View> fieldsNeedScroll = new ArrayList<>();
        fieldsNeedScroll.add(memoEditText);
        fieldsNeedScroll.add(numberEditText);
        bindFocusListeners(focusView, fieldsNeedScroll);

        dateFormat = DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, java.util.Locale.getDefault());
        // The view is looked up as CustomTextView but used only as a TextView here.
        startTimeTextView = (com.obnefen.milktime.CustomTextView) findViewById(com.obnefen.milktime.R.id.start_time_text_view);

        setupButtons();

        setupHeader();
        loadMemo();
        startTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectingStart = true;
                new com.github.jjobes.slidedatetimepicker.SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateListener)
                        .setInitialDate(startTime != null ? startTime : initialStart)
                        .build()
                        .show();
            }
        });
    }

    /**
     * In this activity only the start-time view opens a picker, and it sets selectingStart to true
     * first, so chosen dates land in startTime and its label.
     */
    private SlideDateTimeListener dateListener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            if (selectingStart) {
                ((TextView) findViewById(com.obnefen.milktime.R.id.start_time_text_view)).setText(dateFormat.format(date));
                startTime = date;
            } else {
                ((TextView) findViewById(com.obnefen.milktime.R.id.endTimeText)).setText(dateFormat.format(date));
                endTime = date;
            }
        }

        @Override
        public void onDateTimeCancel() {

        }
    };

    private void setupButtons() {
        saveButton = findViewById(com.obnefen.milktime.R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMemo();
            }
        });

        deleteButton = findViewById(com.obnefen.milktime.R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        cancelButton = findViewById(com.obnefen.milktime.R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
    }

    /**
     * The empty Intent only carries the cancel result code, and the record is left untouched.
     */
    private void cancel() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void confirmDelete() {
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getResources().getString(com.obnefen.milktime.R.string.DeleteData))
                .setMessage(getResources().getString(com.obnefen.milktime.R.string.DeleteDataQuestion))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The status is set and the record is uploaded before deleteFromRealm. A
                        // Realm object can no longer be read once it has been deleted, so
                        // uploadRecord must see it first. All three steps share one transaction.
                        realm.beginTransaction();
                        memoEntity.setStatus(1);
                        syncManager.uploadRecord(memoEntity);
                        memoEntity.deleteFromRealm();
                        commitTransaction();
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }


    /**
     * Null until loadMemo finds a record for the "id" extra or saveMemo creates one. Once created,
     * later saves update the same object.
     */
    private com.obnefen.milktime.model.Entity memoEntity;

    /**
     * The number check runs before beginTransaction, so an early return never leaves a transaction
     * open. An empty number for types 7, 8 or 11 returns silently with no message.
     */
    private void saveMemo() {
        if (!hasValidNumber()) {
            return;
        }
        realm.beginTransaction();
        if (memoEntity == null) {
            // A new record gets a random UUID, the current userId and entityType once. Later edits
            // keep these and overwrite only the times, memo text and number.
            memoEntity = realm.createObject(com.obnefen.milktime.model.Entity.class);
            String uid = UUID.randomUUID().toString();
            memoEntity.realmSet$id(uid);
            memoEntity.setUserId(userId);
            memoEntity.setType(entityType);
        }
        memoEntity.setStartTime(startTime);
        memoEntity.setEndTime(endTime);
        memoEntity.setMemo(memoEditText.getText().toString());
        // Only types 11, 7 and 8 store a number. Height and weight also store the unit preference
        // as a string, which loadMemo later passes to UnitConverter for display.
        switch (entityType) {
            case 11:
                memoEntity.setTemperature(com.obnefen.milktime.module.UnitConverter.parseNumber(numberEditText.getText()));
                break;
            case 7:
                memoEntity.setHeight(com.obnefen.milktime.module.UnitConverter.parseNumber(numberEditText.getText()));
                memoEntity.setUnit(String.valueOf(preferences.getHeightUnit()));
                break;
            case 8:
                memoEntity.setWeight(com.obnefen.milktime.module.UnitConverter.parseNumber(numberEditText.getText()));
                memoEntity.setUnit(String.valueOf(preferences.getWeightUnit()));
                break;
        }
        // The record is marked unsynced before it is handed to uploadRecord inside the same
        // transaction.
        memoEntity.setSynced(false);
        syncManager.uploadRecord(memoEntity);
        commitTransaction();
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * A new memo starts with both the start and end time set to now, and the delete controls are
     * hidden. For an existing memo, a null stored start time is shown as now, but startTime stays
     * null until the user picks a date. If the id matches no record, the fields stay empty and
     * saving creates a new record.
     */
    private void loadMemo() {
        Intent intent = getIntent();
        String targetId = intent.getStringExtra("id");
        if (TextUtils.isEmpty(targetId)) {
            initialStart = new Date();
            initialEnd = initialStart;
            startTime = initialStart;
            startTimeTextView.setText(dateFormat.format(initialStart));
            endTime = initialEnd;
            deleteButton.setVisibility(View.INVISIBLE);
            TextView deleteTextView = (TextView) findViewById(com.obnefen.milktime.R.id.deleteText);
            deleteTextView.setVisibility(View.INVISIBLE);
        } else {
            memoEntity = realm.where(com.obnefen.milktime.model.Entity.class).equalTo("id", targetId).findFirst();
            if (memoEntity != null) {
                if (memoEntity.getStartTime() != null) {
                    initialStart = memoEntity.getStartTime();
                } else {
                    initialStart = new Date();
                }
                startTime = memoEntity.getStartTime();
                endTime = memoEntity.getEndTime();
                startTimeTextView.setText(dateFormat.format(initialStart));
                memoEditText.setText(memoEntity.getMemo() != null ? memoEntity.getMemo() : "");
                String formattedText;
                switch (entityType) {
                    case 11:
                        // Temperature is shown as the raw number, while height and weight go
                        // through UnitConverter with the stored unit and the preferred units.
                        numberEditText.setText("" + memoEntity.getTemperature());
                        break;
                    case 7:
                        formattedText = com.obnefen.milktime.module.UnitConverter.formatWithUnit(memoEntity.getHeight(), memoEntity.getUnit(), false, preferences.getHeightUnit(), preferences.getHeightDisplayUnit());
                        numberEditText.setText(formattedText);
                        break;
                    case 8:
                        formattedText = com.obnefen.milktime.module.UnitConverter.formatWeightWithUnit(memoEntity.getWeight(), memoEntity.getUnit(), false, preferences.getWeightUnit(), preferences.getWeightDisplayUnit());
                        numberEditText.setText(formattedText);
                        break;
                }
            }
        }
    }

    /**
     * The memo type is read from the Intent.EXTRA_UID extra. Types 7, 8 and 11 show the number
     * field with a unit label from preferences. Types 9, 10, 12 and 13 hide both. Any other value
     * leaves the layout's own defaults and the default title.
     */
    private void setupHeader() {
        Intent intent = getIntent();
        entityType = intent.getIntExtra(Intent.EXTRA_UID, -1);
        TextView title = (TextView) findViewById(com.obnefen.milktime.R.id.title);
        TextView unate = (TextView) findViewById(com.obnefen.milktime.R.id.unit_text_view);
        ImageView icon = (ImageView) findViewById(com.obnefen.milktime.R.id.icon_image_view);
        ViewGroup layout = (ViewGroup) findViewById(com.obnefen.milktime.R.id.layout_container);

        switch (entityType) {
            case 11:
                title.setText(getString(com.obnefen.milktime.R.string.Temperature));
                unate.setText(preferences.getTempDisplayUnit());
                numberEditText.setVisibility(View.VISIBLE);
                unate.setVisibility(View.VISIBLE);

                icon.setImageResource(com.obnefen.milktime.R.drawable.icon_temperature_memo);
                layout.setBackground(createRoundedBackground(com.obnefen.milktime.R.color.colorTemperature));
                break;
            case 7:
                title.setText(getString(com.obnefen.milktime.R.string.Height));
                unate.setText(preferences.getHeightDisplayUnit());
                numberEditText.setVisibility(View.VISIBLE);
                unate.setVisibility(View.VISIBLE);

                icon.setImageResource(com.obnefen.milktime.R.drawable.icon_height_memo);
                layout.setBackground(createRoundedBackground(com.obnefen.milktime.R.color.colorHeight));
                break;
            case 8:
                title.setText(getString(com.obnefen.milktime.R.string.Weight));
                unate.setText(preferences.getWeightDisplayUnit());
                numberEditText.setVisibility(View.VISIBLE);
                unate.setVisibility(View.VISIBLE);

                icon.setImageResource(com.obnefen.milktime.R.drawable.icon_weight_memo);
                layout.setBackground(createRoundedBackground(com.obnefen.milktime.R.color.colorWeight));
                break;
            case 10:
                title.setText(getString(com.obnefen.milktime.R.string.BabyFood));
                icon.setImageResource(com.obnefen.milktime.R.drawable.icon_meal_memo);
                numberEditText.setVisibility(View.GONE);
                unate.setVisibility(View.GONE);
                layout.setBackground(createRoundedBackground(com.obnefen.milktime.R.color.colorBabyFood));
                break;
            case 9:
                title.setText(getString(com.obnefen.milktime.R.string.Vaccination));
                numberEditText.setVisibility(View.GONE);
                unate.setVisibility(View.GONE);
                icon.setImageResource(com.obnefen.milktime.R.drawable.icon_vaccination_memo);
                layout.setBackground(createRoundedBackground(com.obnefen.milktime.R.color.colorVaccinamtion));
                break;
            case 12:
                title.setText(getString(com.obnefen.milktime.R.string.Medicine));
                numberEditText.setVisibility(View.GONE);
                unate.setVisibility(View.GONE);
                icon.setImageResource(com.obnefen.milktime.R.drawable.icon_medicine_memo);
                layout.setBackground(createRoundedBackground(com.obnefen.milktime.R.color.colorMeidicine));
                break;
            case 13:
                title.setText(getString(com.obnefen.milktime.R.string.Bath));
                numberEditText.setVisibility(View.GONE);
                unate.setVisibility(View.GONE);
                icon.setImageResource(com.obnefen.milktime.R.drawable.ic_bath);
                layout.setBackground(createRoundedBackground(com.obnefen.milktime.R.color.colorBath));
                break;
        }
    }

    /**
     * Takes a colour resource id, not a colour value. The radius is 6 times the display density,
     * so a density of 2.0 gives 12 pixels.
     */
    private GradientDrawable createRoundedBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(this, color));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float dp = 6 * metrics.density; // 6dp の角丸
        drawable.setCornerRadius(dp);

        return drawable;
    }


    /**
     * Only checks that the text is non-empty. Parsing is left to UnitConverter.parseNumber in
     * saveMemo, and other memo types always pass.
     */
    private boolean hasValidNumber() {
        if (entityType == 7 ||
                entityType == 8 ||
                entityType == 11) {
            return !numberEditText.getText().toString().isEmpty();
        }
        return true;
    }

}
