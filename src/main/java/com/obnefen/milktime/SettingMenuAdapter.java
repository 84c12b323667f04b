/*
 * Builds rows for a settings menu from BindData items, where an item whose text starts with "-" is
 * a section header that cannot be selected. getView reuses rows through a ViewHolder kept in the
 * view's tag. isEnabled decides both whether a row is selectable and which style getView applies:
 * headers get dash-free text, no icon, a grey background and a blank size-12 spacer. Entries get
 * their icon, a size-35 spacer text and a white background.
 */
package com.obnefen.milktime;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnefen.milktime.model.BindData;

import java.util.List;

public class SettingMenuAdapter extends ArrayAdapter<BindData> {
    LayoutInflater inflater = null;
    Context context;

    public SettingMenuAdapter(Context context, List<BindData> data) {
        super(context, 0, data);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        // A row is inflated only when there is none to recycle. Its holder is stored in the tag so
        // that recycled rows skip the findViewById lookups.
        if (v == null) {
            v = inflater.inflate(R.layout.list_row_setting_menu, null);
            holder = new ViewHolder();
            holder.label = v.findViewById(R.id.settingMenu);
            holder.icon = v.findViewById(R.id.imageView);
            holder.dummyText = v.findViewById(R.id.dummyTextView);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }


        // Both branches set every field, because a recycled row may still carry the other style.
        if (!isEnabled(position)) {
            BindData bindData = getItem(position);
            // Every dash is removed, not just the leading one; for example, "-General-" becomes
            // "General".
            holder.label.setText(bindData.text.replace("-", ""));
            // A resource id of 0 clears the icon.
            holder.icon.setImageResource(0);
            holder.label.setTextColor(Color.DKGRAY);
            holder.dummyText.setText("");
            holder.dummyText.setTextSize(12);
            v.setBackgroundResource(R.color.white_pressed);

        } else {
            BindData bindData = getItem(position);
            holder.label.setText(bindData.text);
            holder.icon.setImageResource(bindData.imageResourceId);
            holder.dummyText.setText("aa");
            holder.dummyText.setTextSize(35);
            holder.label.setTextColor(Color.DKGRAY);
            v.setBackgroundResource(R.color.white);

        }


        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        BindData item = getItem(position);
        return !item.text.startsWith("-");                             // 先頭に「-」が含まれている場合は選択不可
    }

    static class ViewHolder {
        TextView label;
        ImageView icon;
        TextView dummyText;
    }
}
