/*
 * A dialog fragment that lets the user pick a duration in hours and minutes and reports it to the
 * hosting activity in total minutes. The factory methods pack the title, message, type, starting
 * value and interval flag into the arguments. onCreateView reads those arguments to set up two
 * number pickers, limiting minutes to 5-minute steps in interval mode. OK adds up the pickers,
 * passes the total with the original type to the activity's onValueRangeChanged, and closes the
 * dialog. Cancel only closes it.
 */
package com.obnefen.milktime;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

public class TimePickerDialogFragment extends DialogFragment {

    Dialog dialog;

    /**
     * Uses the "Time" string for both the title and the message, with interval mode off.
     */
    public static TimePickerDialogFragment newTime(Context context, int type, int defaultValue) {
       return newInstance(context.getResources().getString(R.string.Time), context.getResources().getString(R.string.Time), type, defaultValue,false);
     }
    public static TimePickerDialogFragment newInterval(Context context, int type, int defaultValue, boolean isInterval) {
        return newInstance(context.getResources().getString(R.string.Time), context.getResources().getString(R.string.Time), type, defaultValue,isInterval);
    }

    public static TimePickerDialogFragment newInstance(String title, String message,int type, int defaultValue, boolean isInterval) {
        TimePickerDialogFragment dialogFragment = new TimePickerDialogFragment();
        // The capacity of 5 matches the five keys stored below.
        Bundle args = new Bundle(5);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("type", type);
        args.putInt("defaultValue", defaultValue);
        args.putBoolean("isInterval", isInterval);

        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = super.onCreateDialog(savedInstanceState);

        dialog.setTitle(getArguments().getString("title"));
        // ダイアログの外をタッチしても閉じないようにする
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.time_dialog,null);

        NumberPicker hourPicker = view.findViewById(R.id.hour);
        NumberPicker minutesPicker = view.findViewById(R.id.minutes);
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        minutesPicker.setMinValue(0);
        // In interval mode the picker's values are indices 0–11 displayed as 0–55, so minutes
        // equal the index times 5.
        if (getArguments().getBoolean("isInterval")) {
            minutesPicker.setMaxValue(11);
            minutesPicker.setDisplayedValues(new String[]{"0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"});
        }

        // The starting value is split into hours and minutes; for example, 95 gives hour 1 and
        // minutes 35, which is index 7 in interval mode. A value that is not a multiple of 5
        // rounds down: 93 gives index 6, shown as 30. A value of zero or less leaves both pickers
        // at 0.
        int defaultValue = getArguments().getInt("defaultValue");
        if (defaultValue > 0 ) {
            int hour = defaultValue / 60;
            if (hour>0) {
                hourPicker.setValue(hour);
            }
            int minutes = defaultValue - hour*60;
            if (minutes > 0) {
                if (getArguments().getBoolean("isInterval")) {
                    minutesPicker.setValue(minutes/5);
                } else {
                    minutesPicker.setValue(minutes);
                }
            }
        }

        Button buttonOK = view.findViewById(R.id.button_ok);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be a BaseActivity, or the cast throws.
                BaseActivity activity = (BaseActivity) getActivity();
                int minutes =0;
                // The total is hours × 60 plus the minutes; for example, hour 2 with interval
                // index 3 gives 120 + 15 = 135.
                if (hourPicker.getValue() > 0) minutes =hourPicker.getValue() * 60;
                minutes += (getArguments().getBoolean("isInterval") ? minutesPicker.getValue() * 5 :minutesPicker.getValue());
                // The type from the arguments is passed back unchanged so the activity can tell
                // which value was edited.
                activity.onValueRangeChanged(getArguments().getInt("type"),minutes);
                dialog.dismiss();
            }
        });

        Button buttonCancel = view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        return view;
    }
}
