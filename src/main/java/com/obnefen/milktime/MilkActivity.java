/*
 * Runs a bottle-feeding timer screen: the start button drives a Stopwatch whose ticks are posted
 * to the UI thread, where they advance elapsedSeconds and redraw the time. A repeating feeding
 * alarm under request code 2000 is scheduled for the next multiple of the chosen alarm minutes.
 * Timer state (start time, elapsed seconds, pause flag, memo, amount, milk type) goes into the
 * milk timer preferences when the screen is left or paused. It is read back in onResume or when a
 * "restart_timer" local broadcast arrives. Saving writes one record in a realm transaction, hands
 * it to the sync manager, sets the optional bottle alarm under request code 2, clears the state
 * and closes with RESULT_OK.
 */
package com.obnefen.milktime;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.FeedingHelper;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.Stopwatch;
import com.obnefen.milktime.module.TimeUtils;
import com.obnefen.milktime.module.UnitConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class MilkActivity extends BaseActivity {
    /**
     * Built with no looper argument while the activity is constructed on the main thread, so
     * runnables posted here run on the UI thread.
     */
    private Handler uiHandler = new Handler();
    private final Stopwatch stopwatch = new Stopwatch();
    /**
     * Null means the timer has not been started; it gates the save button's work, the
     * onSaveInstanceState entry and the branch taken in saveTimerState.
     */
    private Date startTime = null;
    /**
     * Counted by the tick callback, one per running tick, and kept apart from
     * stopwatch.getElapsed(), which the start button only uses to tell whether the timer has ever
     * run.
     */
    private int elapsedSeconds = 0;
    private boolean timerPaused;
    HandlerThread handlerThread;

    TextView timerText;
    TextView alarmText;
    /**
     * Read from preferences in loadSettings and changed by onNumberSelected; 0 means the feeding
     * alarm is off.
     */
    private int alarmMinutes = 0;
    private int alarmSeconds = 0;
    /**
     * Loaded from the bottle alarm setting; when above 0 it is used as the offset from startTime
     * at save time.
     */
    private int bottleAlarmSeconds = 0;

    ImageButton saveButton;
    ImageButton cancelButton;

    TextView leftAmountText;
    TextView amountLabelText;

    private PreferenceStore timerPrefs;

    private AlarmScheduler alarmScheduler;

    private RadioButton milkingRadio;
    private RadioButton formulaRadio;

    /**
     * Re-reads the saved timer state when a "restart_timer" local broadcast arrives; registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restoreTimerState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milk);

        InitApplication app = (InitApplication) getApplication();
        app.attachAdView((ViewGroup) findViewById(R.id.container), adListener);

        //タイマー設定保存・復元
        timerPrefs = new PreferenceStore(getApplicationContext());
        //メモ入力
        View focusView = findViewById(R.id.focusView);
        EditText inputText = (EditText) findViewById(R.id.editText);
        leftAmountText = (TextView) findViewById(R.id.leftAmountText);
        List<View> formControls = new ArrayList<>();
        formControls.add(inputText);
        formControls.add(leftAmountText);
        bindFocusListeners(focusView, formControls);

        bindButtons();

        alarmScheduler = new AlarmScheduler(getApplicationContext());
        timerText = (TextView) findViewById(R.id.currentTimer);
        timerText.setText("00:00:00");
        // The elapsed argument is not used: while running each tick adds one to elapsedSeconds.
        // While paused each tick swaps the text between empty and the current time.
        stopwatch.setListener(new Stopwatch.TickListener() {
            @Override
            public void onTick(int elapsed, final boolean paused) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            elapsedSeconds++;
                            timerText.setText(stopwatch.formatDuration(elapsedSeconds));
                        } else {
                            // Blink while paused
                            if (timerText.getText().toString().equals("")) {
                                timerText.setText(stopwatch.formatDuration(elapsedSeconds));
                            } else {
                                timerText.setText("");
                            }
                        }
                    }
                });
            }
        });

        milkingRadio = (RadioButton) findViewById(R.id.rb_milking);
        formulaRadio = (RadioButton) findViewById(R.id.rb_formula);
        Typeface font = Typeface.createFromAsset(getAssets(), "AvenirNextLTPro-Cn.otf");
        milkingRadio.setTypeface(font);
        formulaRadio.setTypeface(font);

        final int bottleColor = ContextCompat.getColor(getApplicationContext(), R.color.colorBottle);

        // The checked radio shows in the bottle colour and the unchecked one in white; the two
        // listeners mirror each other.
        milkingRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    milkingRadio.setTextColor(bottleColor);
                } else {
                    milkingRadio.setTextColor(Color.WHITE);
                }
            }
        });
        formulaRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    formulaRadio.setTextColor(bottleColor);
                } else {
                    formulaRadio.setTextColor(Color.WHITE);
                }
            }
        });

        // Formula is the default type; checking it here fires its listener so its colour is set at
        // once, and restoreTimerState may switch it later.
        formulaRadio.setChecked(true);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        alarmText = (TextView) findViewById(R.id.alarmText);

        amountLabelText = (TextView) findViewById(R.id.textLeftAmountLabel);

        // Must run after amountLabelText is found, since it writes the unit label there;
        // showAlarmMinutes then needs alarmText and the loaded alarmMinutes.
        loadSettings();
        showAlarmMinutes(alarmMinutes);

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(restartReceiver,
                new IntentFilter("restart_timer"));
    }

    /**
     * Back saves the timer state before finishing, so a running timer can be picked up again;
     * other keys return false without reaching super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveTimerState();
            finish();
        } else {
            handled = false;
        }
        if (handled) {
            return handled;
        }
        return false;
    }

    private void bindButtons() {
        saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (startTime == null) {//開始前だったらなにもしない
                    return;
                }
                // Runs before resetTimerState, because the record is built from startTime and
                // elapsedSeconds.
                saveEntry();

                // 哺乳瓶アラーム設定
                if (bottleAlarmSeconds > 0) {
                    // Request code 2 keeps the bottle alarm apart from the feeding alarm, so the
                    // cancel of code 2000 on the next line leaves it in place.
                    alarmScheduler.scheduleAtOffset(startTime, bottleAlarmSeconds, 2);
                }

                alarmScheduler.cancelAlarm(2000);

                resetTimerState();

                Intent intent = new Intent();
                intent.putExtra("Message", "計算結果です");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelAndClose();
            }
        });

        //戻るボタン
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTimerState();
                finish();
            }
        });
        final ImageButton startButton = (ImageButton) findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stopwatch count above 0 means this press pauses or resumes; otherwise it is
                // the first start, which resets the count and stamps startTime.
                if (stopwatch.getElapsed() > 0) {//すでにタイマー起動済み
                    if (timerPaused) {
                        timerPaused = false;
                        startButton.setBackgroundResource(R.drawable.pause);
                        stopwatch.resume();

                        // セットアラーム
                        scheduleMilkAlarm();
                    } else {
                        timerPaused = true;

                        // キャンセルアラーム
                        alarmScheduler.cancelAlarm(2000);

                        startButton.setBackgroundResource(R.drawable.start);
                        stopwatch.pause();
                    }
                } else {
                    timerPaused = false;
                    elapsedSeconds = 0;
                    startTime = new Date();
                    startButton.setBackgroundResource(R.drawable.pause);
                    stopwatch.start();

                    // セットアラーム
                    scheduleAlarmAt(new Date(), alarmMinutes * 60, 2000);
                }
                // Any press enables saving, since startTime is set from here on.
                saveButton.setEnabled(true);
            }
        });

        final ImageButton alarmButton = (ImageButton) findViewById(R.id.alarmButton);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the current alarmMinutes; the chosen value returns through
                // onNumberSelected.
                DialogFragment fragment = AlarmDialogFactory.createWithDefaultValue(getApplication(), alarmMinutes);
                fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlarmDialogTheme);
                fragment.show(getFragmentManager(), "milk_timer");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Together with restoreTimerState in onResume, this lets counting carry on across the gap:
        // the save stamps the current time and the restore adds the seconds since then.
        saveTimerState();
        handlerThread = null;
        stopwatch.stop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(restartReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The -1 default and the check below leave startTime as it is when no start time was
        // saved.
        long startDateTime = savedInstanceState.getLong("startDateTime", -1);
        if (startDateTime > 0) {
            startTime = new Date(startDateTime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreTimerState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (startTime != null) {
            outState.putLong("startDateTime", startTime.getTime());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds and stores one feeding record from the current screen state inside a realm
     * transaction; it returns true on every path.
     */
    private boolean saveEntry() {
        EditText inputText = (EditText) findViewById(R.id.editText);
        //同期のためのGUIDを発行する
        String guid = UUID.randomUUID().toString();

        realm.beginTransaction();

        Entity entity = realm.createObject(Entity.class);
        entity.realmSet$id(guid);
        entity.setUserId(userId);
        if (milkingRadio.isChecked()) {
            // Milking is stored as type 2 and formula as type 1; the preference segment in
            // saveTimerState uses 0 and 1 for the same choice.
            entity.setType(2);
        } else {
            entity.setType(1);
        }
        entity.setStartTime(startTime);
        Date end = new Date();
        entity.setEndTime(end);

        entity.setLeftTime(0);
        entity.setRightTime(0);
        // Time is stored in whole minutes, rounding any nonzero time under a minute up: 45 s gives
        // 45/60 = 0, so 1 is stored; 150 s gives 2; 0 s gives 0.
        if (elapsedSeconds != 0 && (elapsedSeconds / 60) == 0) {
            entity.setMilkTime(1);
        } else {
            entity.setMilkTime(elapsedSeconds / 60);
        }

        entity.setRootBreastFeeding(String.valueOf(2));
        entity.setMemo(inputText.getText().toString());
        // Empty text, or text that is no number, saves 0.
        entity.setAmount(UnitConverter.parseNumber(leftAmountText.getText()));

        entity.setSynced(false);

        // The upload is started while the transaction is still open, before commitTransaction.
        syncManager.uploadRecord(entity);

        commitTransaction();
        return true;
    }

    /**
     * Clears only the in-memory timer fields; the stored preferences are not touched here.
     */
    private void resetTimerState() {
        startTime = null;
        elapsedSeconds = 0;
        timerPaused = false;
    }

    /**
     * Cancels the feeding alarm and drops the timer without writing a record; the bottle alarm is
     * left as it is.
     */
    private void cancelAndClose() {
        alarmScheduler.cancelAlarm(2000);

        resetTimerState();

        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }


    /**
     * アラームセット（次回以降）
     */
    private void scheduleMilkAlarm() {
        // Sets the feeding alarm for the next multiple of the alarm period. With 10 minutes (600
        // s): at 250 s the offset is 350; at 700 s it is 600 - 100 = 500; at exactly 600 s it is
        // 0, so scheduleAlarmAt sets nothing.
        int current = elapsedSeconds;

        // 設定アラーム時間分
        int alarmTime = alarmMinutes;
        if (alarmTime > 0) {
            int alarmSecond = alarmTime * 60;
            int schedTime = alarmSecond - current;
            if (alarmSecond < current) {
                schedTime = alarmSecond - (current % alarmSecond);
            }

            // アラームキャンセル
            alarmScheduler.cancelAlarm(2000);

            // アラームセット
            scheduleAlarmAt(new Date(), schedTime, 2000);
        }
    }

    /**
     * アラームセット
     *
     * @param startTime  アラームセットの基準時間
     * @param second     基準時間からアラームまでの秒数
     * @param requestCode アラーム識別番号
     */
    private void scheduleAlarmAt(Date startTime, int second, int requestCode) {
        // Offsets of 0 or less are dropped, which covers an alarm that is off and an elapsed time
        // that is an exact multiple.
        if (second > 0) {
            alarmScheduler.scheduleAtOffset(startTime, second, requestCode);
        }
    }

    /**
     * アラーム分表示
     *
     * @param alarmMinute 設定アラーム時間（分）
     */
    private void showAlarmMinutes(int alarmMinute) {
        if (alarmMinute == 0) {
            alarmText.setText(getResources().getString(R.string.AlarmOff));
        } else {
            alarmText.setText(getResources().getQuantityString(R.plurals.plural_minute, alarmMinute, alarmMinute));
        }
        // Keeps alarmSeconds in step with the minutes shown.
        alarmSeconds = alarmMinute * 60;
    }

    @Override
    public void onNumberSelected(int alarmMinutes) {
        alarmSeconds = alarmMinutes * 60;
        saveAlarmMinutes(alarmMinutes);
        showAlarmMinutes(alarmMinutes);
        this.alarmMinutes = alarmMinutes;

        // Before the start and while paused nothing is scheduled; pressing start reschedules from
        // the new alarmMinutes.
        if (startTime != null && !timerPaused) {
            if (alarmSeconds > 0) {
                int timeLeftInTimer = alarmSeconds - elapsedSeconds;
                if (timeLeftInTimer < 0) {
                    timeLeftInTimer = alarmSeconds - (elapsedSeconds % alarmSeconds);
                }
                scheduleAlarmAt(new Date(), timeLeftInTimer, 2000);
            } else {
                alarmScheduler.cancelAlarm(2000);
            }
        }
    }

    /**
     * アラーム設定時間保存
     * @param alarmMinute 設定アラーム時間（分）
     */
    private void saveAlarmMinutes(int alarmMinute) {
        // Read-modify-write, so the other fields of the stored preferences keep their values.
        MilkTimerPref timerPref = timerPrefs.getMilkTimerPref();
        timerPref.setMilkAlarmMinutes(alarmMinute);
        timerPrefs.saveMilkTimerPref(timerPref);
    }

    /**
     * Writes the timer to the milk timer preferences: a started timer stores its fields with the
     * current time as the save moment, and one never started clears them all.
     */
    private void saveTimerState() {
        MilkTimerPref timerPref = timerPrefs.getMilkTimerPref();

        if (startTime != null) {

            EditText inputText = (EditText) findViewById(R.id.editText);
            timerPref.setMilkStart(true);
            timerPref.setBfMilkStartTimerDate(startTime);

            timerPref.setBfTimerCurrentSecond(elapsedSeconds);
            timerPref.setBfTimerLeftSecond(0);
            timerPref.setBfTimerRightSecond(0);
            timerPref.setMilkSegment(milkingRadio.isChecked() ? 0 : 1);
            timerPref.setBfTimerStartBreast("");
            // This save moment is what restoreTimerState measures the time since against.
            timerPref.setBfTimerDate(new Date());
            timerPref.setBfTimerPause(timerPaused);
            timerPref.setBfTimerCurrent(false);
            timerPref.setBfTimerMemo(inputText.getText().toString());
            timerPref.setMilkAmount(UnitConverter.parseNumber(leftAmountText.getText()));
            // カウンタ値保存
            timerPref.setCounterCount(stopwatch.getElapsed());
        } else { //一度も開始していない場合
            timerPref.setBfMilkStartTimerDate(null);
            timerPref.setMilkStart(false);

            timerPref.setBfTimerCurrentSecond(0);
            timerPref.setBfTimerSecond(0);
            timerPref.setBfTimerLeftSecond(0);
            timerPref.setBfTimerRightSecond(0);
            timerPref.setMilkSegment(0);
            timerPref.setBfTimerStartBreast("");
            timerPref.setBfTimerDate(null);
            timerPref.setBfTimerPause(false);
            timerPref.setBfTimerCurrent(false);
            timerPref.setBfTimerMemo("");
            timerPref.setMilkAmount(0);
        }

        timerPrefs.saveMilkTimerPref(timerPref);
    }

    /**
     * Does nothing unless a started timer was saved. A running timer is moved forward by the
     * seconds since it was saved: 120 s saved 30 s ago shows 150 s. A paused one keeps its count
     * and shows the start icon.
     */
    private void restoreTimerState() {
        MilkTimerPref timerPref = timerPrefs.getMilkTimerPref();

        if (!timerPref.isMilkStart()) {
            return;
        }

        EditText inputText = (EditText) findViewById(R.id.editText);
        inputText.setText(timerPref.getBfTimerMemo());
        startTime = timerPref.getBfMilkStartTimerDate();
        elapsedSeconds = timerPref.getBfTimerCurrentSecond();
        timerPaused = timerPref.isBfTimerPause();
        stopwatch.setElapsed(timerPref.getCounterCount());

        if (timerPref.getMilkSegment() == 0) {
            milkingRadio.setChecked(true);
        } else {
            formulaRadio.setChecked(true);
        }

        // The amount is shown as plain number text, which saveEntry parses back.
        leftAmountText.setText(timerPref.getMilkAmount() + "");

        final ImageButton startButton = (ImageButton) findViewById(R.id.startButton);
        long afterLeftPlusSecond = TimeUtils.secondsSince(timerPref.getBfTimerDate());
        if (timerPaused) {
            startButton.setBackgroundResource(R.drawable.start);
            stopwatch.setPaused(timerPaused);
        } else {
            startButton.setBackgroundResource(R.drawable.pause);
            elapsedSeconds += afterLeftPlusSecond;
        }


        timerText.setText(stopwatch.formatDuration(elapsedSeconds));

        stopwatch.resume();
        saveButton.setEnabled(true);

        // Only a running timer gets its feeding alarm set again; a paused one is rescheduled when
        // start is pressed.
        if (!timerPaused) {
            scheduleMilkAlarm();
        }
    }

    /**
     * Loads the alarm minutes, the amount unit label and the bottle alarm setting from the stored
     * preferences.
     */
    private void loadSettings() {
        MilkTimerPref timerPref = timerPrefs.getMilkTimerPref();
        alarmMinutes = timerPref.getMilkAlarmMinutes();

        amountLabelText.setText(FeedingHelper.getAmountLabel(getApplicationContext(), timerPref.getSettingUnitDisplay()));
        bottleAlarmSeconds = timerPref.getSettingAlarmBottle();
    }
}
