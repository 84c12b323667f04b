/*
 * Times a pumping session on the left side, the right side or both at once, and stores it as a
 * record. A single Stopwatch ticks; each tick is posted to the UI thread, where it advances the
 * current, per-side and total second counters. The button handlers switch side, pause and resume,
 * append side codes to breastSequence, and reschedule the repeating interval alarm with id 3000.
 * Leaving the screen writes every counter to MilkTimerPref through savePumpState. onResume or a
 * "restart_timer" broadcast reads them back in restoreTimerState, adding the wall-clock seconds
 * passed since the save if the timer was running.
 */
package com.obnefen.milktime;

import android.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.FeedingHelper;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.Stopwatch;
import com.obnefen.milktime.module.TimeUtils;
import com.obnefen.milktime.module.UnitConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PumpActivity extends BaseActivity {
    /**
     * The only stopwatch, shared by all three modes; each start button reads getElapsed() > 0 to
     * mean a session has already begun.
     */
    private final Stopwatch counter = new Stopwatch();
    HandlerThread handlerThread;
    ImageButton cancelButton;
    ImageButton saveButton;
    TextView currentTimerText;
    TextView leftTimerText;
    TextView rightTimerText;
    TextView totalTimerText;
    TextView alarmText;
    TextView leftAmountLabel;
    TextView leftAmountText;
    /**
     * isPaused and isLeftCurrent pick which button shows the start icon and which side counter
     * onTick advances when both mode is off.
     */
    private boolean isPaused;
    private boolean isLeftCurrent;
    private Date startTime = null;
    /**
     * Comma-terminated side codes, one per segment: 0 left, 1 right, 3 both, e.g. "0,1,3," for
     * left, then right, then both; it is saved with the record.
     */
    private String breastSequence = "";
    private boolean isBoth = false;
    /**
     * Counters advanced once per unpaused tick; currentSeconds restarts at 0 on each side switch
     * or new segment, while the others keep running until resetState.
     */
    private int totalSeconds = 0;
    private int leftSeconds = 0;
    private int rightSeconds = 0;
    private int currentSeconds = 0;
    /**
     * Interval for the repeating alarm 3000; 0 means off, because scheduleNextTick skips it and
     * scheduleAlarm ignores non-positive delays.
     */
    private int alarmMinutes = 0;
    private int alarmSeconds = 0;
    private PreferenceStore prefManager;
    private AlarmScheduler alarmScheduler;
    private Handler handler = new Handler();
    private ImageButton startButton;
    private ImageButton rightButton;
    private ImageButton leftButton;
    private TextView rightTextView;
    private TextView leftTextView;
    private TextView bothTextView;
    private RadioButton bothOnRadio;
    private RadioButton bothOffRadio;
    private RadioGroup bothRadioGroup;
    private TextView rightAmountText;
    private TextView rightAmountLabel;
    /**
     * Offset passed to scheduleAtOffset for alarm id 5, measured from startTime, after a save; 0
     * schedules nothing.
     */
    private int pumpAlarmSetting = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy; it reloads the timer from the stored
     * preferences when the local broadcast arrives.
     */
    private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            restoreTimerState();
        }
    };

    /**
     * Only the fields are cleared here; finish() then leads to onPause, whose savePumpState sees
     * startTime null and writes the cleared state to the preferences.
     */
    private void cancelPump() {
        alarmScheduler.cancelAlarm(3000);
        resetState();
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();

    }

    /**
     * Builds the comma-terminated sequence, e.g. appendBreast(1) on "0," gives "0,1,".
     */
    private void appendBreast(int side) {
        breastSequence += side + ",";
    }

    /**
     * Needs the amount label views, so onCreate assigns them before calling this.
     */
    private void loadPreferences() {
        MilkTimerPref milkTimerPref = prefManager.getMilkTimerPref();
        alarmMinutes = milkTimerPref.getPumpAlarmMinutes();

        leftAmountLabel.setText(FeedingHelper.getAmountLabel(getApplicationContext(), milkTimerPref.getSettingUnitDisplay()));
        rightAmountLabel.setText(FeedingHelper.getAmountLabel(getApplicationContext(), milkTimerPref.getSettingUnitDisplay()));
        pumpAlarmSetting = milkTimerPref.getSettingAlarmPump();
    }

    /**
     * Resets only the fields; the stopwatch and the views keep their values.
     */
    private void resetState() {
        breastSequence = "";
        startTime = null;
        leftSeconds = 0;
        rightSeconds = 0;
        currentSeconds = 0;
        totalSeconds = 0;
        isPaused = false;
        isLeftCurrent = false;
        isBoth = false;
    }

    /**
     * Delays the interval alarm to the next multiple of the interval in the current segment. For
     * alarmMinutes 5 (300 s): currentSeconds 100 gives 200 s; currentSeconds 420 gives 420 % 300 =
     * 120, then 180 s.
     */
    private void scheduleNextTick() {
        int overFlow = currentSeconds;
        if (alarmMinutes > 0) {
            int elapsedBegin = overFlow;
            if (alarmMinutes * 60 < overFlow) {
                elapsedBegin = overFlow % (alarmMinutes * 60);
            }
            int nextTime = (alarmMinutes * 60) - elapsedBegin;
            alarmScheduler.cancelAlarm(3000);
            scheduleAlarm(new Date(), nextTime, 3000);
        }
    }

    /**
     * Writes one Entity of type 5 inside a realm transaction, passes it to syncManager while the
     * transaction is still open, then commits; it returns true on every path shown.
     */
    private boolean saveRecord() {
        EditText memoTxt = findViewById(com.obnefen.milktime.R.id.editText);
        String uuid = UUID.randomUUID().toString();
        realm.beginTransaction();
        Entity baby = realm.createObject(Entity.class);


        float left_amount = 0;
        float right_amount = 0;


        baby.realmSet$id(uuid);
        baby.setUserId(userId);

        baby.setType(5);

        baby.setStartTime(startTime);
        baby.setEndTime(new Date());
        // Minutes are floored, but any nonzero side gets at least 1: 45 s gives 1, 125 s gives 2,
        // 0 s gives 0.
        if (leftSeconds != 0 && leftSeconds / 60 == 0) {
            baby.setLeftTime(1);
        }else{
            baby.setLeftTime(leftSeconds / 60);
        }
        if (rightSeconds != 0 && rightSeconds / 60 == 0) {
            baby.setRightTime(1);
        }else{
            baby.setRightTime(rightSeconds / 60);
        }
        baby.setRootBreastFeeding(breastSequence);
        baby.setMemo(memoTxt.getText().toString());

        // An empty amount field stays 0 and is not parsed.
        if (!TextUtils.isEmpty(leftAmountText.getText())) {
            left_amount = UnitConverter.parseNumber(leftAmountText.getText());
        }

        if (!TextUtils.isEmpty(rightAmountText.getText())) {
            right_amount = UnitConverter.parseNumber(rightAmountText.getText());
        }
        baby.setLeftAmount(left_amount);
        baby.setRightAmount(right_amount);

        // The total is added from the decimal string forms of both floats, e.g. 12.5 and 30.0 give
        // 42.5, then is converted back to float.
        baby.setAmount(new BigDecimal(String.valueOf(left_amount)).add(new BigDecimal(String.valueOf(right_amount))).floatValue());
        baby.setSynced(false);
        syncManager.uploadRecord(baby);

        commitTransaction();
        return true;
    }

    /**
     * Snapshots a running or paused session into the preferences, or clears them when no session
     * has started. Called from the back paths and from every onPause.
     */
    private void savePumpState() {
        MilkTimerPref state = prefManager.getMilkTimerPref();
        EditText memoTxt;
        if (startTime != null) {
            memoTxt = findViewById(com.obnefen.milktime.R.id.editText);
            state.setPumpStart(true);
            state.setBfPumpStartTimerDate(startTime);
            state.setBfTimerCurrentSecond(currentSeconds);
            state.setBfTimerSecond(totalSeconds);
            state.setBfTimerLeftSecond(leftSeconds);
            state.setBfTimerRightSecond(rightSeconds);
            state.setBfTimerStartBreast(breastSequence);
            state.setPumpBothSwitch(bothOnRadio.isChecked());
            state.setIsBoth(isBoth);
            // Wall-clock time of this save; restoreTimerState measures the seconds since it to
            // catch the counters up.
            state.setBfTimerDate(new Date());
            state.setBfTimerPause(isPaused);
            state.setBfTimerCurrent(isLeftCurrent);
            state.setBfTimerMemo(memoTxt.getText().toString());
            state.setLeftPumpAmount(UnitConverter.parseNumber(leftAmountText.getText()));
            state.setRightPumpAmount(UnitConverter.parseNumber(rightAmountText.getText()));
            // The stopwatch's own elapsed count is kept too, so a restored session still counts as
            // started.
            state.setCounterCount(counter.getElapsed());
        } else {
            state.setBfPumpStartTimerDate(null);
            state.setPumpStart(false);
            state.setBfTimerCurrentSecond(0);
            state.setBfTimerSecond(0);
            state.setBfTimerLeftSecond(0);
            state.setBfTimerRightSecond(0);
            state.setBfTimerStartBreast("");
            state.setPumpBothSwitch(false);
            state.setIsBoth(false);
            state.setBfTimerDate(null);
            state.setBfTimerPause(false);
            state.setBfTimerCurrent(false);
            state.setBfTimerMemo("");
            state.setLeftPumpAmount(0);
            state.setRightPumpAmount(0);
        }
        // Cleared on both branches before the single write.
        state.setShowPump(false);
        prefManager.saveMilkTimerPref(state);
    }

    /**
     * Delays of 0 or less are dropped, so an interval of 0 never schedules alarm 3000.
     */
    private void scheduleAlarm(Date now, int seconds, int id) {
        if (seconds > 0) {
            alarmScheduler.scheduleAtOffset(now, seconds, id);
        }
    }

    /**
     * Also keeps alarmSeconds in step with the shown minutes.
     */
    private void showAlarmMinutes(int minutes) {
        if (minutes == 0) {
            alarmText.setText(getResources().getString(com.obnefen.milktime.R.string.AlarmOff));
        } else {
            String plural = getResources().getQuantityString(com.obnefen.milktime.R.plurals.plural_minute, minutes, minutes);
            alarmText.setText(plural);
        }
        alarmSeconds = minutes * 60;
    }

    /**
     * Only the both/side radio buttons are toggled; every handler disables them while running and
     * enables them on pause, so the mode can be changed while paused.
     */
    private void setButtonsEnabled(Boolean enable) {
        bothOnRadio.setEnabled(enable);
        bothOffRadio.setEnabled(enable);
    }

    /**
     * Wires every control. leftButton, rightButton, startButton and the radio views must already
     * be found, which onCreate does before calling this.
     */
    private void setupButtons() {
        saveButton = findViewById(com.obnefen.milktime.R.id.saveButton);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(android.view.View v) {
                // Nothing to save before any side or both button has set startTime.
                if (startTime == null) return;
                saveRecord();
                // The follow-up alarm 5 is timed from the session start, not from now.
                if (pumpAlarmSetting > 0) {
                    alarmScheduler.scheduleAtOffset(startTime, pumpAlarmSetting, 5);
                }
                // The interval alarm goes before the fields are reset; after finish(), onPause
                // stores the cleared state because startTime is now null.
                alarmScheduler.cancelAlarm(3000);
                resetState();
                Intent intent = new Intent();
                // A fixed Message extra is returned to the caller along with RESULT_OK.
                intent.putExtra("Message", "計算結果です");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        cancelButton = findViewById(com.obnefen.milktime.R.id.cancelButton);
        cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelPump();
            }
        });

        // Leaves without resetting, so the saved session is restored on the next onResume.
        findViewById(com.obnefen.milktime.R.id.backButton).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                savePumpState();
                finish();
            }
        });

        // Three cases: toggle pause when left is current, switch over from right, or first start
        // on the left.
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (counter.getElapsed() > 0) {
                    if (isLeftCurrent) {    // Left is current: toggle pause
                        if (isPaused) {
                            isPaused = false;
                            leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                            leftTimerText.setText(counter.formatDurationStyled(leftSeconds, true));
                            // isBoth here means the pause was taken in both mode, so the segment
                            // counter restarts from zero without appending a code.
                            if (isBoth) {
                                counter.reset();
                                currentSeconds = 0;
                            }
                            counter.resume();
                            scheduleNextTick();
                            setButtonsEnabled(Boolean.FALSE);
                        } else {
                            isPaused = true;
                            alarmScheduler.cancelAlarm(3000);
                            leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);
                            counter.pause();
                            setButtonsEnabled(Boolean.TRUE);
                        }
                    } else {        // Switch to left
                        // When switching while paused, the stopwatch is resumed first; the shared
                        // steps below then reset it and start a new left segment.
                        if (isPaused) {

                            if (isBoth) {
                                counter.reset();
                                currentSeconds = 0;
                                scheduleNextTick();
                            }
                            counter.resume();
                            setButtonsEnabled(Boolean.FALSE);
                        } else {
                            setButtonsEnabled(Boolean.FALSE);
                        }
                        // Every switch records code 0, zeroes the segment and schedules a full
                        // interval from now, e.g. 10 minutes gives 600 s.
                        isPaused = false;
                        isLeftCurrent = true;
                        currentSeconds = 0;
                        rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.right);
                        leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                        appendBreast(0);
                        counter.reset();
                        scheduleAlarm(new Date(), alarmMinutes * 60, 3000);
                    }

                } else {    // Start on left
                    // startTime is set only on a first start, and this enables saving.
                    isLeftCurrent = true;
                    isPaused = false;
                    currentSeconds = 0;
                    startTime = new Date();
                    leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                    appendBreast(0);
                    counter.start();
                    setButtonsEnabled(Boolean.FALSE);
                    scheduleAlarm(new Date(), alarmMinutes * 60, 3000);
                }
                // Any press of left leaves both mode and enables save.
                isBoth = false;
                saveButton.setEnabled(true);
            }
        });

        // Mirrors the left handler for code 1, with the same three cases.
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (counter.getElapsed() > 0) {  // Start already
                    if (isLeftCurrent) { // Switch to right
                        if (isPaused) {
                            counter.resume();

                            bothRadioGroup.setEnabled(false);

                        } else {


                            bothRadioGroup.setEnabled(true);
                        }
                        isPaused = false;
                        isLeftCurrent = false;
                        currentSeconds = 0;

                        leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.left);
                        rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                        // The current timer is cleared at once rather than on the next tick.
                        currentTimerText.setText(counter.formatDuration(currentSeconds));
                        appendBreast(1);
                        counter.reset();
                        scheduleAlarm(new Date(), alarmMinutes * 60, 3000);
                        setButtonsEnabled(Boolean.FALSE);
                    } else { // Right is current
                        if (isPaused) { // Restart current
                            isPaused = false;
                            // After a pause taken in both mode, the right side starts a new
                            // segment and is recorded.
                            if (isBoth) {
                                counter.reset();
                                currentSeconds = 0;
                                currentTimerText.setText(counter.formatDuration(currentSeconds));
                                appendBreast(1);
                            }
                            counter.resume();
                            rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                            scheduleNextTick();
                            setButtonsEnabled(Boolean.FALSE);
                        } else { // Pause current
                            // Pausing cancels the interval alarm; resuming reschedules it through
                            // scheduleNextTick.
                            isPaused = true;
                            alarmScheduler.cancelAlarm(3000);
                            rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);
                            counter.pause();
                            setButtonsEnabled(Boolean.TRUE);
                        }
                    }
                } else {    // Start First
                    // First start on the right: startTime is set here and code 1 opens the
                    // sequence.
                    setButtonsEnabled(Boolean.FALSE);
                    isLeftCurrent = false;
                    isPaused = false;
                    currentSeconds = 0;
                    startTime = new Date();
                    rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                    appendBreast(1);
                    counter.start();

                    scheduleAlarm(new Date(), alarmMinutes * 60, 3000);
                }

                isBoth = false;
                saveButton.setEnabled(true);
            }
        });

        // Runs both sides at once with code 3. Resuming continues the same segment when the pause
        // was taken in both mode; otherwise it starts a new segment and records 3.
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (counter.getElapsed() > 0) {  // Start already
                    if (isPaused) { // Restart current
                        isPaused = false;
                        startButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);

                        leftTimerText.setText(counter.formatDurationStyled(leftSeconds, true));
                        rightTimerText.setText(counter.formatDurationStyled(rightSeconds, true));
                        // A pause taken while a single side was active turns into a new both
                        // segment here.
                        if (!isBoth) {
                            counter.reset();
                            currentSeconds = 0;
                            currentTimerText.setText(counter.formatDuration(currentSeconds));
                            appendBreast(3);
                        }
                        counter.resume();
                        scheduleNextTick();
                        setButtonsEnabled(Boolean.FALSE);
                    } else {    // Pause current
                        // Pausing cancels alarm 3000 and re-enables the mode radios.
                        isPaused = true;
                        alarmScheduler.cancelAlarm(3000);
                        startButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);
                        counter.pause();
                        setButtonsEnabled(Boolean.TRUE);
                    }
                } else {    // Start First
                    // First start in both mode sets startTime and opens the sequence with 3.
                    setButtonsEnabled(Boolean.FALSE);
                    isPaused = false;
                    currentSeconds = 0;
                    startTime = new Date();
                    startButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                    appendBreast(3);
                    counter.start();

                    scheduleAlarm(new Date(), alarmMinutes * 60, 3000);
                }

                saveButton.setEnabled(true);
                // After any both press, isBoth is true and isLeftCurrent false; the side handlers
                // and restoreTimerState read both flags.
                isLeftCurrent = false;
                isBoth = true;
            }
        });

        findViewById(com.obnefen.milktime.R.id.alarmButton).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens with the current interval as its default value.
                DialogFragment dialog = AlarmDialogFactory.createWithDefaultValue(getApplication(), alarmMinutes);

                dialog.setStyle(DialogFragment.STYLE_NORMAL, com.obnefen.milktime.R.style.AlarmDialogTheme);
                dialog.show(getFragmentManager(), "pump_timer");
            }

        });

        // Only swaps which buttons and labels are visible; the counters and the stopwatch are
        // untouched.
        bothRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                RadioButton checkedRb = findViewById(i);

                // String.valueOf turns a null tag into "null", so only a tag of "1" selects the
                // both layout.
                if ("1".equals(String.valueOf(checkedRb.getTag()))) {
                    rightButton.setVisibility(View.INVISIBLE);
                    leftButton.setVisibility(View.INVISIBLE);
                    startButton.setVisibility(View.VISIBLE);

                    rightTextView.setVisibility(View.INVISIBLE);
                    leftTextView.setVisibility(View.INVISIBLE);
                    bothTextView.setVisibility(View.VISIBLE);

                    if (isPaused) {
                        startButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);
                    }


                } else {
                    rightButton.setVisibility(View.VISIBLE);
                    leftButton.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.INVISIBLE);

                    rightTextView.setVisibility(View.VISIBLE);
                    leftTextView.setVisibility(View.VISIBLE);
                    bothTextView.setVisibility(View.INVISIBLE);

                    // Both side icons are reset, then only the current side shows the start icon,
                    // and only when the pause was not taken in both mode.
                    rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.right);
                    leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.left);

                    if (isPaused && !isBoth) {
                        if (isLeftCurrent) {
                            leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);

                        } else {
                            rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);

                        }
                    }
                }
            }
        });
    }

    /**
     * Reads the whole preference object, changes one value and writes it back.
     */
    private void saveAlarmMinutes(int alarmMinutes) {
        MilkTimerPref state = prefManager.getMilkTimerPref();
        state.setPumpAlarmMinutes(alarmMinutes);
        prefManager.saveMilkTimerPref(state);
    }

    /**
     * Runs only if a session was stored as started. It reloads every counter and flag, rebuilds
     * the layout for the stored mode, and adds the seconds since the save when the session was
     * running.
     */
    private void restoreTimerState() {
        MilkTimerPref state = prefManager.getMilkTimerPref();
        ImageButton startButton;
        ImageButton currentButton;
        ImageButton rightButton;
        ImageButton leftButton;
        if (state.isPumpStart()) {
            EditText memoTxt = findViewById(com.obnefen.milktime.R.id.editText);
            memoTxt.setText(state.getBfTimerMemo());
            startTime = state.getBfPumpStartTimerDate();
            currentSeconds = state.getBfTimerCurrentSecond();
            totalSeconds = state.getBfTimerSecond();
            leftSeconds = state.getBfTimerLeftSecond();
            rightSeconds = state.getBfTimerRightSecond();
            breastSequence = state.getBfTimerStartBreast();
            Boolean leftSwitch = state.getPumpBothSwitch();
            isBoth = state.getIsBoth();
            bothOnRadio.setChecked(leftSwitch);
            isLeftCurrent = state.isBfTimerCurrent();
            isPaused = state.isBfTimerPause();
            // The mode radios are enabled only for a paused session, as in the click handlers.
            setButtonsEnabled(isPaused);

            // Restoring the elapsed count makes the buttons treat the session as already started.
            counter.setElapsed(state.getCounterCount());

            leftAmountText.setText(state.getLeftPumpAmount() + "");
            rightAmountText.setText(state.getRightPumpAmount() + "");


            rightButton = findViewById(com.obnefen.milktime.R.id.rightButton);
            leftButton = findViewById(com.obnefen.milktime.R.id.leftButton);
            startButton = findViewById(com.obnefen.milktime.R.id.startButton);

            // Seconds since savePumpState ran, used below only for a running session.
            Long time = TimeUtils.secondsSince(state.getBfTimerDate());

            // The side layout is shown first, and both mode then replaces it.
            currentButton = startButton;
            startButton.setVisibility(View.INVISIBLE);
            startButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
            bothTextView.setVisibility(View.INVISIBLE);
            leftTextView.setVisibility(View.VISIBLE);
            rightTextView.setVisibility(View.VISIBLE);

            if (leftSwitch) {    // both mode

                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
                startButton.setVisibility(View.VISIBLE);

                leftTextView.setVisibility(View.INVISIBLE);
                rightTextView.setVisibility(View.INVISIBLE);
                bothTextView.setVisibility(View.VISIBLE);

                if (isPaused) {
                    currentButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);
                    counter.setPaused(isPaused);

                } else {
                    // In both mode each side counts too, matching onTick. For example, a session
                    // saved at current 120 and left 300 and reopened 90 s later shows 210 and 390.
                    currentSeconds += time;
                    totalSeconds += time;
                    leftSeconds += time;
                    rightSeconds += time;

                }
            } else {

                // In side mode only the current side gains the missed time; e.g. right with 90 s
                // missed adds 90 to current, total and right only.
                currentButton = (isLeftCurrent) ? leftButton : rightButton;
                if (isPaused) {
                    // After a pause taken in both mode, the side icons stay as the layout set
                    // them.
                    if (!isBoth) {
                        currentButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);
                    }
                    counter.setPaused(isPaused);
                } else {
                    currentButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);

                    currentSeconds += time;
                    totalSeconds += time;
                    if (isLeftCurrent) {
                        leftSeconds += time;
                    } else {
                        rightSeconds += time;
                    }
                }
            }

            leftTimerText.setText(counter.formatDurationStyled(leftSeconds, true));
            rightTimerText.setText(counter.formatDurationStyled(rightSeconds, true));
            totalTimerText.setText(counter.formatDurationStyled(totalSeconds, true));
            currentTimerText.setText(counter.formatDuration(currentSeconds));

            // resume() runs in both cases; for a paused session setPaused(true) was applied first.
            counter.resume();
            saveButton.setEnabled(true);
        }

    }

    /**
     * Persists and shows the new interval. It reschedules only while running, since a pause has
     * already cancelled alarm 3000 and resuming or starting schedules it. A value of 0 cancels the
     * alarm.
     */
    @Override
    public void onNumberSelected(int minutes) {
        alarmSeconds = minutes * 60;
        saveAlarmMinutes(minutes);
        showAlarmMinutes(minutes);
        alarmMinutes = minutes;
        if (startTime != null && !isPaused) {
            if (alarmSeconds > 0) {
                // Seconds left until the next multiple of the new interval: for 300 s, current 120
                // gives 180; current 420 gives -120, so 300 - 420 % 300 = 180.
                int time = alarmSeconds - currentSeconds;
                if (time < 0) {
                    time = alarmSeconds - (currentSeconds % alarmSeconds);
                }
                scheduleAlarm(new Date(), time, 3000);
            } else {
                alarmScheduler.cancelAlarm(3000);
            }
        }
    }

    /**
     * Sets up the views, the handlers, the tick listener, the alarm label and the restart
     * receiver. The timer itself is restored later, in onResume.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obnefen.milktime.R.layout.activity_pump);

        ((InitApplication) getApplication()).attachAdView((ViewGroup) findViewById(com.obnefen.milktime.R.id.container), adListener);


        prefManager = new PreferenceStore(getApplicationContext());
        View mFocusView = findViewById(com.obnefen.milktime.R.id.focusView);
        EditText memoTxt = findViewById(com.obnefen.milktime.R.id.editText);
        leftAmountText = findViewById(com.obnefen.milktime.R.id.leftAmountText);
        rightAmountText = findViewById(com.obnefen.milktime.R.id.rightAmountText);

        bothOnRadio = findViewById(com.obnefen.milktime.R.id.rb_on);
        bothOffRadio = findViewById(com.obnefen.milktime.R.id.rb_off);
        bothRadioGroup = findViewById(com.obnefen.milktime.R.id.radioGroupBoth);

        startButton = findViewById(com.obnefen.milktime.R.id.startButton);
        rightButton = findViewById(com.obnefen.milktime.R.id.rightButton);
        leftButton = findViewById(com.obnefen.milktime.R.id.leftButton);

        rightTextView = findViewById(com.obnefen.milktime.R.id.rightTextView);
        leftTextView = findViewById(com.obnefen.milktime.R.id.leftTextView);
        bothTextView = findViewById(com.obnefen.milktime.R.id.bothTextView);

        // The side layout is the starting state; the both button and label stay hidden until the
        // radio or a restore selects both mode.
        startButton.setVisibility(View.INVISIBLE);
        bothTextView.setVisibility(View.INVISIBLE);

        List<View> inputViews = new ArrayList<>();
        inputViews.add(memoTxt);
        inputViews.add(leftAmountText);
        inputViews.add(rightAmountText);
        bindFocusListeners(mFocusView, inputViews);
        // The handlers only reference alarmScheduler when clicked, so creating it on the next line
        // is early enough.
        setupButtons();
        alarmScheduler = new AlarmScheduler(getApplicationContext());
        currentTimerText = findViewById(com.obnefen.milktime.R.id.currentTimer);
        currentTimerText.setText("00:00:00");
        leftTimerText = findViewById(com.obnefen.milktime.R.id.leftTimer);
        rightTimerText = findViewById(com.obnefen.milktime.R.id.rightTimer);
        totalTimerText = findViewById(com.obnefen.milktime.R.id.totalTimer);

        // Each tick advances the timers; while paused the current timer blinks.
        counter.setListener(new Stopwatch.TickListener() {

            @Override
            public void onTick(final int tick, final boolean paused) {

                // Ticks are posted to handler, created with the no-argument constructor while the
                // activity was being built, so the views are updated on that thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            // The pre-increment makes the first tick show 00:00:01.
                            currentTimerText.setText(counter.formatDuration(++currentSeconds));
                            if (currentSeconds > 0) {
                                // The both case follows the radio button, not isBoth, and advances
                                // both side counters.
                                if (bothOnRadio.isChecked()) {
                                    leftTimerText.setText(counter.formatDurationStyled(++leftSeconds, true));
                                    rightTimerText.setText(counter.formatDurationStyled(++rightSeconds, true));
                                } else if (isLeftCurrent) {
                                    leftTimerText.setText(counter.formatDurationStyled(++leftSeconds, true));
                                } else {
                                    rightTimerText.setText(counter.formatDurationStyled(++rightSeconds, true));
                                }
                                totalTimerText.setText(counter.formatDurationStyled(++totalSeconds, true));
                            }

                        } else {
                            // While paused, each tick alternates between the value and empty text,
                            // so the current timer blinks.
                            if (currentTimerText.getText().toString().equals("")) {
                                currentTimerText.setText(counter.formatDuration(currentSeconds));
                            } else {
                                currentTimerText.setText("");
                            }
                        }
                    }
                });


            }

        });


        // Lets the volume keys adjust the media stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        alarmText = (TextView) findViewById(com.obnefen.milktime.R.id.alarmText);
        leftAmountLabel = (TextView) findViewById(com.obnefen.milktime.R.id.textLeftAmountLabel);
        rightAmountLabel = (TextView) findViewById(com.obnefen.milktime.R.id.textRightAmountLabel);
        // Must follow the label lookups above, since it sets their text; it also loads
        // alarmMinutes for the next line.
        loadPreferences();
        showAlarmMinutes(alarmMinutes);

        // Restore the timer when a "restart_timer" broadcast arrives
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                restartReceiver,
                new IntentFilter("restart_timer")
        );


    }

    /**
     * Back works like the back button: the session is saved, not discarded. Other keys return
     * false, unhandled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            savePumpState();
            finish();
            return true;
        }
        return false;
    }

    /**
     * Saves on every pause, including after save or cancel, where the null startTime clears the
     * stored session. The stopwatch stops, and catch-up relies on the stored save time.
     */
    protected void onPause() {
        super.onPause();
        savePumpState();
        handlerThread = null;
        // Counter should stop ticking.
        counter.stop();
    }

    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(restartReceiver);
        super.onDestroy();
    }

    /**
     * -1 marks a missing value; restoreTimerState in onResume then replaces startTime if a session
     * was stored.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        long time = savedInstanceState.getLong("startDateTime", -1);
        if (time > 0) {
            startTime = new Date(time);
        }
    }


    protected void onResume() {

        super.onResume();
        restoreTimerState();
    }

    /**
     * The start time is kept only once a session has begun.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (startTime != null) {
            savedInstanceState.putLong("startDateTime", startTime.getTime());
        }
        super.onSaveInstanceState(savedInstanceState);
    }
}
