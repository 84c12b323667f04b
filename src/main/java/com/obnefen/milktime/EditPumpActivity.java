/*
 * Edit screen for one pumping record of type 5, either created new or loaded by the "id" intent
 * extra. onCreate finds all the views, binds the buttons, then runs loadEntry and updateTotal in
 * that order, so the amount fields hold the loaded values before the total is computed and save
 * can be enabled. getBreastSide reads the two radio groups back into the stored side string.
 * Amounts are summed with BigDecimal, both for display and for the saved total. Saving or deleting
 * writes in one Realm transaction, uploads through syncManager and finishes with RESULT_OK, and
 * the type 5 alarm is then updated through AlarmScheduler.
 */
package com.obnefen.milktime;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 母乳データの編集画面<br>
 */
public class EditPumpActivity extends BaseActivity
{
    private DateFormat dateFormat;

    private TextView dateText;
    private TextView memoText;
    /**
     * Editable left and right amounts, parsed by UnitConverter.parseNumber; totalAmountText only
     * shows their sum.
     */
    private TextView leftAmountText;
    private TextView rightAmountText;
    private TextView totalAmountText;
    /**
     * Unit labels set in onCreate from the unit setting stored in MilkTimerPref.
     */
    private TextView leftUnitLabel;
    private TextView rightUnitLabel;
    private TextView totalUnitLabel;

    /**
     * First side group, set on load from FeedingHelper.getFirstEntryType and read by
     * getBreastSide.
     */
    private RadioButton leftRadio;
    private RadioButton rightRadio;
    private RadioButton bothRadio;
    /**
     * Second side group, set on load from FeedingHelper.getFeedType; a checked left or right
     * button here narrows the stored side to a single value.
     */
    private RadioButton leftPumpRadio;
    private RadioButton rightPumpRadio;
    private RadioButton bothPumpRadio;
    /**
     * Start time when the screen opened. The picker falls back to it because selectedDate can be
     * null for a stored record without a start time.
     */
    private Date originalDate;
    private Date selectedDate;
    private ImageButton saveButton;
    private ImageButton deleteButton;
    private ImageButton cancelButton;
    private Entity entity;

    private SlideDateTimeListener dateListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            // nameText is the same view held in dateText, so the text and selectedDate change
            // together.
            TextView tv = (TextView) EditPumpActivity.this.findViewById(R.id.nameText);
            tv.setText(dateFormat.format(date));
            selectedDate = date;
        }

        @Override
        public void onDateTimeCancel() {

        }
    };

    private void updateTotal()
    {
        // Each amount goes through String.format("%s"), which yields the float's toString text, so
        // BigDecimal adds the printed decimal digits; for example 1.1 and 2.2 show exactly 3.3 in
        // the total field.
        float leftAmount = UnitConverter.parseNumber(leftAmountText.getText());
        float rightAmount = UnitConverter.parseNumber(rightAmountText.getText());
        String strLeftAmount = String.format("%s", leftAmount);
        String strRightAmount = String.format("%s", rightAmount);

        BigDecimal D_leftAmount = new BigDecimal(strLeftAmount);
        BigDecimal D_rightAmount = new BigDecimal(strRightAmount);
        BigDecimal D_totalAmount = D_leftAmount.add(D_rightAmount);

        String totalAmount = String.format("%s", D_totalAmount);
        totalAmountText.setText(totalAmount);

        // Save is only ever enabled here, never disabled, so it stays on once either amount has
        // been positive; a new record starts with it off.
        if (leftAmount > 0 || rightAmount > 0)
        {
            saveButton.setEnabled(true);
        }
    }

    private void cancel()
    {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    // "0": left, "1": right, "3": both
    private String getBreastSide()
    {
        // Left with left pump gives "0", left with right pump gives "1" and left with neither
        // gives "0,1". Right with left pump gives "0", right with right pump gives "1" and right
        // with neither gives "1,0". When neither left nor right is checked, the int 3 is appended,
        // giving "3".
        String side = "";
        if (leftRadio.isChecked())
        {
            if(leftPumpRadio.isChecked()){
                side += "0";
            }else if(rightPumpRadio.isChecked()){
                side += "1";
            }else{
                side += "0,1";
            }

        }
        else if (rightRadio.isChecked())
        {
            if(leftPumpRadio.isChecked()){
                side += "0";
            }else if(rightPumpRadio.isChecked()){
                side += "1";
            }else{
                side += "1,0";
            }

        }
        else
        {
            side += 3;
        }

        return side;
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
                                // Status 1 is set and uploaded before deleteFromRealm, since the
                                // record cannot be read once deleted.
                                entity.setStatus(1);
                                syncManager.uploadRecord(entity);
                                entity.deleteFromRealm();
                                commitTransaction();
                                // The alarm is updated after the commit with delete set to true,
                                // using the current selectedDate.
                                scheduleAlarm(true);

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

        // A missing or empty id means a new record: the current time is used, delete and its label
        // are hidden, and save stays off until updateTotal sees a positive amount.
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

            originalDate = entity.getStartTime() != null ? entity.getStartTime() : new Date();
            // selectedDate copies the stored start time even when it is null, while originalDate
            // falls back to now; in that case the picker opens on originalDate.
            selectedDate = entity.getStartTime();
            dateText.setText(dateFormat.format(originalDate));
            memoText.setText(entity.getMemo() != null ? entity.getMemo() : "");
            // formatFloat turns the stored floats into the text that updateTotal and save parse
            // back.
            leftAmountText.setText(UnitConverter.formatFloat(entity.getLeftAmount()));
            rightAmountText.setText(UnitConverter.formatFloat(entity.getRightAmount()));

            // Pump Side 母乳の種類
            int side = FeedingHelper.getFirstEntryType(
                    entity.getRootBreastFeeding(), entity.getType());
            // Codes 0, 1 and 3 check left, right or both; any other result leaves this group
            // unchecked.
            switch (side)
            {
                case 0:
                    leftRadio.setChecked(true);
                    break;
                case 1:
                    rightRadio.setChecked(true);
                    break;
                case 3:
                    bothRadio.setChecked(true);
                    break;
            }
            // The second group is derived from the side string alone, without the entity type.
            int side1 = FeedingHelper.getFeedType(entity.getRootBreastFeeding());

            switch (side1)
            {
                case 0:
                    leftPumpRadio.setChecked(true);
                    break;
                case 1:
                    rightPumpRadio.setChecked(true);
                    break;
                case 3:
                    bothPumpRadio.setChecked(true);
                    break;
            }
        }
    }

    private void save()
    {
        realm.beginTransaction();
        // A new record gets a random UUID, the current userId and type 5, the same type that
        // scheduleAlarm passes to AlarmScheduler.
        if (entity == null)
        {
            entity = realm.createObject(Entity.class);
            String uuid = UUID.randomUUID().toString();
            entity.realmSet$id(uuid);
            entity.setUserId(userId);
            entity.setType(5);
        }
        entity.setStartTime(selectedDate);
        // The end time is the start plus the stored left and right times, added through
        // TimeUtils.addTime; this screen never edits those times, so they come unchanged from the
        // record.
        entity.setEndTime(TimeUtils.addTime(selectedDate, 0,
                entity.getLeftTime() + entity.getRightTime(), 0));
        // The side string from getBreastSide replaces the stored one on every save.
        entity.setRootBreastFeeding(getBreastSide());

        float leftAmount = UnitConverter.parseNumber(leftAmountText.getText());
        entity.setLeftAmount(leftAmount);

        float rightAmount = UnitConverter.parseNumber(rightAmountText.getText());
        entity.setRightAmount(rightAmount);

        // String.valueOf gives each float's decimal text, so the sum is exact in decimal before it
        // is converted back to float; for example 1.1 and 2.2 store 3.3.
        BigDecimal D_leftAmount = new BigDecimal(String.valueOf(entity.getLeftAmount()));
        BigDecimal D_rightAmount = new BigDecimal(String.valueOf(entity.getRightAmount()));
        BigDecimal D_totalAmount = D_leftAmount.add(D_rightAmount);

        entity.setAmount(D_totalAmount.floatValue());

        entity.setMemo(memoText.getText().toString());
        entity.setSynced(false); // 同期のフラグ）trueはもうSyncしました。falseはまだ同期に送られていません。
        // The record is flagged unsynced and uploaded inside the transaction that
        // commitTransaction closes.
        syncManager.uploadRecord(entity);
        commitTransaction();
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    private void scheduleAlarm(boolean delete){
        // Builds an AlarmScheduler on the application context and passes type 5, selectedDate, the
        // delete flag and this screen's realm.
        AlarmScheduler alarmScheduler = new AlarmScheduler(getApplicationContext());
        alarmScheduler.scheduleAlarm(5,  selectedDate, delete,realm);

    }

    private void bindButtons()
    {
        saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // save calls finish, but finish does not return from this handler, so
                // scheduleAlarm(false) still runs afterwards with the saved selectedDate.
                save();
                scheduleAlarm(false);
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pump);

        ViewGroup adContainer = (ViewGroup) findViewById(R.id.container);
        InitApplication application = (InitApplication) getApplication();
        application.attachAdView(adContainer, adListener);

        View focusView = findViewById(R.id.focusView);
        memoText = (EditText) findViewById(R.id.editText);
        leftAmountText = (TextView) findViewById(R.id.leftAmountText);
        rightAmountText = (TextView) findViewById(R.id.rightAmountText);
        totalAmountText = (TextView) findViewById(R.id.totalAmountText);
        leftUnitLabel = (TextView) findViewById(R.id.textLeftAmountLabel);
        rightUnitLabel = (TextView) findViewById(R.id.textRightAmountLabel);
        totalUnitLabel = (TextView) findViewById(R.id.textTotalAmountLabel);

        // Only the memo field is linked to focusView; the amount fields get their own listener
        // below.
        List<View> focusList = new ArrayList<>();
        focusList.add(memoText);
        bindFocusListeners(focusView, focusList);

        android.view.View.OnFocusChangeListener onFocusChangeListener = new android.view.View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus)
            {
                // Gaining focus forces the soft keyboard open, and losing it recomputes the total
                // and hides the keyboard, so the total only changes when an amount field loses
                // focus.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus)
                {
                    imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                }
                else
                {
                    updateTotal();
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        };

        leftAmountText.setOnFocusChangeListener(onFocusChangeListener);
        rightAmountText.setOnFocusChangeListener(onFocusChangeListener);

        dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, Locale.getDefault());
        // The radios, dateText and dateFormat must be set before bindButtons and loadEntry, which
        // read them.
        leftRadio = (CustomRadioButton) findViewById(R.id.rb_left);
        rightRadio = (CustomRadioButton) findViewById(R.id.rb_right);
        bothRadio = (CustomRadioButton) findViewById(R.id.rb_both);
        leftPumpRadio = (CustomRadioButton) findViewById(R.id.rb_left_pump);
        rightPumpRadio = (CustomRadioButton) findViewById(R.id.rb_right_pump);
        bothPumpRadio = (CustomRadioButton) findViewById(R.id.rb_both_pump);
        dateText = (CustomTextView) findViewById(R.id.nameText);
        bindButtons();
        loadEntry();
        // Runs after loadEntry so the total reflects the loaded amounts and an existing positive
        // amount enables save.
        updateTotal();

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on selectedDate or originalDate and caps choices at the current
                // time, so a pumping start cannot be picked in the future.
                SlideDateTimePicker.Builder builder  = new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateListener)
                        .setInitialDate(selectedDate != null ? selectedDate : originalDate)
                        .setMaxDate(new Date());
                builder.build().show();
            }
        });

        PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext());
        MilkTimerPref pref = preferenceStore.getMilkTimerPref();

        // All three unit labels use the same stored unit setting.
        leftUnitLabel.setText(FeedingHelper.getAmountLabel(this, pref.getSettingUnitDisplay()));
        rightUnitLabel.setText(FeedingHelper.getAmountLabel(this, pref.getSettingUnitDisplay()));
        totalUnitLabel.setText(FeedingHelper.getAmountLabel(this, pref.getSettingUnitDisplay()));
    }
}
