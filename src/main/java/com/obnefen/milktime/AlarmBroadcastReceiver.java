/*
 * Posts the alarm that fired, identified by the "REQUEST_CODE" extra (-1 if absent). On Android 10
 * (Q) and later it shows a notification whose tap opens MainActivity with the same code; on older
 * versions it starts AlarmNotificationActivity directly. getAlarmMessage and formatPassedMinutes
 * build the notification text and read the stored context field, which onReceive sets first.
 */
package com.obnefen.milktime;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.notification.NotificationHelper;

public class AlarmBroadcastReceiver extends BroadcastReceiver {


    /**
     * Set at the start of each onReceive; the private helpers below depend on it.
     */
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Codes 0, 2 and 5 give a fixed message, while 1000, 2000 and 3000 give a message built
        // from stored minutes.
        int requestCode = intent.getIntExtra("REQUEST_CODE", -1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10以上はNotificationを表示する
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            notificationIntent.putExtra("REQUEST_CODE", requestCode);

            // The alarm code is also the PendingIntent request code, so each alarm kind gets its
            // own PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of a matching one that
            // already exists.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper notificationHelper = new NotificationHelper();
            notificationHelper.sendDefaultNotification(context, context.getString(R.string.Alarm), getAlarmMessage(requestCode), pendingIntent);

        } else {

            // API 〜 API 28
            Intent alarmIntent = new Intent(context, AlarmNotificationActivity.class);
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            alarmIntent.putExtra("REQUEST_CODE", requestCode);
            context.startActivity(alarmIntent);
        }
    }

    /**
     * Maps the alarm code to the notification body. Codes 1000, 2000 and 3000 read the current
     * interval for breast feeding, milk and pump from preferences at the moment the alarm fires.
     * Any other code, including -1, gets the fixed fallback text.
     */
    private String getAlarmMessage (int requestCode) {

        PreferenceStore settingsStore = new PreferenceStore(context);
        String alarmMessage;

        switch(requestCode) {
            case 0:
                alarmMessage = context.getString(R.string.BreastFeedingTime);
                break;
            case 2:
                alarmMessage = context.getString(R.string.MilkTime);
                break;
            case 5:
                alarmMessage = context.getString(R.string.PumpTime);
                break;
            case 1000:
                int bfAlarmMinutes = settingsStore.getMilkTimerPref().getBfAlarmMinutes();
                alarmMessage = formatPassedMinutes(bfAlarmMinutes);
                break;
            case 3000:
                int pumpAlarmMinutes = settingsStore.getMilkTimerPref().getPumpAlarmMinutes();
                alarmMessage = formatPassedMinutes(pumpAlarmMinutes);
                break;
            case 2000:
                int milkAlarmMinutes = settingsStore.getMilkTimerPref().getMilkAlarmMinutes();
                alarmMessage = formatPassedMinutes(milkAlarmMinutes);
                break;
            default:
                alarmMessage = "アラームのお知らせです";
        }

        return alarmMessage;
    }

    /**
     * Chooses the singular resource only for exactly 1. For example, 1 uses PassedMinute, while 0
     * and 30 use PassedMinutes, each with the number as its format argument.
     */
    private String formatPassedMinutes(int minutes) {
        if (minutes == 1) {
            return context.getString(R.string.PassedMinute, minutes);
        } else {
            return context.getString(R.string.PassedMinutes, minutes);
        }
    }
}
