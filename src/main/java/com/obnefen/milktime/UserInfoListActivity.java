/*
 * Lists the active baby profiles from Realm in a single-choice ListView and checks the one whose
 * id is stored in AppStatus. onCreate builds the adapter over an empty list and wires both add
 * controls to open UserInfoActivity. onResume calls refreshList, which reloads from Realm into the
 * same list object the adapter holds. As a result, returning from an add, edit or delete shows the
 * change.
 */
package com.obnefen.milktime;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.PreferenceStore;

import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class UserInfoListActivity extends BaseActivity {

    private UserListAdapter adapter;
    private List<UserEntity> userList;
    private PreferenceStore appStatusRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo_list);
        ViewGroup container = findViewById(R.id.container);
        ((InitApplication) getApplication()).attachAdView(container, adListener);

        appStatusRepository = new PreferenceStore(getApplicationContext());
        ImageButton rightButton = findViewById(R.id.addButton);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplication(), UserInfoActivity.class);
                intent.putExtra("addFlg", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.add_baby_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplication(), UserInfoActivity.class);
                intent.putExtra("addFlg", true);
                startActivity(intent);
            }
        });

        initList();

        getSupportActionBar().setTitle(getString(R.string.settingMenuBabyInfo));
    }


    /**
     * Example: with sorted ids a, b, c and a stored id of "b", selectedIndex is 1. A stored id
     * that is empty or matches no row leaves index 0, so the first row is checked.
     */
    private void refreshList() {
        final List<UserEntity> userListAll = queryUsers();
        // Cleared and refilled in place, because the adapter keeps the reference passed to
        // setUsers in initList.
        userList.clear();
        AppStatus appStatus = appStatusRepository.getAppStatus();
        // A null or empty id becomes "", so the equals check below never runs on null.
        String userId = TextUtils.isEmpty(appStatus.getUserId()) ? "" : appStatus.getUserId();
        int i = 0;
        int selectedIndex = 0;
        for (UserEntity entity : userListAll) {
            userList.add(entity);
            if (userId.equals(entity.getUserId())) {
                selectedIndex = i;
            }
            i++;
        }
        adapter.setSelectedUserId(userId);
        ListView listView = findViewById(R.id.userListView);
        listView.setItemChecked(selectedIndex, true);
        adapter.notifyDataSetChanged();
        listView.invalidateViews();
    }

    private void initList() {
        ListView listView = findViewById(R.id.userListView);
        // Starts empty; rows arrive on the first onResume.
        userList = new ArrayList<>();
        adapter = new UserListAdapter(this);
        adapter.setUsers(userList);
        AppStatus appStatus = appStatusRepository.getAppStatus();
        String userId = TextUtils.isEmpty(appStatus.getUserId()) ? "" : appStatus.getUserId();
        adapter.setSelectedUserId(userId);
        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // With no stored user, row 0 is checked up front; refreshList applies the same default
        // later.
        if (TextUtils.isEmpty(appStatus.getUserId())) {
            listView.setItemChecked(0, true);
        }
    }

    /**
     * Only status 0 profiles are listed, because UserInfoActivity sets status 1 on delete. They
     * are sorted by id string, and new ids are random UUIDs, so the order is not creation order.
     */
    public List<UserEntity> queryUsers() {
        return realm.where(UserEntity.class)
                .equalTo("status", 0)
                .findAll()
                .sort("userId", Sort.ASCENDING);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }
}
