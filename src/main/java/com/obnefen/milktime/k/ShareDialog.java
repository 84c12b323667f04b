/*
 * Offers a list dialog for sharing an intro message and the app's store page through Facebook,
 * Twitter or LINE. onCreateDialog builds the share helper, reads the message from resources and
 * maps item indexes 0 to 2 to the three share calls, while index 3 only closes the dialog.
 */
package com.obnefen.milktime.k;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obnefen.milktime.R;
import com.obnefen.milktime.module.ExternalIntentFactory;

public class ShareDialog extends DialogFragment {

    private ExternalIntentFactory shareHelper;

    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        shareHelper = new ExternalIntentFactory(getActivity());

        // The order here fixes the indexes used by the switch below.
        CharSequence[] choices = new CharSequence[]{
                "Facebook", "Twitter", "LINE",
                getResources().getString(R.string.close)
        };

        // Read once while the dialog is built, and final so the listener can use it.
        final String message = getActivity().getString(R.string.app_message_intro);

        AlertDialog.Builder dlgAlert;

        dlgAlert = new AlertDialog.Builder(getActivity());

        //noinspection ConstantConditions
        dlgAlert.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Every branch passes the same store page address as the link to share.
                        shareHelper.shareFacebook(message, "https://play.google.com/store/apps/details?id=com.obnefen.milktime");
                        break;
                    case 1:
                        shareHelper.shareTwitter(message, "https://play.google.com/store/apps/details?id=com.obnefen.milktime");
                        break;
                    case 2:
                        shareHelper.shareLine(message, "https://play.google.com/store/apps/details?id=com.obnefen.milktime");
                        break;
                    default:
                        break;
                }
            }
        });

        return dlgAlert.create();

    }

}
