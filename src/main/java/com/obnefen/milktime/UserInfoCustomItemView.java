/*
 * Makes a list row out of list_row_userinfo and reports the checked state of its radio button
 * through Checkable. A single-choice ListView can then mark the row by calling setChecked. toggle
 * does nothing, so the state changes only through setChecked.
 */
package com.obnefen.milktime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RadioButton;

public class UserInfoCustomItemView extends FrameLayout implements Checkable {
    private RadioButton radioButton;

    public UserInfoCustomItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public boolean isChecked() {
        return radioButton.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        radioButton.setChecked(checked);
    }

    @Override
    public void toggle() {
        // nothing
    }

    private void initView() {
        View view = FrameLayout.inflate(getContext(), R.layout.list_row_userinfo, null);
        addView(view);
        // Looked up after addView, because findViewById searches this view's children.
        radioButton = findViewById(R.id.user_radio_button);

    }
}
