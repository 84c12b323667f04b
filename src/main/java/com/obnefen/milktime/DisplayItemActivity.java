/*
 * Lets the user choose the amount unit, whether start or end time is displayed, and the height,
 * weight and temperature units. onCreate loads the shared preference object into the radio
 * buttons. Each onPause writes the checked buttons back into that same object, saves it, asks the
 * sync manager to upload settings and broadcasts "reload_action" locally. Each unit is stored both
 * as an index and as a display label.
 */
package com.obnefen.milktime;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnefen.milktime.manager.SyncManager;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.CustomRadioButton;
import com.obnefen.milktime.module.PreferenceStore;

public class DisplayItemActivity extends BaseActivity {
    /**
     * Loaded once and reused by saveSettingsFromViews, so fields this screen does not edit keep
     * their loaded values when it is saved.
     */
    private MilkTimerPref milkTimerPref;
    private PreferenceStore prefStore;
    private RadioButton ozRadio, mlRadio, startTimeRadio, endTimeRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_item);
        ((InitApplication) getApplication()).attachAdView((ViewGroup) this.findViewById(R.id.container), adListener);

        mlRadio = (CustomRadioButton) findViewById(R.id.rb_ml);
        ozRadio = (CustomRadioButton) findViewById(R.id.rb_oz);
        // rb_on stands for showing the end time and rb_off for the start time.
        endTimeRadio = (CustomRadioButton) findViewById(R.id.rb_on);
        startTimeRadio = (CustomRadioButton) findViewById(R.id.rb_off);
        prefStore = new PreferenceStore(getApplicationContext());
        milkTimerPref = prefStore.getMilkTimerPref();

        getSupportActionBar().setTitle(getString(R.string.settingMenuDisplayItem));

        loadSettingsToViews();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Settings are saved on every pause, so leaving the screen by any route commits the
        // choices.
        saveSettingsFromViews();
    }

    private void loadSettingsToViews() {
        milkTimerPref = prefStore.getMilkTimerPref();
        String unitDisplay = milkTimerPref.getSettingUnitDisplay();
        // ml is checked first as the default: an empty unit keeps ml, and any stored string other
        // than the ml label checks oz.
        mlRadio.setChecked(true);
        if (!TextUtils.isEmpty(unitDisplay)) {
            if (unitDisplay.equals(getString(R.string.AmountLabelMl))) {
                mlRadio.setChecked(true);
            } else {
                ozRadio.setChecked(true);
            }
        }

        boolean isEndTime = milkTimerPref.isDisplayEndTime();
        if (isEndTime) {
            endTimeRadio.setChecked(true);
        } else {
            startTimeRadio.setChecked(true);
        }

        // Indexes 0 to 2 map to the three height buttons; any other value leaves the group as the
        // layout sets it.
        int heightUnit = milkTimerPref.getHeightUnit();
        switch (heightUnit) {
            case 0: {
                RadioButton rbAlways = (RadioButton)findViewById(R.id.height_radio_button01);
                rbAlways.setChecked(true);
                break;
            }
            case 1: {
                RadioButton rbManual = (RadioButton)findViewById(R.id.height_radio_button02);
                rbManual.setChecked(true);
                break;
            }
            case 2: {
                RadioButton rbManual = (RadioButton)findViewById(R.id.height_radio_button03);
                rbManual.setChecked(true);
                break;
            }
        }

        // Weight uses indexes 0 to 3 and temperature 0 to 1, each matched in the same order by
        // saveSettingsFromViews.
        int weightUnit = milkTimerPref.getWeightUnit();
        switch (weightUnit) {
            case 0: {
                RadioButton rbAlways = (RadioButton)findViewById(R.id.weight_radio_button01);
                rbAlways.setChecked(true);
                break;
            }
            case 1: {
                RadioButton rbManual = (RadioButton)findViewById(R.id.weight_radio_button02);
                rbManual.setChecked(true);
                break;
            }
            case 2: {
                RadioButton rbManual = (RadioButton)findViewById(R.id.weight_radio_button03);
                rbManual.setChecked(true);
                break;
            }
            case 3: {
                RadioButton rbManual = (RadioButton)findViewById(R.id.weight_radio_button04);
                rbManual.setChecked(true);
                break;
            }
        }

        int tempUnit = milkTimerPref.getTempUnit();
        switch (tempUnit) {
            case 0: {
                RadioButton rbAlways = (RadioButton)findViewById(R.id.temperature_radio_button01);
                rbAlways.setChecked(true);
                break;
            }
            case 1: {
                RadioButton rbManual = (RadioButton)findViewById(R.id.temperature_radio_button02);
                rbManual.setChecked(true);
                break;
            }
        }
    }

    // Saves the selected units and display options.
    private void saveSettingsFromViews() {
        // Oz is the fallback whenever ml is not checked.
        String unitDisplay = getString(R.string.AmountLabelOz);
        if (mlRadio.isChecked()) {
            unitDisplay = getString(R.string.AmountLabelMl);
        }

        milkTimerPref.setSettingUnitDisplay(unitDisplay);

        boolean displayEndTime = endTimeRadio.isChecked();
        milkTimerPref.setDisplayEndTime(displayEndTime);

        RadioGroup radioHei = (RadioGroup)findViewById(R.id.height_radio_group);
        // When no button is checked the id matches no case, and the previously stored unit and
        // label are kept.
        switch (radioHei.getCheckedRadioButtonId()) {
            case R.id.height_radio_button01:
                milkTimerPref.setHeightUnit(0);
                milkTimerPref.setHeightDisplayUnit("cm");
                break;
            case R.id.height_radio_button02:
                milkTimerPref.setHeightUnit(1);
                milkTimerPref.setHeightDisplayUnit("ft");
                break;
            case R.id.height_radio_button03:
                milkTimerPref.setHeightUnit(2);
                milkTimerPref.setHeightDisplayUnit("厘米");
                break;
        }

        RadioGroup radioWei = (RadioGroup)findViewById(R.id.weight_radio_group);
        switch (radioWei.getCheckedRadioButtonId()) {
            case R.id.weight_radio_button01:
                milkTimerPref.setWeightUnit(0);
                milkTimerPref.setWeightDisplayUnit("kg");
                break;
            case R.id.weight_radio_button02:
                milkTimerPref.setWeightUnit(1);
                milkTimerPref.setWeightDisplayUnit("lb");
                break;
            case R.id.weight_radio_button03:
                milkTimerPref.setWeightUnit(2);
                milkTimerPref.setWeightDisplayUnit("公斤");
                break;
            case R.id.weight_radio_button04:
                milkTimerPref.setWeightUnit(3);
                milkTimerPref.setWeightDisplayUnit("g");
                break;
        }

        RadioGroup radioTem = (RadioGroup)findViewById(R.id.temperature_radio_group);
        switch (radioTem.getCheckedRadioButtonId()) {
            case R.id.temperature_radio_button01:
                milkTimerPref.setTempUnit(0);
                milkTimerPref.setTempDisplayUnit("°C");
                break;
            case R.id.temperature_radio_button02:
                milkTimerPref.setTempUnit(1);
                milkTimerPref.setTempDisplayUnit("°F");
                break;
        }

        // The order matters: the preferences are saved before the upload and the reload broadcast,
        // so both see the new values.
        prefStore.saveMilkTimerPref(milkTimerPref);
        SyncManager.getInstance(this).uploadSettings(true);

        Intent intent = new Intent("reload_action");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
