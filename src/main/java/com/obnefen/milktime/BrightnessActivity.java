/*
 * A base activity that applies stored display settings to its window. onCreate keeps the window,
 * the content resolver and a preference store. Each onResume reads the saved app status and sets
 * the window brightness from it, then adds or clears the keep-screen-on flag. RealmBaseActivity
 * builds on this by extending it.
 */
package com.obnefen.milktime;

import android.content.ContentResolver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.module.PreferenceStore;

public class BrightnessActivity extends AppCompatActivity implements SensorEventListener {

    private ContentResolver contentResolver;
    private Window window;
    private int screenBrightness;
    private double screenSensitivity;
    private boolean screenMoreDark;

    private PreferenceStore appStatusManager;

    /**
     * Used when "more dark" mode is off. The default of -1 hands brightness back to the system,
     * and the field is public so other code can set a fixed level.
     */
    public int screenBrightnessOverride = -1;

    /**
     * Turns a 0–255 level into the window's 0.0–1.0 fraction; for example, 128 becomes 128/255 ≈
     * 0.502. A negative value means the window follows the system brightness.
     */
    public void setScreenBrightness(int brightnessValue) {
        WindowManager.LayoutParams layoutpars = window.getAttributes();
        if (brightnessValue >= 0) {
            float brightness = brightnessValue / (float) 255;
            layoutpars.screenBrightness = brightness;
        } else {
            // -1 is the WindowManager value for having no override.
            layoutpars.screenBrightness = -1;
        }
        // Edits to the attributes object take effect only once it is passed back to the window.
        window.setAttributes(layoutpars);
    }

    //overrideメソッドの定義
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appStatusManager = new PreferenceStore(getApplicationContext());
        contentResolver = getContentResolver();
        // The window must be cached here, because onResume calls setScreenBrightness, which
        // dereferences it.
        window = getWindow();

    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Settings are read again on every resume, so changes made on another screen apply on return.
     * The keep-screen-on flag is added or cleared each time to match, and in "more dark" mode the
     * saved brightness is given to the window.
     */
    @Override
    protected void onResume() {

        super.onResume();
        AppStatus appStatus = appStatusManager.getAppStatus();
        screenBrightness = appStatus.getScreenBrightness();
        screenSensitivity = appStatus.getScreenSensitivity();
        screenMoreDark = appStatus.isScreenMoreDark();
        setScreenBrightness(screenMoreDark ? screenBrightness : screenBrightnessOverride);
        if (appStatus.isNotSleep()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
    }

    protected AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only light-sensor readings are handled, and only while "more dark" mode is on. For
        // TYPE_LIGHT, values[0] is illuminance in lux.
        if (event.sensor.getType() == Sensor.TYPE_LIGHT && screenMoreDark) {
            double light = event.values[0];
            // The comparison result is currently not used
            int comparison = light < screenSensitivity ? -1 : light == screenSensitivity ? 0 : 1;
        }
    }
}
