/*
 * Stores two settings objects, AppStatus and MilkTimerPref, as JSON strings in SharedPreferences.
 * Each object uses its own preferences file, and the key inside it is the same name. Reads and
 * writes share one Gson setup, built by buildGson, so the date text written is the text the reader
 * parses. A missing or empty stored value gives a new default object rather than null.
 */
package com.obnefen.milktime.module;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.MilkTimerPref;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PreferenceStore {
    private Context context;

    public PreferenceStore(Context _context) {
        this.context = _context;
    }

    private Gson buildGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // Dates are tried first as English month abbreviation, day and year with a 12-hour
                // clock and AM/PM, read in the device's current time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getDefault());

                try {
                    return dateFormat.parse(json.getAsString());
                } catch (Exception e) {
                    // Fall back to the 24-hour format
                    SimpleDateFormat japanFormat = new SimpleDateFormat("MMM dd, yyyy kk:mm:ss", Locale.ENGLISH);
                    japanFormat.setTimeZone(TimeZone.getDefault());

                    try {
                        return japanFormat.parse(json.getAsString());
                    } catch (Exception e1) {
                    }
                }

                // When neither pattern parses, the date field becomes null instead of failing the
                // whole object.
                return null;
            }

        });
        // Written in the first pattern above; Gson's default date text differs between Java versions.
        builder.setDateFormat("MMM dd, yyyy hh:mm:ss a");

        return builder.create();
    }

    public AppStatus getAppStatus() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("AppStatus", Context.MODE_PRIVATE);
        String appStatusJSON = sharedPrefs.getString("AppStatus", "");
        Gson gson = buildGson();
        // Gson returns null for an empty string, which is what an unset key yields, so the default
        // object below is returned.
        AppStatus appStatus = gson.fromJson(appStatusJSON, AppStatus.class);
        return appStatus != null ? appStatus : new AppStatus();
    }

    public MilkTimerPref getMilkTimerPref() {
        SharedPreferences sharedPrefs = context.getSharedPreferences("MilkTimerPref", Context.MODE_PRIVATE);
        String theValue = sharedPrefs.getString("MilkTimerPref", "");
        Gson gson = buildGson();
        MilkTimerPref milkTimerPref = gson.fromJson(theValue, MilkTimerPref.class);
        return milkTimerPref != null ? milkTimerPref : new MilkTimerPref();
    }

    public void saveAppStatus(AppStatus appStatus) {
        if (appStatus == null) {
            return;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences("AppStatus", Context.MODE_PRIVATE);
        Gson gson = buildGson();

        SharedPreferences.Editor editor = sharedPrefs.edit();
        String json = gson.toJson(appStatus);
        editor.putString("AppStatus", json);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the new value.
        editor.apply();
    }

    public void saveMilkTimerPref(MilkTimerPref milkTimerPref) {
        if (milkTimerPref == null) {
            return;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences("MilkTimerPref", Context.MODE_PRIVATE);
        Gson gson = buildGson();

        SharedPreferences.Editor editor = sharedPrefs.edit();
        String json = gson.toJson(milkTimerPref);
        editor.putString("MilkTimerPref", json);
        editor.apply();
    }
}
