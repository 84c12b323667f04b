/*
 * Shows a list dialog where the user picks a text encoding, then exports CSV for a date range in
 * that encoding. newInstance puts the range into the arguments. onCreateDialog builds a
 * CsvExporter from them, chooses the encoding names by the default locale and wires the item
 * clicks, so the exporter exists before any click reaches it. The last item only closes the
 * dialog.
 */
package com.obnefen.milktime.k;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obnefen.milktime.R;
import com.obnefen.milktime.manager.CsvExporter;

import java.util.Date;
import java.util.Locale;

public class EncodingPickerDialog extends DialogFragment {

    private CsvExporter exporter;

    /**
     * The range is kept in the arguments, so a dialog recreated later exports the same range.
     */
    public static EncodingPickerDialog newInstance(Date start, Date end) {

        EncodingPickerDialog f = new EncodingPickerDialog();
        Bundle args = new Bundle();
        args.putSerializable("startDate", start);
        args.putSerializable("endDate", end);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Both values come from the keys written in newInstance, and the casts assume they hold
        // Date objects.
        exporter = new CsvExporter(getActivity(), (Date) getArguments().getSerializable("startDate"),
                (Date) getArguments().getSerializable("endDate"));

        // This default list stays in place when no locale branch below matches.
        CharSequence[] choices = new CharSequence[]{
                "Shift-JIS", "UTF-8", getResources().getString(R.string.close)};

        Locale locale = Locale.getDefault();

        Log.i("locale:", "locale:" + locale);

        // Japan must match both language and country, while the Chinese branches compare only the
        // country (CN or TW). A locale such as English in China therefore also gets EUC-CN.
        if (locale.equals(Locale.JAPAN)) {
            choices = new CharSequence[]{
                    "Shift-JIS", "UTF-8", getResources().getString(R.string.close)};
        } else if (locale.getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
            choices = new CharSequence[]{
                    "EUC-CN", "UTF-8", getResources().getString(R.string.close)};
        } else if (locale.getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
            choices = new CharSequence[]{
                    "Big5", "UTF-8", getResources().getString(R.string.close)};
        }

        getActivity().getString(R.string.app_message_intro);

        //noinspection ConstantConditions
        final CharSequence[] finalChoices = choices;
        // The copy is final so the anonymous listener can read it. Every branch keeps an encoding
        // name at indexes 0 and 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setItems(choices, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 or 1 passes the label text itself as the charset name, so
                        // tapping UTF-8 calls exportCsv with "UTF-8". Index 2, the close label,
                        // does nothing beyond the dialog closing.
                        switch (which) {
                            case 0:
                                exporter.exportCsv(finalChoices[0].toString());
                                break;
                            case 1:
                                exporter.exportCsv(finalChoices[1].toString());
                                break;
                            default:
                                break;
                        }
                    }
                });

        return builder.create();

    }
}
