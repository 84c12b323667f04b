/*
 * Shows a NumberPicker in a dialog fragment and hands the chosen number back to the hosting
 * activity. The static factories pack the title, message, default, max and min into the fragment's
 * argument Bundle. onCreateDialog later reads the title from it, and onCreateView reads the range
 * and default, so the arguments must be set before the fragment is shown. The dialog field is
 * assigned in onCreateDialog and used by both button listeners to dismiss, so those clicks depend
 * on onCreateDialog having run first.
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

/**
 * Number picker dialog. The chosen value goes to the host activity's onNumberSelected, so the host
 * must be a BaseActivity or the OK button throws ClassCastException.
 */
public class AlarmDialogFactory extends DialogFragment {
    Dialog dialog;

    /**
     * Fixes the range to 0..60 and takes both strings from resources; for example,
     * createWithDefaultValue(ctx, 15) opens the picker on 15.
     */
    public static final AlarmDialogFactory createWithDefaultValue(Context context, int defaultValue) {
        return newInstance(
                context.getResources().getString(R.string.Alarm),
                context.getResources().getString(R.string.Timer),
                defaultValue,
                60,
                0
        );
    }

    public static final AlarmDialogFactory newInstance(String title,
                                                          String message,
                                                          int defaultValue,
                                                          int maxValue,
                                                          int minValue) {
        final AlarmDialogFactory frag = new AlarmDialogFactory();
        // The capacity of 5 matches the five keys put below, and these key strings must match the
        // names read in onCreateDialog and onCreateView.
        Bundle args = new Bundle(5);
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("defaultValue", defaultValue);
        args.putInt("maxValue", maxValue);
        args.putInt("minValue", minValue);


        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getArguments().getString("title"));
        // A tap outside the dialog does not close it, so the two buttons are the way the user
        // leaves.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alarm_dialog, null);

        final NumberPicker numberPicker = (NumberPicker) v.findViewById(R.id.numberPicker);
        // The range is applied before setValue, because NumberPicker clamps the value to its min
        // and max.
        numberPicker.setMaxValue(getArguments().getInt("maxValue"));
        numberPicker.setMinValue(getArguments().getInt("minValue"));
        int value = getArguments().getInt("defaultValue");
        // A default of 0 or below skips setValue, so the picker keeps the value it holds once the
        // range is applied; 15 within 0..60 is set as is.
        if (value > 0) {
            numberPicker.setValue(value);
        }
        Button button = (Button) v.findViewById(R.id.button_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // positive button was clicked
                ((BaseActivity) getActivity()).onNumberSelected(numberPicker.getValue());
                // Dismisses through the field set in onCreateDialog, after the host has already
                // received the value.
                dialog.dismiss();
            }
        });

        Button button2 = (Button) v.findViewById(R.id.button_cancel);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return v;
    }
}
