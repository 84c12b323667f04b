/*
 * Exports the current user's records within a date range as a fully quoted CSV file and opens a
 * chooser to send it by email. The constructor stores the range and file paths in static fields,
 * so the most recently built exporter's range and paths apply to every instance. exportCsv
 * collects rows from Realm, writes a user row, a header and the records in the chosen charset,
 * then hands the file to sendEmail through a FileProvider URI. Every row has fourteen cells, kept
 * in step between buildHeader, buildUserRow and buildRows.
 */
package com.obnefen.milktime.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obnefen.milktime.R;
import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.model.MilkTimerPref;
import com.obnefen.milktime.module.PreferenceStore;
import com.obnefen.milktime.module.RecordLabels;
import com.obnefen.milktime.module.TimeUtils;
import com.obnefen.milktime.module.UnitConverter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CsvExporter {
    private Context context;
    /**
     * Static, so a second constructor call replaces the range used by an earlier instance's
     * exportCsv.
     */
    private static Date startDate;
    private static Date endDate;
    private static String csvDir;
    private static String csvFile;
    private MilkTimerPref prefs;

    public CsvExporter(Context context, Date start, Date end) {
        this.context = context;
        startDate = start;
        endDate = end;

        csvDir = this.context.getFilesDir().getPath() + "/csv";
        csvFile = csvDir + "/milktime_csv.csv";

        PreferenceStore settings = new PreferenceStore(context);
        prefs = settings.getMilkTimerPref();
    }

    /**
     * Every cell is wrapped in double quotes, so commas in memos or labels stay inside one cell. A
     * double quote inside is doubled.
     */
    private String quote(String s) {
        // Example: a"b becomes "a""b"; a null argument becomes the text null inside quotes.
        return String.format("\"%s\"", String.valueOf(s).replace("\"", "\"\""));
    }

    /**
     * Fills the end-time column: for types 4 and 7 through 13 it repeats the start time, otherwise
     * it uses the end time.
     */
    private String formatEntryTime(Entity e, String pattern) {
        String startTime = TimeUtils.formatDate(e.getStartTime(), pattern);
        String endTime = TimeUtils.formatDate(e.getEndTime(), pattern);
        // these record types are exported with their start time only
        switch (e.getType()) {
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return startTime;
        }
        return endTime;
    }

    private String buildHeader() {
        return TextUtils.join(",", new String[] {
                quote(context.getResources().getString(R.string.StartTime)),
                quote(context.getResources().getString(R.string.EndTime)),
                quote(context.getResources().getString(R.string.Type)),
                quote(context.getResources().getString(R.string.LeftTime)),
                quote(context.getResources().getString(R.string.RightTime)),
                quote(context.getResources().getString(R.string.MilkTimeCSV)),
                quote(context.getResources().getString(R.string.LeftAmount)),
                quote(context.getResources().getString(R.string.RightAmount)),
                quote(context.getResources().getString(R.string.TotalAmount)),
                quote(context.getResources().getString(R.string.DiaperType)),
                quote(context.getResources().getString(R.string.Weight)),
                quote(context.getResources().getString(R.string.Height)),
                quote(context.getResources().getString(R.string.Temperature)),
                quote(context.getResources().getString(R.string.Memo))
        });
    }

    /**
     * Name and birthday followed by twelve empty cells, so this line lines up with the fourteen
     * header columns.
     */
    private String buildUserRow() {
        AppStatus status = new PreferenceStore(context).getAppStatus();
        String name = status.getUserName();
        Date birthday = status.getUserBirthDay();
            return TextUtils.join(",", new String[] {
                    quote(name),
                    quote(TimeUtils.formatDate(birthday, "yyyy-MM-dd")),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote(""),
                    quote("")
            });
    }

    /**
     * Example: 0 gives "0", 120.0 gives "120" and 12.5 gives "12.5"; only values with a fraction
     * keep the decimal form.
     */
    private String formatAmount(float amount) {
        if (amount == 0f) {
            return "0";
        }
        if (amount == (long) amount) {
            // no fraction part
            return String.format("%d", (long) amount);
        }
        return String.format("%s", amount);
    }

    private List<String> buildRows() {
        Realm realm = Realm.getDefaultInstance();
        try {
            PreferenceStore settings = new PreferenceStore(context);
            String userId = settings.getAppStatus().getUserId();
            // Only the current userId's records are read; the upper bound is
            // TimeUtils.addOneMinute(endDate) rather than endDate, and Realm's between includes
            // both ends.
            RealmResults<Entity> entities = realm.where(Entity.class).equalTo("userId", userId).between("startTime", startDate, TimeUtils.addOneMinute(endDate)).findAll();
            // Sorting by end time as the second key orders records that start in the same minute.
            entities = entities.sort("startTime", Sort.ASCENDING, "endTime", Sort.ASCENDING);

            List<String> rows = new ArrayList<>();
            for (Entity e : entities) {
                rows.add(
                    TextUtils.join(",", new String[]{
                            quote(TimeUtils.formatDate(e.getStartTime(), "yyyy-MM-dd HH:mm")),
                            quote(formatEntryTime(e, "yyyy-MM-dd HH:mm")),
                            quote(RecordLabels.getTypeName(this.context.getResources(), e.getType()).replace("\n", " ")),
                            quote(String.valueOf(e.getLeftTime())),
                            quote(String.valueOf(e.getRightTime())),
                            quote(String.valueOf(e.getMilkTime())),
                            quote(formatAmount(e.getLeftAmount())),
                            quote(formatAmount(e.getRightAmount())),
                            quote(formatAmount(e.getAmount())),
                            quote(RecordLabels.getPooPeeTypeName(this.context.getResources(), e.getPooPeeType())),
                            quote(e.getType() == 8 ? String.valueOf(
                                    UnitConverter.formatWeightWithUnit(e.getWeight(), e.getUnit(), true,
                                            this.prefs.getWeightUnit(), this.prefs.getWeightDisplayUnit())) : ""),
                            quote(e.getType() == 7 ? String.valueOf(UnitConverter.formatWithUnit(e.getHeight(), e.getUnit(), true,
                                    this.prefs.getHeightUnit(), this.prefs.getHeightDisplayUnit())) : ""),
                            quote(formatAmount(e.getTemperature())),
                            quote(e.getMemo())
                    })
                );
            }
            return rows;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Any failure returns null, which exportCsv reports as no data, the same as an empty
            // range.
            return null;
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    private void sendEmail(File csvFile, String subject, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // EXTRA_EMAIL holds a single empty address, so the mail app opens with no recipient filled
        // in.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared by the app, or getUriForFile throws.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", csvFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        Intent targetedIntent = new Intent(Intent.ACTION_SENDTO);
        targetedIntent.setData(Uri.parse("mailto:"));
        // The mailto selector limits the chooser to email apps while the outer ACTION_SEND still
        // carries the attachment.
        intent.setSelector(targetedIntent);
        try {
            context.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context.getApplicationContext(), "client not found", Toast.LENGTH_LONG).show();
        }
    }

    public void exportCsv(String charsetName) {
        try {
            List<String> rows = buildRows();
            // Nothing is written when there are no rows, so an earlier file at this path stays
            // untouched.
            if (rows == null || rows.size() == 0) {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_noData), Toast.LENGTH_LONG).show();
                return;
            }

            File directory = new File(csvDir);
            if (!directory.exists()) {
                directory.mkdir();
            }
            File csvFile = new File(CsvExporter.csvFile);
            BufferedWriter writer = null;
            try {
                // false truncates any earlier export; an unknown charsetName throws
                // UnsupportedEncodingException, which is caught below and sends nothing.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile, false), charsetName));
                writer.write(buildUserRow());
                writer.newLine();
                writer.write(buildHeader());
                writer.newLine();

                int i = 1;
                for (String row: rows) {
                    writer.write(row);
                    // Newlines go only between records, so with three rows lines follow rows one
                    // and two and the file ends without one.
                    if (rows.size() > i) {
                        writer.newLine();
                    }
                    i++;
                }
                writer.flush();
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }

            // The empty subject and text pass the isEmpty checks, so neither extra is set.
            sendEmail(csvFile, "", "");

        } catch (UnsupportedEncodingException | FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
