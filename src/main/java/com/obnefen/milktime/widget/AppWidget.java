/*
 * Home-screen widget that shows when each entry type was last recorded, with buttons that set
 * start flags in the stored MilkTimerPref and open MainActivity. updateWidget binds every button
 * to a broadcast aimed back at this class and fills the texts from the repository. onReceive
 * routes each button action, edits the timer state, then calls openMainActivity. That method saves
 * the state and launches the activity unless a tap was handled in the last two seconds. The
 * repository and the throttle flag are static and shared by all widgets of this provider.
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
import android.util.Log;
import android.widget.RemoteViews;

import com.obnefen.milktime.MainActivity;
import com.obnefen.milktime.R;
import com.obnefen.milktime.manager.EntityRepository;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.TimeUtils;

import java.util.List;

public class AppWidget extends AppWidgetProvider {

    private static EntityRepository store;
    /**
     * False for 2000 ms after a handled tap. It is read and written on the main thread, where
     * onReceive runs.
     */
    private static boolean clickAllowed = true;

    private static PendingIntent getLeftButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction("LEFT_BUTTON_ACTION");
        // Every button uses request code 0. The PendingIntents still stay distinct because intent
        // matching compares the action, which differs per button.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getMilkButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction("MILK_BUTTON_ACTION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getPoopeeButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction("POOPEE_BUTTON_ACTION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getPumpButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction("PUMP_BUTTON_ACTION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getRefreshButtonIntent(Context context, int[] appWidgetIds) {
        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction("REFRESH_BUTTON_ACTION");
        // Every widget of this provider, not only those of the update that built the button.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AppWidget.class)));
        // FLAG_UPDATE_CURRENT replaces the extras, so the refresh button carries the current
        // widget id list.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getRightButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction("RIGHT_BUTTON_ACTION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getSleepButtonIntent(Context context) {
        Intent intent = new Intent(context, AppWidget.class);
        intent.setAction("SLEEP_BUTTON_ACTION");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the first entity of the given type in list order, as its start date-time plus the
     * time elapsed since. Returns an empty string when no entity has that type.
     */
    private static String getLatestEventText(Context context, List<Entity> latestEntities, int type) {
        for (Entity entry : latestEntities) {
            if (entry.getType() == type)
                return TimeUtils.formatDateTime(entry.getStartTime()) + " " + TimeUtils.formatSince(entry.getStartTime(), context.getResources());
        }
        return "";
    }

    /**
     * The fixed-width yyyyMMddHHmmss stamp puts the largest field first, so comparing stamps as
     * strings orders them in time. A missing type gives "", which sorts before any stamp.
     */
    private static String getLatestEventTime(List<Entity> latestEntities, int type) {
        for (Entity entry : latestEntities) {
            if (entry.getType() == type)
                return TimeUtils.formatDate(entry.getStartTime(), "yyyyMMddHHmmss");
        }
        return "";
    }

    /**
     * Synchronized so that concurrent first calls build only one repository, built with the first
     * caller's Context.
     */
    private static synchronized EntityRepository getStore(Context context) {
        if (store == null)
            store = new EntityRepository(context);

        return store;
    }

    /**
     * Schedules the reset on a Handler of the calling thread. If taps are already blocked it
     * returns, so no second reset is queued.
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
        // A tap inside the window returns before saving, so the changes onReceive made to
        // timerState are dropped.
        if (!clickAllowed)
            return;

        throttleClicks();

        MainActivity.pendingNotification = true;

        // Saved before the activity starts, so the stored state already holds the new flags.
        prefStore.saveMilkTimerPref(timerState);

        Intent dialogIntent = new Intent(context, MainActivity.class);
        // Required because this context is not an Activity.
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    /**
     * Rebuilds the full view of one widget: binds the seven buttons, queries the latest entities
     * once and writes one text per type. Type 0 goes to breast_feeding_text, 4 to poopee_text, 3
     * to sleep_text and 5 to pump_text.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int appWidgetId, int[] appWidgetIds) {

        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
                R.layout.app_widget);

        widgetView.setOnClickPendingIntent(R.id.left_button, getLeftButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.right_button, getRightButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.milk_button, getMilkButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.poopee_button, getPoopeeButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.sleep_button, getSleepButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.pump_button, getPumpButtonIntent(context));
        widgetView.setOnClickPendingIntent(R.id.refresh_button, getRefreshButtonIntent(context, appWidgetIds));

        List<Entity> latestEntities = getStore(context).findLatestPerType();

        widgetView.setTextViewText(R.id.breast_feeding_text, getLatestEventText(context, latestEntities, 0));

        // Show whichever of the two milk types (1 or 2) was recorded most recently
        String milkTimeFormula = getLatestEventTime(latestEntities, 1);
        String milktimeTemplate = getLatestEventTime(latestEntities, 2);
        String milkText = "";
        // Type 1 is shown only when its stamp is strictly later. A tie or a missing type 1 shows
        // type 2, and a missing type 2 loses to any type 1 stamp. With neither type present, the
        // text is empty.
        if(milkTimeFormula.compareTo(milktimeTemplate) > 0)
            milkText = getLatestEventText(context, latestEntities, 1);
        else
            milkText = getLatestEventText(context, latestEntities, 2);

        widgetView.setTextViewText(R.id.milk_text, milkText);
        widgetView.setTextViewText(R.id.poopee_text, getLatestEventText(context, latestEntities, 4));
        widgetView.setTextViewText(R.id.sleep_text, getLatestEventText(context, latestEntities, 3));
        widgetView.setTextViewText(R.id.pump_text, getLatestEventText(context, latestEntities, 5));

        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first so that standard widget broadcasts such as updates reach onUpdate. Actions
        // that match no case below do nothing more.
        super.onReceive(context, intent);
        PreferenceStore prefStore = new PreferenceStore(context.getApplicationContext());
        MilkTimerPref timerState = prefStore.getMilkTimerPref();
        Log.d("test", "action: " + intent.getAction());
        switch (intent.getAction()) {
            case "REFRESH_BUTTON_ACTION":
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                    // Refresh renders every id in the extras; a missing or empty list does
                    // nothing.
                    if (appWidgetIds != null && appWidgetIds.length > 0) {
                        this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                    }
                }
                break;

            case "LEFT_BUTTON_ACTION":
                // With no timer running, sets the bf flags for code 0 (the list "0," holds just
                // that code). Otherwise the state is left alone and the app only opens.
                if (!timerState.isRunning()) {
                    timerState.setBfStart(true);
                    timerState.setBfTimerStartBreast("0,");
                    timerState.setBfTimerCurrent(true);
                }

                openMainActivity(context, prefStore, timerState);
                break;

            case "RIGHT_BUTTON_ACTION":
                // Same as the left button, but with code 1 and the current flag set to false.
                if (!timerState.isRunning()) {
                    timerState.setBfStart(true);
                    timerState.setBfTimerStartBreast("1,");
                    timerState.setBfTimerCurrent(false);
                }

                openMainActivity(context, prefStore, timerState);
                break;

            case "MILK_BUTTON_ACTION":
                if (!timerState.isRunning()) {
                    timerState.setMilkStart(true);
                }

                openMainActivity(context, prefStore, timerState);
                break;

            case "SLEEP_BUTTON_ACTION":
                // Sleep and poopee set their flag even while a timer runs.
                timerState.setSleepStart(true);
                openMainActivity(context, prefStore, timerState);
                break;

            case "POOPEE_BUTTON_ACTION":
                timerState.setPoopeeStart(true);
                openMainActivity(context, prefStore, timerState);
                break;

            case "PUMP_BUTTON_ACTION":
                if (!timerState.isRunning()) {
                    timerState.setShowPump(true);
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
