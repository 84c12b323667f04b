/*
 * Compact home-screen widget that shows the time of the latest entry of any type, with left,
 * right, milk and refresh buttons. It follows the same path as AppWidget but has its own static
 * repository and click throttle. updateWidget binds each button to a broadcast aimed back at this
 * class. onReceive routes the SMALL actions, sets start flags in the stored MilkTimerPref and
 * calls openMainActivity. That method saves them and opens MainActivity unless a tap was handled
 * in the last two seconds.
 */
package com.obnefen.milktime.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import com.obnefen.milktime.MainActivity;
import com.obnefen.milktime.R;
import com.obnefen.milktime.manager.EntityRepository;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.TimeUtils;

import java.util.Date;

public class AppWidgetSmall extends AppWidgetProvider {

    private static EntityRepository store;
    /**
     * Separate from AppWidget's flag, so a tap on one provider does not block the other during its
     * 2000 ms window.
     */
    private static boolean clickAllowed = true;

    private static PendingIntent getLeftButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidgetSmall.class);
        intent.setAction("LEFT_BUTTON_SMALL_ACTION");
        // Request code 0 is shared by every button; the differing action keeps each PendingIntent
        // distinct.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getMilkButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidgetSmall.class);
        intent.setAction("MILK_BUTTON_SMALL_ACTION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getRefreshButtonIntent(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, AppWidgetSmall.class);
        intent.setAction("REFRESH_BUTTON_SMALL_ACTION");
        // Every widget of this provider, not only those of the update that built the button.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidgetSmall.class)));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getRightButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidgetSmall.class);
        intent.setAction("RIGHT_BUTTON_SMALL_ACTION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the start date-time, a space, then the elapsed time since it, using the app's
     * resources for the text.
     */
    private static String formatLastEvent(Context context, Date startTime) {
        return TimeUtils.formatDateTime(startTime) + " " + TimeUtils.formatSince(startTime, context.getResources());
    }

    /**
     * Synchronized so that concurrent first calls build only one repository, separate from
     * AppWidget's, using the first caller's Context.
     */
    private static synchronized EntityRepository getStore(Context context) {
        if (store == null)
            store = new EntityRepository(context);

        return store;
    }

    /**
     * Blocks taps and queues the reset after 2000 ms on the calling thread's Handler. A call made
     * while taps are already blocked queues nothing.
     */
    private static void throttleClicks() {
        if (!clickAllowed)
            return;

        clickAllowed = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickAllowed = true;
            }
        }, 2000);
    }

    private void openMainActivity(Context context, PreferenceStore prefStore, MilkTimerPref timerState) {
        // A tap inside the window returns before saving, which drops the flags onReceive set on
        // timerState.
        if (!clickAllowed)
            return;

        throttleClicks();

        MainActivity.pendingNotification = true;

        // Saved before the launch so the stored state already holds the new flags.
        prefStore.saveMilkTimerPref(timerState);

        Intent dialogIntent = new Intent(context, MainActivity.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId, int[] appWidgetIds) {

        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.app_widget_small);

        widgetView.setOnClickPendingIntent(R.id.left_button, getLeftButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.right_button, getRightButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.milk_button, getMilkButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.refresh_button, getRefreshButtonIntent(context, appWidgetIds));

        // Only one entity is shown; a null result from the repository leaves the text empty.
        Entity last = getStore(context).findLatestAnyType();
        widgetView.setTextViewText(R.id.breast_feeding_text, last == null ? "" : formatLastEvent(context, last.getStartTime()));

        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class dispatch standard widget broadcasts to onUpdate before the button
        // actions are checked.
        super.onReceive(context, intent);
        PreferenceStore prefStore = new PreferenceStore(context.getApplicationContext());
        MilkTimerPref timerState = prefStore.getMilkTimerPref();
        switch (intent.getAction()) {
            case "REFRESH_BUTTON_SMALL_ACTION":
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    // Refresh renders every id from the extras; a missing or empty list does
                    // nothing.
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                    }
                }
                break;

            case "LEFT_BUTTON_SMALL_ACTION":
                // Left and right set the bf flags for code 0 or 1 only when no timer runs;
                // otherwise they just open the app.
                if (!timerState.isRunning()) {
                    timerState.setBfStart(true);
                    timerState.setBfTimerStartBreast("0,");
                    timerState.setBfTimerCurrent(true);
                }

                openMainActivity(context, prefStore, timerState);
                break;

            case "RIGHT_BUTTON_SMALL_ACTION":
                if (!timerState.isRunning()) {
                    timerState.setBfStart(true);
                    timerState.setBfTimerStartBreast("1,");
                    timerState.setBfTimerCurrent(false);
                }

                openMainActivity(context, prefStore, timerState);
                break;

            case "MILK_BUTTON_SMALL_ACTION":
                // Milk also leaves a running timer untouched.
                if (!timerState.isRunning()) {
                    timerState.setMilkStart(true);
                }

                openMainActivity(context, prefStore, timerState);
                break;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets its own view build and its own repository query.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, appWidgetIds);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
