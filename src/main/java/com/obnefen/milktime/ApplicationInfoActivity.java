/*
 * Displays the app information screen with an ad attached to its container and a fixed version
 * label. One text view opens the app link from resources, and another opens an email chooser with
 * the contact address from resources. ExternalIntentFactory builds both intents, and this activity
 * only starts them.
 */
package com.obnefen.milktime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.obnefen.milktime.module.ExternalIntentFactory;

public class ApplicationInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        ((InitApplication) getApplication()).attachAdView(container,adListener);

        getSupportActionBar().setTitle(getString(R.string.settingMenuAppInfo));


        CustomTextView textViewApp = (CustomTextView) findViewById(R.id.textViewDark);
        textViewApp.setOnClickListener(new View.OnClickListener(){
            //TextViewをクリックした時のイベント処理を実装する。
            @Override
            public void onClick(View v) {
                openUrl(getString(R.string.app_url));
            }
        });

        CustomTextView textViewContact = (CustomTextView) findViewById(R.id.textViewContact);
        textViewContact.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openContactChooser(getString(R.string.app_contact));
            }
        });


        CustomTextView textViewVersion = (CustomTextView) findViewById(R.id.version_text);
        String versionString =  "Version 2.2";
        textViewVersion.setText(versionString);

    }

    private void openUrl(String url ) {
        ExternalIntentFactory factory = new ExternalIntentFactory();//インテント生成のためのクラス
        Intent i = factory.createUrlIntent(url);
        startActivity(i);
    }

    private void  openContactChooser(String url ) {
        ExternalIntentFactory factory = new ExternalIntentFactory();//インテント生成のためのクラス
        Intent i = factory.createEmailIntent(url);
        // Passing null as the title uses the system's default chooser title, and the user picks
        // the mail app.
        Intent chooser = Intent.createChooser(i, null);
        startActivity(chooser);
    }

}
