/*
 * Lets the user pick a start and an end date-time and, once the range passes validation, opens
 * EncodingPickerDialog with both dates. Both date fields share one SlideDateTimeListener. The
 * selectingStart flag is set by whichever text view was tapped just before its picker opens, and
 * it decides which label and which Date receive the chosen value. The default range starts at the
 * current time as adjusted by TimeUtils.addFiveMinutes and ends one day later minus one minute.
 */
package com.obnefen.milktime.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.obnefen.milktime.BaseActivity;
import com.obnefen.milktime.InitApplication;
import com.obnefen.milktime.R;
import com.obnefen.milktime.k.EncodingPickerDialog;
import com.obnefen.milktime.module.TimeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CsvExportActivity extends BaseActivity {


    private TextView startDateTextView;
    private TextView endDateTextView;
    private Date defaultStartDate;
    private Date startDate;
    private Date defaultEndDate;
    private Date endDate;
    /**
     * Set just before each picker is shown and read when it returns. It is only meaningful for one
     * picker at a time.
     */
    private boolean selectingStart = false;

    /**
     * A SHORT date and SHORT time format in the default locale, used for every label on this
     * screen.
     */
    private DateFormat dateFormat;


    private SlideDateTimeListener dateListener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeSet(Date date) {
            if (selectingStart) {
                startDateTextView.setText(dateFormat.format(date));
                startDate = date;
            } else {
                endDateTextView.setText(dateFormat.format(date));
                endDate = date;
            }
        }

        // Cancelling leaves both the labels and the stored dates as they were.
        @Override
        public void onDateTimeCancel() {

        }
    };

    /**
     * Equal start and end dates pass the first check, because after and before are strict. The
     * second check rejects any range that TimeUtils.isWithinDays does not accept for 365 days.
     * Either failure shows a long toast and returns false.
     */
    private Boolean validateDateRange() {
        if (startDate.after(endDate) || endDate.before(startDate)) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.csvEndDateDateError), Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
        if (!TimeUtils.isWithinDays(startDate, endDate, 365)) {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.csvMaxDaysError), Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
        return true;
    }

    private void setupSendButton() {

        TextView sendText = (TextView) findViewById(R.id.send_text_view);
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An invalid range stops here, after its toast, and the dialog is never opened.
                if (!validateDateRange()) {
                    return;
                }

                // The dialog receives the validated dates and is shown under the tag "encode".
                EncodingPickerDialog dialog = EncodingPickerDialog.newInstance(startDate, endDate);
                dialog.show(getSupportFragmentManager(), "encode");

            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_export);
        InitApplication app = (InitApplication) getApplication();
        // The ad view is attached into the container view, with adListener from the base activity.
        app.attachAdView((ViewGroup) findViewById(R.id.container), adListener);
        startDateTextView = (TextView) findViewById(R.id.startDate);
        endDateTextView = (TextView) findViewById(R.id.endDate);
        dateFormat = DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, Locale.getDefault());

        // フォーカスの設定
        View focusView = findViewById(R.id.focusView);
        // 再利用可能なメソッドを呼び出し
        bindFocusListener(focusView, startDateTextView);

        getSupportActionBar().setTitle(getString(R.string.settingMenuCSVExport));
        Date now = new Date();
        now = TimeUtils.addFiveMinutes(now);
        //设置开始时间
        String startDateStr = dateFormat.format(now);
        startDateTextView.setText(startDateStr);
        defaultStartDate = now;

        // Example: a start of 10:00 on one day gives an end of 09:59 on the next day, one day
        // forward and then one minute back.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MINUTE, -1);
        Date endTime = calendar.getTime();
        String endDateStr = dateFormat.format(endTime);
        endDateTextView.setText(endDateStr);
        defaultEndDate = endTime;

        // Both dates are non-null from here on, and the send button and pickers read them.
        startDate = defaultStartDate;
        endDate = defaultEndDate;
        setupSendButton();

        startDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag must be set before show(), because dateListener reads it when a date is
                // chosen.
                selectingStart = true;
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateListener)
                        .setInitialDate(startDate != null ? startDate : defaultStartDate)
                        .build()
                        .show();
            }
        });

        endDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectingStart = false;
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateListener)
                        .setInitialDate(endDate != null ? endDate : defaultEndDate)
                        .build()
                        .show();
            }
        });

    }


}
