/*
 * Lets the user set the alarm interval for breast feeding (type 0), bottle (type 2) and pump (type
 * 5). It also schedules or cancels the alarm for each type relative to its last recorded start
 * time. Preferences store the intervals in seconds, while the labels, fields and time pickers use
 * minutes. onCreate loads the base times and shows the saved intervals before it attaches the
 * picker listeners. Each picker result reaches onValueRangeChanged, which updates the label and
 * field and then calls saveAlarm to persist the value and reschedule.
 */
package com.obnefen.milktime;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.AlarmScheduler;
import com.obnefen.milktime.module.EntityQuery;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.TimeUtils;

import java.util.Date;

public class AlarmSettingActivity extends BaseActivity {

    TextView nursingTimeView;
    TextView bottleTimeView;

    TextView pumpTimeView;

    /**
     * Current intervals in minutes, filled by showDuration and updated by picker results; the
     * pickers use them as their starting value.
     */
    int breastFeedingMinutes;
    int bottleMinutes;
    int pumpMinutes;

    /**
     * Last start time of each activity, used as the base an alarm is offset from. A value is null
     * when the query finds none.
     */
    Date bfAlarmTime;
    Date bottleAlarmTime;
    Date pumpAlarmTime;

    PreferenceStore settingsStore;
    MilkTimerPref settingsPref;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        ((InitApplication) getApplication()).attachAdView(container,adListener);

        nursingTimeView = (CustomTextView) findViewById(R.id.nursingTimeText);
        bottleTimeView = (CustomTextView) findViewById(R.id.bottleTimeText);
        pumpTimeView = (CustomTextView) findViewById(R.id.pumpTimeText);

        settingsStore = new PreferenceStore(getApplicationContext());
        settingsPref = settingsStore.getMilkTimerPref();

        getSupportActionBar().setTitle(getString(R.string.settingMenuAlarm));


        loadAlarmTimes();
        showSavedAlarms();
        setupPickers();
    }

    /**
     * The type codes passed here match the alarm request codes used by the scheduler and the alarm
     * screens.
     */
    private void showSavedAlarms ()
    {
        int settingBf = settingsPref.getSettingAlarmBf();
        int settingBottle = settingsPref.getSettingAlarmBottle();
        int settingPump= settingsPref.getSettingAlarmPump();

        showDuration(nursingTimeView, settingBf, 0);
        showDuration(bottleTimeView,settingBottle,2);
        showDuration(pumpTimeView,settingPump, 5);

    }

    /**
     * Splits seconds into hours and leftover whole minutes. For example, 5400 gives hour 1, a
     * remainder of 1800 and minutes 30, so the field becomes 90 and the label shows the plural
     * hour text followed by "30". Seconds under a minute round down, so 59 gives 0. When both
     * parts are 0 the label keeps whatever text the layout gives it.
     */
    private void showDuration (TextView textView, int seconds, int type) {

        int hour = 0;
        if ( seconds > 0 ) {
            hour =  seconds / 3600 ;
        }
        int minutes = seconds - ( hour * 3600 ) ;

        if ( minutes > 0 ) {
            minutes = minutes / 60 ;
        }

        switch (type) {
            case 0:
                breastFeedingMinutes = hour * 60 + minutes;
                break;
            case 2:
                bottleMinutes = hour * 60 + minutes;
                break;
            case 5:
                pumpMinutes = hour * 60 + minutes;
                break;
        }

        if (hour > 0 || minutes > 0) {
            if (hour == 0) {
                textView.setText(minutes + getString(R.string.Min));
            } else {

                textView.setText(getResources().getQuantityString(R.plurals.plural_hour, hour , hour) + minutes + getString(R.string.Min));
            }
        }
    }

    private void loadAlarmTimes()
    {
        // realm comes from the base activity; the bottle base time looks at both types 2 and 1.
        EntityQuery query = new EntityQuery(realm);

        bfAlarmTime = query.getLastStartTime(0);
        bottleAlarmTime = query.getLastStartTimeOfEitherType(2, 1);
        pumpAlarmTime = query.getLastStartTime(5);

    }

    private void setupPickers(){

        nursingTimeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every picker uses the same fragment tag; the type argument is what tells
                        // onValueRangeChanged which alarm changed.
                        DialogFragment newFragment = TimePickerDialogFragment.newInterval(getApplication(), 0, breastFeedingMinutes, true);
                        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlarmDialogTheme);
                        newFragment.show(getFragmentManager(), "alarmSetting");
                    }
                });

        bottleTimeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment newFragment = TimePickerDialogFragment.newInterval(getApplication(), 2, bottleMinutes, true);
                        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlarmDialogTheme);
                        newFragment.show(getFragmentManager(), "alarmSetting");
                    }
                });

        pumpTimeView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogFragment newFragment = TimePickerDialogFragment.newInterval(getApplication(), 5, pumpMinutes, true);
                        newFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AlarmDialogTheme);
                        newFragment.show(getFragmentManager(), "alarmSetting");
                    }
                });

    }

    @Override
    public void onValueRangeChanged(int type, int minutes) {

        switch (type) {
            case 0:
                nursingTimeView.setText(TimeUtils.formatMinutes(this,minutes));
                breastFeedingMinutes = minutes;
                break;
            case 2:
                bottleTimeView.setText(TimeUtils.formatMinutes(this,minutes));
                bottleMinutes = minutes;
                break;
            case 5:
                pumpTimeView.setText(TimeUtils.formatMinutes(this,minutes));
                pumpMinutes = minutes;
                break;
        }

        saveAlarm(type);
    }

    /**
     * Converts minutes to seconds, for example 45 to 2700, stores the value for this type and
     * saves the whole preference object. With a positive offset it schedules the alarm at the base
     * time plus the offset; with zero it cancels it. Neither happens when no base time was
     * recorded, although the setting is still saved. Any type other than 0, 2 or 5 leaves the
     * offset at 0 and the base time null, so only the save takes place.
     */
    private void saveAlarm(int alarmCode) {
        AlarmScheduler scheduler = new AlarmScheduler(getApplicationContext());

        Date baseTime = null;
        int offsetInSeconds = 0;

        switch (alarmCode) {
            case 0:
                baseTime = bfAlarmTime;
                offsetInSeconds = breastFeedingMinutes * 60;
                settingsPref.setSettingAlarmBf(offsetInSeconds);
                break;
            case 2:
                baseTime = bottleAlarmTime;
                offsetInSeconds = bottleMinutes * 60;
                settingsPref.setSettingAlarmBottle(offsetInSeconds);
                break;
            case 5:
                baseTime = pumpAlarmTime;
                offsetInSeconds = pumpMinutes * 60;
                settingsPref.setSettingAlarmPump(offsetInSeconds);
                break;
        }
        settingsStore.saveMilkTimerPref(settingsPref);

        if (offsetInSeconds > 0) {
            if (baseTime != null) {
                scheduler.scheduleAtOffset(baseTime, offsetInSeconds, alarmCode);
            }
        } else {
            if (baseTime != null) {
                scheduler.cancelAlarm(alarmCode);
            }
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
