/*
 * Hides or shows a given list of buttons itself, then lets the base menu expand or collapse.
 */
package com.obnefen.milktime.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.List;

public class CustomFloatingActionsMenu extends FloatingActionsMenu {
    private List<FloatingActionButton> buttons;

    public CustomFloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtons(List<FloatingActionButton> buttons){
        this.buttons = buttons;
    }

    @Override
    public void toggle() {
        // setButtons must come before the first toggle. An expanded menu hides the buttons, and a
        // collapsed one shows them.
        int visibility = isExpanded() ? View.GONE : View.VISIBLE;
        for(View view : buttons)
            view.setVisibility(visibility);
        // The base toggle runs 10 ms later through a Handler on the calling thread's Looper.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run(){
                CustomFloatingActionsMenu.super.toggle();
            }
        }, 10);
    }
}
