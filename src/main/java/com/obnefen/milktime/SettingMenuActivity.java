/*
 * Shows the settings menu as a fixed list and routes each tap by the entry's stored index. Indices
 * 1 to 7 and 9 open in-app screens with request code 0, 10 shows a share dialog and 11 opens the
 * review URL. Index 12 opens an email chooser for the contact address, and 13 and 14 open web
 * pages through openUrl. The rows at 0 and 8 begin with "-" and hit only the default case, so
 * tapping them does nothing. The list is rebuilt and the ad view attached again on every onResume.
 */
package com.obnefen.milktime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnefen.milktime.activity.CsvExportActivity;
import com.obnefen.milktime.activity.SyncActivity;
import com.obnefen.milktime.k.ShareDialog;
import com.obnefen.milktime.model.BindData;
import com.obnefen.milktime.module.ExternalIntentFactory;

import java.util.ArrayList;
import java.util.List;

public class SettingMenuActivity extends BaseActivity {

    /**
     * メニューアイテムアダプタ
     */
    private SettingMenuAdapter settingMenuAdapter;

    /**
     * Load external URL
     *
     * @param url URL to open
     */
    private void openUrl(String url) {
        // Used for the terms-of-use and privacy-policy rows; the intent comes from
        // ExternalIntentFactory and is started at once.
        Intent openUrlIntent = new ExternalIntentFactory().createUrlIntent(url);

        startActivity(openUrlIntent);
    }

    /**
     * メニューアイテム読み込み
     */
    private void loadMenuItems() {
        final ListView listView = (ListView) findViewById(R.id.listView);

        // Each entry's first argument is the index the click switch dispatches on, so a row keeps
        // its action even if it moves in this list.
        List<BindData> menuItems = new ArrayList<>();
        // Rows whose title starts with "-" have no case in the switch.
        menuItems.add(new BindData(0, "-", 0));
        menuItems.add(new BindData(1, getResources().getString(R.string.settingMenuBabyInfo), 0));
        menuItems.add(new BindData(2, getResources().getString(R.string.settingMenuDisplayItem), 0));
        menuItems.add(new BindData(3, getResources().getString(R.string.settingMenuAlarm), 0));
        menuItems.add(new BindData(4, getResources().getString(R.string.settingMenuDisplayBrightness), 0));
        menuItems.add(new BindData(5, getResources().getString(R.string.settingMenuBackup), 0));
        menuItems.add(new BindData(6, getResources().getString(R.string.settingMenuSync), 0));
        menuItems.add(new BindData(7, getResources().getString(R.string.settingMenuCSVExport), 0));
        menuItems.add(new BindData(8, "-" + getResources().getString(R.string.settingMenuAppInfoSub), 0));
        menuItems.add(new BindData(9, getResources().getString(R.string.settingMenuAppInfo), 0));
        menuItems.add(new BindData(10, getResources().getString(R.string.settingMenuRecommend), 0));
        menuItems.add(new BindData(11, getResources().getString(R.string.settingMenuReview), 0));
        menuItems.add(new BindData(12, getResources().getString(R.string.settingMenuBugReport), 0));
        menuItems.add(new BindData(13, getResources().getString(R.string.termsOfUse), 0));
        menuItems.add(new BindData(14, getResources().getString(R.string.privacyPolicy), 0));

        settingMenuAdapter = new SettingMenuAdapter(getApplicationContext(), menuItems);

        listView.setAdapter(settingMenuAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                // The switch reads the row's stored index rather than its position.
                BindData bindData = (BindData) listView.getItemAtPosition(position);
                Intent intent;
                switch (bindData.index) {
                    case 1: //赤ちゃん情報
                        intent = new Intent(getApplication(), UserInfoListActivity.class);
                        // Every in-app screen here starts with the same request code, 0.
                        startActivityForResult(intent, 0);
                        break;
                    case 2: //表示項目
                        intent = new Intent(getApplication(), DisplayItemActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case 3://アラーム設定
                        intent = new Intent(getApplication(), AlarmSettingActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case 4://画面表示
                        intent = new Intent(getApplication(), SettingScreenActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case 5://バックアップ
                        intent = new Intent(getApplication(), BackupActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case 6://同期
                        intent = new Intent(getApplication(), SyncActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case 7://CSVエクスポート
                        intent = new Intent(getApplication(), CsvExportActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case 9://このアプリについて
                        intent = new Intent(getApplication(), ApplicationInfoActivity.class);
                        startActivityForResult(intent, 0);
                        break;
                    case 10://おすすめ
                        ShareDialog shareDialog = ShareDialog.newInstance();
                        // The share dialog goes through the support fragment manager under the tag
                        // "share".
                        shareDialog.show(getSupportFragmentManager(), "share");
                        break;
                    case 11://レビュー
                        Intent reviewIntent = new ExternalIntentFactory().createUrlIntent(getString(R.string.app_store_url));
                        startActivity(reviewIntent);
                        break;
                    case 12://不具合報告
                        // Built with the application context, and shown through a chooser with no
                        // title.
                        Intent emailIntent = new ExternalIntentFactory(getApplicationContext())
                                .createEmailIntent(getString(R.string.app_contact));
                        startActivity(Intent.createChooser(emailIntent, null));
                        break;
                    case 13: // Terms of use
                        openUrl(getString(R.string.termsOfUseURL));
                        break;
                    case 14: // Privacy policy
                        openUrl(getString(R.string.privacyPolicyURL));
                        break;
                    default:break;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_menu);

        ViewGroup adsContainer = (ViewGroup) findViewById(R.id.container);
        InitApplication app = (InitApplication)getApplication();
        app.attachAdView(adsContainer, adListener);

        // Enables the home and up button and sets the settings title on the action bar.
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.action_settings));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InitApplication app = (InitApplication)getApplication();
        ViewGroup adsContainer = (ViewGroup) findViewById(R.id.container);
        app.attachAdView(adsContainer, adListener);
        // Rebuilding here rereads the menu strings and sets a fresh adapter and click listener on
        // each resume.
        loadMenuItems();
    }
}
