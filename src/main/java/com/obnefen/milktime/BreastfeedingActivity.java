/*
 * Runs a breastfeeding session timer with a tally for each side, a counter for the current segment
 * and a repeating interval alarm. Taps on the left and right buttons start the session, pause or
 * resume the active side, or switch sides, and each switch restarts the segment and logs the side.
 * On each unpaused Stopwatch tick, the handler adds one second to the segment, the active side and
 * the total. The session survives leaving the screen because onPause writes it to MilkTimerPref
 * and onResume reads it back. Save stores it as a Realm entity and finishes the screen.
 */
package com.obnefen.milktime;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.Stopwatch;
import com.obnefen.milktime.module.TimeUtils;

import java.util.Date;
import java.util.UUID;

public class BreastfeedingActivity extends BaseActivity {

    /**
     * Created when the activity is constructed, so it posts to that thread's looper; the tick
     * listener routes every view update through it.
     */
    private Handler handler = new Handler();
    TextView memoText;
    ImageButton cancelButton, saveButton;
    /**
     * True while the active side is paused; ticks then blink the segment display instead of
     * counting, and the interval alarm stays cancelled.
     */
    private boolean isPaused;
    private PreferenceStore prefStore;
    private AlarmScheduler alarmScheduler;
    HandlerThread timerThread;

    /**
     * Drives the ticks; the side buttons treat an elapsed value above zero as a session in
     * progress.
     */
    private final Stopwatch counter = new Stopwatch();

    /**
     * Null means no session. The first side tap sets it. It becomes the record's start time, the
     * base for the alarm set after saving, and the flag saveTimerState uses to choose between
     * persisting and clearing.
     */
    private Date startTime = null;
    /**
     * A comma-terminated list of sides in tap order, 0 for left and 1 for right: left, then right,
     * then left gives "0,1,0,".
     */
    private String breastLog = "";
    /**
     * Seconds counted while unpaused: the session total, the sum for each side, and currentSeconds
     * for the segment since the last side change.
     */
    private int totalSeconds = 0, leftSeconds = 0, rightSeconds = 0, currentSeconds = 0;
    /**
     * alarmMinutes is the length of the repeating interval alarm, with 0 meaning off;
     * settingAlarmSeconds is the delay passed for the alarm scheduled after saving.
     */
    private int alarmMinutes = 0, settingAlarmSeconds = 0;
    /**
     * alarmMinutes in seconds, kept in step by showAlarmText and onNumberSelected.
     */
    private int alarmSeconds = 0;
    /**
     * True for left, false for right; it picks which side's seconds each tick increments.
     */
    private boolean isLeftSide;

    TextView leftTimerText, rightTimerText, alarmText, totalTimerText, currentTimerText;

    /**
     * Reloads the persisted session when a local "restart_timer" broadcast arrives; registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver restartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restoreTimerState();
        }
    };

    /**
     * Discards the session: cancels the interval alarm and nulls startTime, so the saveTimerState
     * that onPause runs after finish clears the saved session instead of keeping it.
     */
    private void cancelRecording() {
        alarmScheduler.cancelAlarm(1000);
        resetState();
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * Called once when the session starts and once for each side switch, never on pause or resume.
     */
    private void appendBreastSide(int side) {
        breastLog += String.valueOf(side) + ",";
    }

    /**
     * Reads the interval and the delay for the alarm set after saving; onCreate calls it before
     * showAlarmText displays the interval.
     */
    private void loadPreferences() {
        MilkTimerPref milkTimerPref = prefStore.getMilkTimerPref();
        alarmMinutes = milkTimerPref.getBfAlarmMinutes();
        settingAlarmSeconds = milkTimerPref.getSettingAlarmBf();
    }

    /**
     * Returns the fields to their not-started values; clearing startTime makes the next
     * saveTimerState take its clearing branch.
     */
    private void resetState() {
        breastLog = "";
        startTime = null;
        leftSeconds = rightSeconds = currentSeconds = totalSeconds = 0;
        isPaused = false;
        isLeftSide = false;
    }

    // Schedules the alarm for the rest of the current alarm interval.
    private void scheduleAlarm() {
        int currentTimeSeconds = currentSeconds;
        int diff = 0;
        if (alarmMinutes > 0) {
            // Request code 1000 is used by every interval alarm call here, so this drops any
            // pending interval alarm before rearming.
            alarmScheduler.cancelAlarm(1000);
            // Past one interval only the remainder counts: 5 minutes with 420 s in the segment
            // gives 420 % 300 = 120, so the alarm fires in 180 s. At exactly 300 s, diff is 0 and
            // scheduleTimerTick schedules nothing after the cancel.
            if (alarmMinutes * 60 < currentTimeSeconds) {
                currentTimeSeconds = (currentSeconds % (alarmMinutes * 60));
            }
            diff = (alarmMinutes * 60) - currentTimeSeconds;
            scheduleTimerTick(new Date(), diff, 1000);
        }
    }

    /**
     * Writes the session as a new Entity of type 0 with a random UUID id, inside one Realm
     * transaction.
     */
    private boolean saveRecord() {
        String id = UUID.randomUUID().toString();
        try {
            realm.beginTransaction();
            Entity record = realm.createObject(Entity.class);
            record.realmSet$id(id);
            record.setUserId(userId);
            record.setType(0);
            record.setStartTime(startTime);
            record.setEndTime(new Date());
            // Side times are stored in whole minutes rounded down, except that any nonzero time
            // under a minute counts as 1: 45 s gives 1, 150 s gives 2 and 0 s gives 0.
            if (leftSeconds != 0 && (leftSeconds / 60) == 0) {
                record.setLeftTime(1);
            } else {
                record.setLeftTime(leftSeconds / 60);

            }
            if (rightSeconds != 0 && (rightSeconds / 60) == 0) {
                record.setRightTime(1);
            } else {
                record.setRightTime(rightSeconds / 60);
            }
            record.setRootBreastFeeding(breastLog);
            record.setMemo(memoText.getText().toString());
            record.setSynced(false);
            // The upload is requested while the transaction is still open, before the commit.
            syncManager.uploadRecord(record);
            commitTransaction();
        } catch (Exception e) {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        }
        return true;
    }

    /**
     * Persists the session so it survives leaving the screen. While a session runs, every field is
     * written with the current time as a stamp, so restoreTimerState can add the seconds spent
     * away. Otherwise the saved session is cleared and isBfStart becomes false.
     */
    private void saveTimerState() {
        MilkTimerPref milkTimerPref = prefStore.getMilkTimerPref();
        if (startTime != null) {
            TextView memo = (TextView) findViewById(R.id.editText);
            milkTimerPref.setBfStart(true);
            milkTimerPref.setBfStartTimerDate(startTime);
            milkTimerPref.setBfTimerCurrentSecond(currentSeconds);
            milkTimerPref.setBfTimerSecond(totalSeconds);
            milkTimerPref.setBfTimerLeftSecond(leftSeconds);
            milkTimerPref.setBfTimerRightSecond(rightSeconds);
            milkTimerPref.setBfTimerStartBreast(breastLog);
            milkTimerPref.setBfTimerDate(new Date());
            milkTimerPref.setBfTimerPause(isPaused);
            milkTimerPref.setBfTimerCurrent(isLeftSide);
            milkTimerPref.setBfTimerMemo(memo.getText().toString());
            milkTimerPref.setCounterCount(counter.getElapsed());
        } else {
            milkTimerPref.setBfStartTimerDate(null);
            milkTimerPref.setBfStart(false);
            milkTimerPref.setBfTimerCurrentSecond(0);
            milkTimerPref.setBfTimerSecond(0);
            milkTimerPref.setBfTimerLeftSecond(0);
            milkTimerPref.setBfTimerRightSecond(0);
            milkTimerPref.setBfTimerStartBreast("");
            milkTimerPref.setBfTimerDate(null);
            milkTimerPref.setBfTimerPause(false);
            milkTimerPref.setBfTimerCurrent(false);
            milkTimerPref.setBfTimerMemo("");
        }

        prefStore.saveMilkTimerPref(milkTimerPref);
    }

    /**
     * Does nothing for a zero or negative delay, so an interval of 0 schedules nothing.
     */
    private void scheduleTimerTick(Date startTime, int seconds, int requestCode) {
        if (seconds > 0) {
            alarmScheduler.scheduleAtOffset(startTime, seconds, requestCode);
        }

    }


    /**
     * Wires every button on the screen. Save starts disabled and is enabled once a side starts or
     * a session is restored.
     */
    private void setupButtons() {
        saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startTime == null) {
                    return;
                }
                saveRecord();

                // A positive delay setting arms a separate alarm under request code 0, which the
                // interval alarm cancel on the next line leaves pending.
                if (settingAlarmSeconds > 0) {
                    alarmScheduler.scheduleAtOffset(startTime, settingAlarmSeconds, 0);
                }
                alarmScheduler.cancelAlarm(1000);

                resetState();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        });

        cancelButton = (ImageButton) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRecording();
            }
        });

        // Back keeps the session: it is persisted and the screen closes without a result, so
        // onResume can restore it on return.
        View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTimerState();
                finish();
            }
        });
        final ImageButton rightButton = (ImageButton) findViewById(R.id.rightButton);
        final ImageButton leftButton = (ImageButton) findViewById(R.id.leftButton);
        // Three cases: with no session yet, a tap starts one on the left; with left active, it
        // toggles pause; with right active, it switches to the left.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (counter.getElapsed() > 0) {
                    if (isLeftSide) {
                        // Resuming calls scheduleAlarm, which rearms the alarm for what remains of
                        // the segment's interval; pausing cancels it.
                        if (isPaused) {
                            isPaused = false;
                            leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                            leftTimerText.setText(counter.formatDurationStyled(leftSeconds, true));
                            counter.resume();
                            scheduleAlarm();
                        } else {
                            isPaused = true;
                            alarmScheduler.cancelAlarm(1000);
                            leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);
                            counter.pause();
                        }
                    } else {
                        // Switching sides resumes a paused counter first, restarts the segment at
                        // 0, logs side 0 and arms a full interval alarm from now.
                        if (isPaused) {
                            counter.resume();
                        }
                        isPaused = false;
                        isLeftSide = true;
                        currentSeconds = 0;
                        rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.right);
                        leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                        appendBreastSide(0);
                        counter.reset();
                        scheduleTimerTick(new Date(), alarmMinutes * 60, 1000);
                    }
                } else {
                    // First tap: setting startTime marks the session as running for saving and
                    // persistence.
                    isLeftSide = true;
                    isPaused = false;
                    currentSeconds = 0;
                    startTime = new Date();
                    leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                    appendBreastSide(0);
                    counter.start();
                    scheduleTimerTick(new Date(), alarmMinutes * 60, 1000);
                }
                saveButton.setEnabled(true);
            }
        });
        // Mirrors the left button with the sides swapped: it logs 1, and it toggles pause when
        // right is already active.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (counter.getElapsed() > 0) {
                    if (isLeftSide) {
                        if (isPaused) {
                            counter.resume();
                        }
                        isPaused = false;
                        isLeftSide = false;
                        currentSeconds = 0;
                        leftButton.setBackgroundResource(com.obnefen.milktime.R.drawable.left);
                        rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                        appendBreastSide(1);
                        counter.reset();
                        scheduleTimerTick(new Date(), alarmMinutes * 60, 1000);
                    } else {
                        if (isPaused) {
                            isPaused = false;
                            rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                            counter.resume();
                            scheduleAlarm();
                        } else {
                            alarmScheduler.cancelAlarm(1000);
                            isPaused = true;
                            rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.start);
                            counter.pause();
                        }
                    }
                } else {
                    isLeftSide = false;
                    isPaused = false;
                    currentSeconds = 0;
                    startTime = new Date();
                    rightButton.setBackgroundResource(com.obnefen.milktime.R.drawable.pause);
                    appendBreastSide(1);
                    counter.start();
                    scheduleTimerTick(new Date(), alarmMinutes * 60, 1000);
                }
                saveButton.setEnabled(true);
            }
        });
        // Opens the interval picker preset to the current minutes; the chosen value comes back
        // through onNumberSelected.
        ImageButton alarmButton = (ImageButton) findViewById(R.id.alarmButton);
        alarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogFragment newFragment = AlarmDialogFactory.createWithDefaultValue(getApplication(), alarmMinutes);
                newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlarmDialogTheme);
                newFragment.show(getFragmentManager(), "breastfeeding_timer");
            }
        });
    }

    /**
     * Persists only the interval, so it becomes the default next time.
     */
    private void saveAlarmMinutes(int alarmMinutes) {
        MilkTimerPref milkTimerPref = prefStore.getMilkTimerPref();
        milkTimerPref.setBfAlarmMinutes(alarmMinutes);
        prefStore.saveMilkTimerPref(milkTimerPref);
    }


    /**
     * Rebuilds the session from preferences when one was saved. A running session gets the seconds
     * since it was saved: 100 s on the left, saved 30 s ago, comes back as 130 s on the left, and
     * the segment and total also gain 30 s. A paused session gets no catch-up.
     */
    private void restoreTimerState() {
        MilkTimerPref milkTimerPref = prefStore.getMilkTimerPref();
        if (milkTimerPref.isBfStart()) {
            TextView memo = ((TextView) findViewById(R.id.editText));
            memo.setText(milkTimerPref.getBfTimerMemo());
            startTime = milkTimerPref.getBfStartTimerDate();
            currentSeconds = milkTimerPref.getBfTimerCurrentSecond();
            totalSeconds = milkTimerPref.getBfTimerSecond();
            leftSeconds = milkTimerPref.getBfTimerLeftSecond();
            rightSeconds = milkTimerPref.getBfTimerRightSecond();
            breastLog = milkTimerPref.getBfTimerStartBreast();
            isLeftSide = milkTimerPref.isBfTimerCurrent();
            isPaused = milkTimerPref.isBfTimerPause();
            // Restoring the saved elapsed value makes the side buttons see a session in progress
            // again.
            counter.setElapsed(milkTimerPref.getCounterCount());
            ImageButton target = (ImageButton) findViewById(R.id.rightButton);
            long elapsedSeconds = TimeUtils.secondsSince(milkTimerPref.getBfTimerDate());
            if (isLeftSide) {
                target = (ImageButton) findViewById(R.id.leftButton);
            }
            if (isPaused) {
                target.setBackgroundResource(R.drawable.start);
                counter.setPaused(isPaused);
            } else {
                target.setBackgroundResource(R.drawable.pause);
                currentSeconds += elapsedSeconds;
                totalSeconds += elapsedSeconds;
                if (isLeftSide) {
                    leftSeconds += elapsedSeconds;
                } else {
                    rightSeconds += elapsedSeconds;
                }
            }
            leftTimerText.setText(counter.formatDurationStyled(leftSeconds, true));
            rightTimerText.setText(counter.formatDurationStyled(rightSeconds, true));
            totalTimerText.setText(counter.formatDurationStyled(totalSeconds, true));
            currentTimerText.setText(counter.formatDuration(currentSeconds));
            counter.resume();
            saveButton.setEnabled(true);
            // Re-arms the interval alarm from the restored segment time, unless paused.
            if (!isPaused) {
                scheduleAlarm();
            }
        }
    }

    /**
     * While running, the alarm is armed for the time left in the segment: 5 minutes with 120 s
     * elapsed fires in 180 s. Past the new interval, it fires at the next multiple of the interval:
     * 430 s gives 430 % 300 = 130, so it fires in 170 s. Choosing 0 cancels the
     * interval alarm. Before the start and while paused nothing is scheduled or cancelled, though
     * the value is still saved and shown.
     */
    @Override
    public void onNumberSelected(int minutes) {
        alarmSeconds = minutes * 60;
        saveAlarmMinutes(minutes);
        showAlarmText(minutes);
        // Stored so later resumes and side switches use the new interval.
        alarmMinutes = minutes;
        if (startTime != null && !isPaused) {
            if (alarmSeconds > 0) {
                int timePastSinceStart;
                int diff = alarmSeconds - currentSeconds;

                if (diff < 0) {
                    timePastSinceStart = (currentSeconds % alarmSeconds);
                    diff = alarmSeconds - timePastSinceStart;
                }
                scheduleTimerTick(new Date(), diff, 1000);
            } else {
                alarmScheduler.cancelAlarm(1000);
            }
        }
    }

    private void showAlarmText(int minutes) {
        if (minutes == 0) {
            alarmText.setText(getResources().getString(R.string.AlarmOff));
        } else {
            alarmText.setText(getResources().getQuantityString(R.plurals.plural_minute, minutes, minutes));
        }
        // Keeps alarmSeconds matching the shown value, since onCreate reaches here without going
        // through onNumberSelected.
        alarmSeconds = minutes * 60;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breastfeeding);
        ((InitApplication) getApplication()).attachAdView((ViewGroup) this.findViewById(R.id.container), adListener);
        prefStore = new PreferenceStore(getApplicationContext());
        bindFocusListener(findViewById(R.id.focusView), (EditText) findViewById(R.id.editText));
        // setupButtons runs before the timer views and alarmScheduler are assigned; its listeners
        // read them only on click, after onCreate has finished.
        setupButtons();
        currentTimerText = (TextView) findViewById(R.id.currentTimer);
        currentTimerText.setText("00:00:00");
        leftTimerText = (TextView) findViewById(R.id.leftTimer);
        rightTimerText = (TextView) findViewById(R.id.rightTimer);
        totalTimerText = (TextView) findViewById(R.id.totalTimer);
        memoText = (TextView) findViewById(R.id.editText);
        alarmScheduler = new AlarmScheduler(getApplicationContext());

        // Each tick is posted to the handler, so its view updates run on the thread that created
        // the activity.
        counter.setListener(new Stopwatch.TickListener() {
            @Override
            public void onTick(final int elapsed, final boolean paused) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            // An unpaused tick adds one second to the segment, the active side and
                            // the total, in that order, and redraws each.
                            currentTimerText.setText(counter.formatDuration(++currentSeconds));
                            if (currentSeconds > 0) {
                                if (isLeftSide) {
                                    leftTimerText.setText(counter.formatDurationStyled(++leftSeconds, true));
                                } else {
                                    rightTimerText.setText(counter.formatDurationStyled(++rightSeconds, true));
                                }
                                totalTimerText.setText(counter.formatDurationStyled(++totalSeconds, true));
                            }
                        } else {
                            // Blink the current timer while paused
                            String currentSecondsText = currentTimerText.getText().toString();
                            if (currentSecondsText.equals("")) {
                                currentTimerText.setText(counter.formatDuration(currentSeconds));
                            } else {
                                currentTimerText.setText("");
                            }
                        }
                    }
                });
            }
        });
        // Hardware volume keys adjust the media stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        alarmText = (TextView) findViewById(R.id.alarmText);
        loadPreferences();
        showAlarmText(alarmMinutes);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(restartReceiver, new IntentFilter("restart_timer"));
    }

    /**
     * The back key acts like the on-screen back button, persisting and then finishing; other keys
     * return false without calling the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                saveTimerState();
                finish();
                return true;
        }

        return false;
    }

    /**
     * Every pause persists the session and stops the Stopwatch; onResume restores both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveTimerState();
        timerThread = null;
        counter.stop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(restartReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the start time travels through the instance state, and the default of -1 means a
        // missing value is ignored; the rest comes from preferences in onResume.
        long lSetStartDateTime = savedInstanceState.getLong("startDateTime", -1);
        if (lSetStartDateTime > 0) {
            startTime = new Date(lSetStartDateTime);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        restoreTimerState();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the start time in milliseconds only while a session runs, matching the positive
        // check in onRestoreInstanceState.
        if (startTime != null) {
            savedInstanceState.putLong("startDateTime", startTime.getTime());
        }
        super.onSaveInstanceState(savedInstanceState);
    }
}
