/*
 * Shows a full-screen alarm over the lock screen, plays the alarm sound and displays a message
 * chosen by the "REQUEST_CODE" extra. Tapping the layout or the message dismisses it, and a
 * background HandlerThread dismisses it after 15 seconds if the message is still showing. For
 * codes 1000, 2000 and 3000 it schedules the next reminder the same number of minutes ahead. It
 * also broadcasts "restart_timer" locally. The static alarmActive flag is shared between the
 * lifecycle methods, the click handlers and the timer callback, and other classes can read it
 * through isAlarmActive.
 */
package com.obnefen.milktime;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.AlarmSoundPlayer;
import com.obnefen.milktime.module.PreferenceStore;

import java.util.Date;

public class AlarmNotificationActivity extends AppCompatActivity {

    /**
     * Static, so it holds one value across all instances. It is true from onStart until a tap or
     * onDestroy.
     */
    private static boolean alarmActive;
    private com.obnefen.milktime.module.AlarmScheduler alarmScheduler;
    private Handler mainHandler;
    HandlerThread timerThread;
    AnimatingTextView messageView;

    public AlarmNotificationActivity() {
        // Handler() binds to the looper of the constructing thread. The activity is created on the
        // main thread, so posts through it reach the UI thread.
        mainHandler = new Handler();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarmnotification);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(0, 0);

        AlarmSoundPlayer.init(getApplicationContext());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        messageView = (AnimatingTextView) findViewById(R.id.animatingTextView);
        LinearLayout linerLayout = (LinearLayout) findViewById(R.id.linerLayout);
        linerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first makes a pending auto-dismiss callback do nothing.
                alarmActive = false;
                messageView.hideAnimated();
                finish();

            }
        });

        // テキストがタップされたらアニメーションを再生する
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hideAnimated returns early when the view is not VISIBLE, so forcing VISIBLE here
                // makes sure the out animation runs.
                messageView.setVisibility(View.VISIBLE);

                alarmActive = false;
                messageView.hideAnimated();

                finish();
            }
        });
        alarmScheduler = new AlarmScheduler(getApplicationContext());
        PreferenceStore settingsStore = new PreferenceStore(this);

        Intent i = getIntent();
        int requestCode = i.getIntExtra("REQUEST_CODE",-1);
        String alarmMessage;

        // Codes 0, 2 and 5 only set text. Any other code not listed leaves the layout's default
        // text and schedules nothing.
        switch (requestCode) {
            case 0:
                messageView.setText(getString(R.string.BreastFeedingTime));
                break;
            case 2:
                messageView.setText(getString(R.string.MilkTime));
                break;
            case 5:
                messageView.setText(getString(R.string.PumpTime));
                break;
            case 1000:
                int bfAlarmMinutes = settingsStore.getMilkTimerPref().getBfAlarmMinutes();
                alarmMessage = getPassedMinutesText(bfAlarmMinutes);
                messageView.setText(alarmMessage);
                // Reschedules the same code from now. For example, 30 stored minutes gives a new
                // alarm 1800 seconds later, so the reminder repeats until its interval is set to
                // 0.
                scheduleReminder(new Date(), bfAlarmMinutes, requestCode);
                break;
            case 3000:
                int pumpAlarmMinutes = settingsStore.getMilkTimerPref().getPumpAlarmMinutes();
                alarmMessage = getPassedMinutesText(pumpAlarmMinutes);
                messageView.setText(alarmMessage);
                scheduleReminder(new Date(), pumpAlarmMinutes, requestCode);
                break;
            case 2000:
                int milkAlarmMinutes = settingsStore.getMilkTimerPref().getMilkAlarmMinutes();
                alarmMessage =  getPassedMinutesText(milkAlarmMinutes);
                messageView.setText(alarmMessage);
                scheduleReminder(new Date(), milkAlarmMinutes, requestCode);
                break;
        }

        //アラームがトリガーされたら、タイマーを再スタートする
        Intent local = new Intent("restart_timer");
        // Sent on every creation, whatever the code.
        LocalBroadcastManager.getInstance(this).sendBroadcast(local);


    }

    private String getPassedMinutesText(int minutes) {
        if (minutes == 1) {
            return getString(R.string.PassedMinute, minutes);
        } else {
            return getString(R.string.PassedMinutes, minutes);
        }
    }

    /**
     * A zero or negative interval schedules nothing, so turning an interval off ends the chain of
     * reminders. The offset is passed in seconds.
     */
    private void scheduleReminder(Date baseTime, int passedMinutes, int requestCode) {

        if (passedMinutes > 0) {
            alarmScheduler.scheduleAtOffset(baseTime, passedMinutes * 60, requestCode);
        }
    }

    public static boolean isAlarmActive() {
        return alarmActive;
    }

    @Override
    public void onDestroy() {
        AlarmSoundPlayer.release();
        alarmActive = false;
        // The thread exists only if onStart ran; quitting it drops auto-dismiss callbacks that
        // have not run yet.
        if (timerThread != null) {
            timerThread.quit();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // showAnimated does nothing if the message is already visible, so returning to the
        // activity does not replay the in animation.
        messageView.showAnimated();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the timer is posted, so the callback sees the alarm as active unless the user
        // dismisses it first.
        alarmActive = true;
        scheduleAutoDismiss();
        AlarmSoundPlayer.play();
    }

    private void scheduleAutoDismiss() {
        // The thread is created once, reused and quit in onDestroy. Each onStart posts another
        // 15-second callback, and earlier ones stay queued.
        if (timerThread == null) {
            timerThread = new HandlerThread("foo");
            timerThread.start();
        }
        // The delay runs on the background looper, but the view and finish() are reached through
        // mainHandler because views may only be changed on the UI thread.
        new Handler(timerThread.getLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAlarmActive()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the message was already hidden by a tap, this skips stopping the
                            // sound and finishing a second time.
                            if (messageView.isVisible()) {
                                messageView.hideAnimated();
                                AlarmSoundPlayer.stop();
                                finish();
                            }
                        }
                    });
                }
            }
        }, 15 * 1000);
    }
}
