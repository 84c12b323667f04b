/*
 * Settings screen for display behaviour: a more-dark mode with brightness and sensitivity seek
 * bars, plus a keep-screen-on toggle. onCreate finds the views and attaches the more-dark
 * listener, then calls loadSettings to fill the controls from the stored AppStatus or from
 * defaults. Only after that are the seek bar and keep-screen-on listeners attached. The seek bar
 * listeners copy progress into screenBrightness and screenSensitivity, and onPause runs
 * saveSettings, so leaving the screen writes the current control state back to PreferenceStore.
 * Light sensor events update lightLevel, which serves only as the sensitivity default when no
 * status is stored.
 */
package com.obnefen.milktime;

import android.content.ContentResolver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.module.CustomRadioButton;
import com.obnefen.milktime.module.PreferenceStore;

public class SettingScreenActivity extends BaseActivity {

    /**
     * Source and destination of the AppStatus that holds all of this screen's settings.
     */
    PreferenceStore appStatusRepository;
    SeekBar brightnessSeekBar, sensitivitySeekBar;
    TextView brightnessTextView, brightnessSensitivityTextView, sensitivityInfoTextView;
    View dividerLine;
    CustomRadioButton onRadioButton, offRadioButton,moreDarkOnRadioButton, moreDarkOffRadioButton;
    private ContentResolver contentResolver;
    private Window window;
    /**
     * Brightness chosen on the seek bar; it starts from screenBrightnessOverride or from the
     * stored value.
     */
    int screenBrightness;
    final int defaultBrightness = 0;
    AppStatus appStatus;
    /**
     * Declared as a float, but filled from the seek bar's int progress or the stored status.
     */
    float screenSensitivity;
    /**
     * Last ambient light reading; it stays 0 until a TYPE_LIGHT event arrives.
     */
    private float lightLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);

        ViewGroup container = findViewById(R.id.container);
        ((InitApplication) getApplication()).attachAdView(container, adListener);

        moreDarkOnRadioButton = findViewById(R.id.rb_more_dark_on);
        moreDarkOffRadioButton = findViewById(R.id.rb_more_dark_off);
        onRadioButton = findViewById(R.id.rb_on);
        offRadioButton = findViewById(R.id.rb_off);
        brightnessSeekBar = findViewById(R.id.seekBarBrightness);
        sensitivitySeekBar = findViewById(R.id.seekBarSensitivity);
        brightnessTextView = findViewById(R.id.textViewBrightness);
        brightnessSensitivityTextView = findViewById(R.id.textViewBrightnessSensitivity);
        sensitivityInfoTextView = findViewById(R.id.textViewBrightnessSensitivityInfo);
        dividerLine = findViewById(R.id.viewLine3);

        contentResolver = getContentResolver();
        window = getWindow();
        appStatusRepository = new PreferenceStore(getApplicationContext());
        getSupportActionBar().setTitle(getString(R.string.settingMenuDisplayBrightness));

        // The checked and unchecked colours are read once from the custom button and shared by
        // both radio listeners.
        final int checkedColor = moreDarkOnRadioButton.getTextColorChecked();
        final int uncheckedColor = moreDarkOnRadioButton.getTextColorUnChecked();

        // Attached before loadSettings, so checking this button while loading shows or hides the
        // controls through this listener.
        moreDarkOnRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setControlsVisibility(View.VISIBLE);
                    compoundButton.setTextColor(checkedColor);
                } else {
                    setControlsVisibility(View.GONE);
                    compoundButton.setTextColor(uncheckedColor);

                }
            }
        });

        // Runs before the seek bar and keep-screen-on listeners are attached. setProgress here
        // therefore does not pass through them, and the window flag changes only when the user
        // toggles the button afterwards.
        loadSettings();

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress below 0 is stored as 0.
                if (i >= 0) {
                    screenBrightness = i;
                } else {
                    screenBrightness = 0;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //this not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //this not used
            }
        });

        sensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // saveSettings reads the seek bar's progress directly, which equals this value
                // after any drag.
                screenSensitivity = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //this not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //this not used
            }
        });

        onRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    compoundButton.setTextColor(checkedColor);
                    // The flag keeps the display on while this window is visible; unchecking
                    // clears it.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    compoundButton.setTextColor(uncheckedColor);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }

    /**
     * Defaults come from screenBrightnessOverride and the last light reading. A stored AppStatus overrides
     * both.
     */
    private void loadSettings() {
        // These defaults apply only when no AppStatus is stored; lightLevel is 0 unless a reading
        // came in before this point.
        screenSensitivity = lightLevel;
        screenBrightness = screenBrightnessOverride;
        Log.e("defaultBrightnessSet", String.valueOf(screenBrightness));
        boolean notSleep = false;
        boolean moreDark = false;
        appStatus = appStatusRepository.getAppStatus();
        if (appStatus != null) {
            notSleep = appStatus.isNotSleep();
            moreDark = appStatus.isScreenMoreDark();
            // Stored values replace both defaults. A stored brightness of -1 shows the bar at 0
            // because of the clamp below, but screenBrightness keeps -1 until the bar is moved.
            screenBrightness = appStatus.getScreenBrightness();
            screenSensitivity = appStatus.getScreenSensitivity();
        }
        brightnessSeekBar.setProgress(screenBrightness >= 0 ? screenBrightness : 0);
        // The cast truncates, so a sensitivity of 37.8 puts the bar at 37.
        sensitivitySeekBar.setProgress((int)screenSensitivity);

        //とりあえず通常をセットする
        moreDarkOffRadioButton.setChecked(true);
        // The controls are hidden here directly. When moreDark is false, setChecked(false) on an
        // already unchecked button fires no change, so this call is what hides them.
        setControlsVisibility(View.GONE);
        // Then the saved more-dark flag: checking its button shows the controls again.
        moreDarkOnRadioButton.setChecked(moreDark);

        // One button of the keep-screen-on pair is checked at load in either case.
        if (notSleep) {
            onRadioButton.setChecked(true);
        } else {
            offRadioButton.setChecked(true);
        }
    }

    private void saveSettings() {
        // On the first save, when nothing was stored, a fresh AppStatus is created.
        if (appStatus == null) {
            appStatus = new AppStatus();
        }
        appStatus.setScreenBrightness(screenBrightness);
        appStatus.setScreenSensitivity(sensitivitySeekBar.getProgress());
        appStatus.setNotSleep(onRadioButton.isChecked());
        appStatus.setScreenMoreDark(moreDarkOnRadioButton.isChecked());

        // In normal mode the window is set back to screenBrightnessOverride when the screen is left.
        if (moreDarkOffRadioButton.isChecked()) {
            // In more-dark mode the window brightness is left as it is.
            setScreenBrightness(screenBrightnessOverride);
        }

        appStatusRepository.saveAppStatus(appStatus);
    }

    /**
     * The brightness and sensitivity widgets and the divider are shown or hidden together as one
     * group.
     */
    private void setControlsVisibility(int visibility) {
        brightnessTextView.setVisibility(visibility);
        brightnessSensitivityTextView.setVisibility(visibility);
        sensitivityInfoTextView.setVisibility(visibility);
        sensitivitySeekBar.setVisibility(visibility);
        brightnessSeekBar.setVisibility(visibility);
        dividerLine.setVisibility(visibility);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here persists the controls whenever the screen goes to the background or closes.
        saveSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only light sensor events are used; values[0] is the ambient light level in lux.
        if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
            lightLevel = event.values[0];
        }
    }
}
