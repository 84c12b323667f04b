package com.obnefen.milktime.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {
    public CustomEditText(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back key released while the keyboard is shown
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // Make the parent focusable and move focus to it so that this field loses focus.
            View v = (View)getParent();
            // Focusable in touch mode is also needed, or requestFocus does nothing while the
            // device is in touch mode.
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            v.requestFocus();
        }
        // The key is still passed to super, so the default back handling (closing the keyboard)
        // still happens.
        return super.onKeyPreIme(keyCode, event);
    }
}
