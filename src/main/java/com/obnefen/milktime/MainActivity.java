/*
 * The launcher screen ties a week strip and a day list to one selected date and reloads the list
 * when the date changes, on every resume, and on a local broadcast. onCreate builds both
 * fragments, binds the settings and add buttons and registers the broadcast receiver, which
 * onDestroy unregisters. Each resume first runs the baby check, which also moves the sync
 * listeners to the stored baby id, then opens any screen a widget asked for, then reloads.
 * updateSummary rebuilds the header text from the entries and growth values passed to it.
 */
package com.obnefen.milktime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.FirebaseAuth;
import com.obnefen.milktime.activity.EditVariousMemoActivity;
import com.obnefen.milktime.activity.StartActivity;
import com.obnefen.milktime.k.DateSelectionListener;
import com.obnefen.milktime.k.EntryListFragment;
import com.obnefen.milktime.k.TimelineFragment;
import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.FeedingHelper;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.UnitConverter;
import com.obnefen.milktime.view.CustomFloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * The launcher: the week strip, the day's records with their summary, the add buttons and the
 * settings button. Without a chosen baby it opens the start screen.
 */
public class MainActivity extends BrightnessActivity implements DateSelectionListener {
    /** Set while a timer or editor screen is alive. */
    public static boolean alarmActive;
    /** Set by the widgets: open the screen that MilkTimerPref's flags name. */
    public static boolean pendingNotification;

    private PreferenceStore preferenceStore;
    private EntryListFragment listFragment;
    /**
     * Starts at midnight today; onDateSelected replaces it, and every reload hands it to the list
     * fragment.
     */
    private LocalDateTime selectedDate = new LocalDateTime().withTime(0, 0, 0, 0);
    private TextView summaryText;
    /**
     * The baby id the sync listeners were last started for; it starts null, so the first check
     * starts listeners unless the stored id is null too.
     */
    private String listenedBaby;

    /**
     * Handles the three actions registered in onCreate; after any of them the list reloads unless
     * the start screen has to open.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On logout the listeners stop before signing out and clearing local data, so nothing
            // is still listening while the data is removed.
            if ("logout_action".equals(intent.getAction())) {
                SyncManager syncManager = SyncManager.getInstance(context);
                syncManager.stopListeners();
                FirebaseAuth.getInstance().signOut();
                syncManager.clearLocalData();
            }
            if (!openStartScreenWithoutBaby()) {
                reload();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferenceStore = new PreferenceStore(this);
        summaryText = findViewById(R.id.summary_text);

        // the week strip highlights this date once
        ((InitApplication) getApplication()).setLastSyncTime(selectedDate);
        // commitNow runs the transaction at once, so the list fragment is attached before onResume
        // calls reload on it.
        listFragment = EntryListFragment.newInstance(selectedDate, preferenceStore.getAppStatus().getFilterChk());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.timeline_container, new TimelineFragment())
                .replace(R.id.list_container, listFragment)
                .commitNow();

        findViewById(R.id.settings_button).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SettingMenuActivity.class), 0));
        bindAddButtons();

        IntentFilter filter = new IntentFilter("reload_action");
        filter.addAction("reload_user_action");
        filter.addAction("logout_action");
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver, filter);

        ((InitApplication) getApplication()).attachAdView((ViewGroup) findViewById(R.id.container), null);
    }

    /**
     * ids, screens and types are read by the same index. Index i opens screens[i] while i is below
     * screens.length (10), otherwise EditVariousMemoActivity, and a non-negative types[i] goes in
     * as EXTRA_UID. For example, index 8 (fab_memo) opens EditMemoActivity with 6, index 9
     * (fab_walk) EditMemoActivity with 14, and index 10 (fab_height) EditVariousMemoActivity with
     * 7.
     */
    private void bindAddButtons() {
        int[] ids = {R.id.fab_breastfeeding_timer, R.id.fab_milk_timer, R.id.fab_pump_timer, R.id.fab_breastfeeding,
                R.id.fab_milk, R.id.fab_pump, R.id.fab_sleep, R.id.fab_poopee, R.id.fab_memo, R.id.fab_walk,
                R.id.fab_height, R.id.fab_weight, R.id.fab_vaccination, R.id.fab_baby_food, R.id.fab_temperature,
                R.id.fab_medicine, R.id.fab_bath};
        Class<?>[] screens = {BreastfeedingActivity.class, MilkActivity.class, PumpActivity.class, EditBreastFeedingActivity.class,
                EditMilkActivity.class, EditPumpActivity.class, EditSleepActivity.class, EditPooPeeActivity.class,
                EditMemoActivity.class, EditMemoActivity.class};
        // the memo editors take the record type; 7 to 13 in the order of the ids above
        int[] types = {-1, -1, -1, -1, -1, -1, -1, -1, 6, 14, 7, 8, 9, 10, 11, 12, 13};
        final CustomFloatingActionsMenu menu = findViewById(R.id.fab_menu);
        List<FloatingActionButton> buttons = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            FloatingActionButton button = findViewById(ids[i]);
            buttons.add(button);
            final Intent intent = new Intent(this, i < screens.length ? screens[i] : EditVariousMemoActivity.class);
            if (types[i] >= 0) intent.putExtra(Intent.EXTRA_UID, types[i]);
            // The first three ids are the timer buttons.
            final boolean timer = i < 3;
            button.setOnClickListener(v -> {
                menu.toggle();
                // as on the widgets: while a timer runs, a timer button opens the running one
                if (timer && preferenceStore.getMilkTimerPref().isRunning()) openPendingScreen();
                else startActivityForResult(intent, 1000);
            });
        }
        // The menu gets every button, in the order of ids.
        menu.setButtons(buttons);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns before the reload while the start screen is being opened.
        if (openStartScreenWithoutBaby()) return;
        // The flag is cleared before opening, so a later resume does not open the screen again.
        if (pendingNotification) {
            pendingNotification = false;
            openPendingScreen();
        }
        reload();
    }

    /**
     * The first run, and after logging out: no baby is chosen. Signed in to an account with no
     * babies in the cloud, a first baby is asked for instead. The listeners follow the chosen baby.
     */
    private boolean openStartScreenWithoutBaby() {
        String baby = preferenceStore.getAppStatus().getUserId();
        SyncManager syncManager = SyncManager.getInstance(this);
        // Restarts the listeners whenever the stored id differs from the last one, including a
        // change to an empty id after logout.
        if (!TextUtils.equals(baby, listenedBaby)) syncManager.startListeners(listenedBaby = baby);
        // A non-empty id means a baby is chosen, so the caller goes on with its reload.
        if (!TextUtils.isEmpty(baby)) return false;
        final Intent start = new Intent(this, StartActivity.class);
        // Signed out: the start screen opens directly. Signed in: the cloud is asked first, and
        // the answer picks the screen in the callback.
        if (!syncManager.isSignedIn()) startActivityForResult(start, 9000);
        else syncManager.checkHasBabies(new SyncManager.SyncCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onSuccess() {
                startActivityForResult(start, 9000);
            }

            @Override
            public void onError(Exception e) {
                // An error with an exception still opens the start screen; only a null error opens
                // UserInfoActivity with an empty userId and a count of 0.
                startActivityForResult(e != null ? start : new Intent(MainActivity.this, UserInfoActivity.class)
                        .putExtra("userId", "").putExtra("userCount", 0), 9000);
            }
        });
        // Returns true as soon as a screen is chosen or requested, whether or not the callback has
        // run yet.
        return true;
    }

    /** The screen a widget's quick-start button asked for; those screens clear their flag. */
    private void openPendingScreen() {
        MilkTimerPref pref = preferenceStore.getMilkTimerPref();
        Class<?> screen = null;
        // The first flag that is set wins, in this order; the pump screen opens for either of its
        // two flags.
        if (pref.isBfStart()) screen = BreastfeedingActivity.class;
        else if (pref.isMilkStart()) screen = MilkActivity.class;
        else if (pref.isShowPump() || pref.isPumpStart()) screen = PumpActivity.class;
        else if (pref.isSleepStart()) screen = EditSleepActivity.class;
        else if (pref.isPoopeeStart()) screen = EditPooPeeActivity.class;
        // With no flag set nothing opens.
        if (screen != null) startActivityForResult(new Intent(this, screen), 1000);
    }

    private void reload() {
        listFragment.reload(selectedDate, preferenceStore.getAppStatus().getFilterChk(), true);
    }

    @Override
    public void onDateSelected(LocalDateTime date, boolean changePager, boolean refreshList) {
        selectedDate = date;
        reload();
    }

    /** The header over the day's list: counts, the bottle total and the day's growth notes. */
    public void updateSummary(List<Entity> dayEntries, Entity height, Entity weight, float temperature) {
        // Counts by type: feeds are types up to 2, the bottle total sums the amounts of types 1
        // and 2, and diapers are type 4. For entries of type 0, 1 (amount 120), 2 (amount 60) and
        // 4, this gives feeds 3, bottle 180 and diapers 1.
        int feeds = 0, diapers = 0;
        float bottle = 0;
        for (Entity e : dayEntries) {
            if (e.getType() <= 2) feeds++;
            if (e.getType() == 1 || e.getType() == 2) bottle += e.getAmount();
            if (e.getType() == 4) diapers++;
        }
        MilkTimerPref pref = preferenceStore.getMilkTimerPref();
        // The amount label follows the unit setting, so the total is shown in whatever unit that
        // setting names, without conversion here.
        StringBuilder text = new StringBuilder(getString(R.string.summary, dayEntries.size(), feeds,
                UnitConverter.formatFloat(bottle) + FeedingHelper.getAmountLabel(this, pref.getSettingUnitDisplay()), diapers));
        // Height and weight are appended only when present, converted from their stored unit to
        // the display unit; the temperature only when above 0, so 0 means none.
        if (height != null) text.append(" · ").append(UnitConverter.formatWithUnit(height.getHeight(), height.getUnit(),
                true, pref.getHeightUnit(), pref.getHeightDisplayUnit()));
        if (weight != null) text.append(" · ").append(UnitConverter.formatWeightWithUnit(weight.getWeight(), weight.getUnit(),
                true, pref.getWeightUnit(), pref.getWeightDisplayUnit()));
        if (temperature > 0) text.append(" · ").append(temperature).append(pref.getTempDisplayUnit());
        summaryText.setText(text);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }
}
