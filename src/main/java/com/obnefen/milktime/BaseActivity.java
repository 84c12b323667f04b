/*
 * Base class for the app's screens: it counts live instances to drive MainActivity.alarmActive,
 * obtains the SyncManager for subclasses, and ties the soft keyboard and ad banner to a group of
 * text fields. A subclass calls bindFocusListener or bindFocusListeners after inflating its
 * layout. The view it passes becomes the place focus returns to on pause and on touch. Moving
 * focus there fires each target's listener, which hides the keyboard and shows the ad again.
 * onValueRangeChanged and onNumberSelected are empty hooks that subclasses override to receive
 * picker results.
 */
package com.obnefen.milktime;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.obnefen.milktime.manager.SyncManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for screens with text fields. Focus is parked on a dummy view, and the keyboard and ad
 * banner follow focus. MainActivity.alarmActive stays set while any of these activities is alive.
 */
public class BaseActivity extends RealmBaseActivity {

    /**
     * This static counter is shared by every subclass instance. For example, with two screens open
     * it is 2; destroying one leaves alarmActive true, and destroying the second sets it false.
     */
    private static int aliveCount;

    private View focusedView;
    protected SyncManager syncManager;

    protected void bindFocusListener(final View focusView, final View targetView) {
        List<View> list = new ArrayList<>();
        list.add(targetView);
        bindFocusListeners(focusView, list);
    }

    protected void bindFocusListeners(final View focusView, final List<View> targetViews) {
        // Remembered so that onPause and onTouchEvent can send focus back here and pull it off the
        // text fields.
        focusedView = focusView;
        //最初にフォーカスをfocusViewにセット
        focusView.requestFocus();
        final InitApplication app = (InitApplication) getApplication();
        for (final View targetView : targetViews) {
            targetView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (hasFocus) {
                        // キーボードが表示されたときの処理
                        inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
                        // The banner is hidden while a bound field has focus and the keyboard is
                        // up.
                        app.setAdVisibility(View.GONE);

                    } else {
                        // キーボードが非表示になったときの処理
                        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        app.setAdVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and cleared in onDestroy once no other one of these activities
        // is alive.
        aliveCount++;
        MainActivity.alarmActive = true;
        super.onCreate(savedInstanceState);
        // 画面表示時にソフトキーボードを常に隠す
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        syncManager = SyncManager.getInstance(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pre-decrement, then compare: when the count is 1, --aliveCount gives 0, so the flag
        // becomes false.
        MainActivity.alarmActive = --aliveCount > 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        //キーボードを閉じる
        // ソフトキーボードを消すためのオブジェクト
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            ((InitApplication) getApplication()).setAdVisibility(View.VISIBLE);
            // Moving focus off the field triggers its listener's lost-focus branch, so the
            // keyboard and ad state stay consistent on return.
            focusedView.requestFocus();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (focusedView != null) {
            // This only sees touches that no child view consumed, so a tap on empty screen area
            // ends editing.
            focusedView.requestFocus();   // タッチした時にEditTextからフォーカス外す
        }
        return super.onTouchEvent(event);
    }

    /**
     * Empty default hook; a subclass overrides it to react to a range choice.
     */
    public void onValueRangeChanged(int currentValue, int beginValue) {

    }

    /**
     * AlarmDialogFactory casts its host to this type and calls this method, so a subclass must
     * override it to use the picked value.
     */
    public void onNumberSelected(int value) {

    }
}
