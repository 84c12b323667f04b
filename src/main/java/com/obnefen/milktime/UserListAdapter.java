/*
 * Shows one row per user, each with a radio button and a name. Tapping a name opens
 * UserInfoActivity with that user's id and the user count. Checking a radio button makes that user
 * current: it saves the user's id, name and birthday into the app status and checks that row in
 * the ListView. setUsers and setSelectedUserId must be called before the list is drawn, because
 * getCount and getView use both.
 */
package com.obnefen.milktime;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnefen.milktime.model.AppStatus;
import com.obnefen.milktime.model.UserEntity;
import com.obnefen.milktime.module.PreferenceStore;

import java.util.List;

public class UserListAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    String selectedUserId;

    List<UserEntity> users;
    PreferenceStore appStatusManager;

    public UserListAdapter(Context context){
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appStatusManager = new PreferenceStore(context);
    }

    /**
     * The whole status is read, three user fields are changed and the status is written back, so
     * the other stored settings are kept.
     */
    private void saveUserToStatus(UserEntity user) {
        AppStatus appStatus = appStatusManager.getAppStatus();
        appStatus.setUserId(user.getUserId());
        appStatus.setUserName(user.getName());
        appStatus.setUserBirthDay(user.getBirthDay());
        appStatusManager.saveAppStatus(appStatus);

    }

    public void setUsers(List<UserEntity> users) {
        this.users = users;
    }

    public void setSelectedUserId(String selectedUserId){
        this.selectedUserId = selectedUserId;
    }


    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position itself serves as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row is inflated on every call, so no listener or checked state carries over from
        // an earlier row.
        View userListView  = inflater.inflate(R.layout.user_list_view_item, null);
        RadioButton radioButton = userListView.findViewById(R.id.user_radio_button);
        TextView textView = userListView.findViewById(R.id.user_text_view);

        UserEntity user = users.get(i);
        textView.setText(user.getName());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, UserInfoActivity.class);
                intent.putExtra("userId", user.getUserId());
                intent.putExtra("userCount", users.size());
                context.startActivity(intent);
            }
        });

        // Binding the selected user's row also saves that user again, on each bind. The button is
        // checked here before its listener is attached, so this initial check does not run the
        // listener.
        if (this.selectedUserId.equals(user.getUserId())){
            saveUserToStatus(user);
            radioButton.setChecked(true);
        }
        // viewGroup must be a ListView, because the listener casts it to one.
        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only a check saves, and this row becomes the list's checked item so that only it
                // stays checked. Unchecking does not clear the stored user.
                if (b == true){
                    selectedUserId = user.getUserId();
                    saveUserToStatus(user);
                    ((ListView) viewGroup).setItemChecked(i, true);
                }
            }
        });
        return userListView;
    }

}
