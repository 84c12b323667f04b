package com.obnefen.milktime.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obnefen.milktime.R;

/**
 * Builds the intents that leave the app: web pages, a mail to the developers and the share pages
 * of Facebook, Twitter and LINE. The share methods start their page through the given context.
 */
public class ExternalIntentFactory {
    private Context context;

    public ExternalIntentFactory() {
    }

    public ExternalIntentFactory(Context context) {
        this.context = context;
    }

    public Intent createUrlIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public Intent createEmailIntent(String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        if (context != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        }
        return intent;
    }

    public void shareFacebook(String message, String url) {
        share("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url) + "&quote=" + Uri.encode(message));
    }

    public void shareTwitter(String message, String url) {
        share("https://twitter.com/intent/tweet?text=" + Uri.encode(message) + "&url=" + Uri.encode(url));
    }

    public void shareLine(String message, String url) {
        share("https://line.me/R/msg/text/?" + Uri.encode(message + " " + url));
    }

    private void share(String page) {
        context.startActivity(createUrlIntent(page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
