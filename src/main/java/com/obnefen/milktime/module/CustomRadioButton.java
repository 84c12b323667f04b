/*
 * A radio button that takes its font file and its checked and unchecked text colors from XML
 * attributes. The constructor reads the attributes, sets the typeface and then installs a
 * listener. That listener changes the text color only when the checked state changes, so the
 * colors first apply on the first toggle.
 */
package com.obnefen.milktime.module;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.obnefen.milktime.R;

public class CustomRadioButton extends AppCompatRadioButton {
    private String fontName = "AvenirNextLTPro-Cn.otf";
    /**
     * -1 is the color int 0xFFFFFFFF, opaque white, and is used when the attribute is not set.
     */
    private int textColorChecked = -1;
    private int textColorUnChecked = -1;

    public CustomRadioButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet);
        applyTypeface();
        setupColorListener();
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray tArray = context.obtainStyledAttributes(attributeSet, R.styleable.CustomRadioButton);

        // Setup Font
        String fontName = tArray.getString(R.styleable.CustomRadioButton_fontName);
        if (fontName != null) {
            this.fontName = tArray.getString(R.styleable.CustomRadioButton_fontName);
        }

        // The attribute is read as a string only to test whether it is present. The value itself
        // is then read as an int color.
        String textColorChecked = tArray.getString(R.styleable.CustomRadioButton_textColorChecked);
        if (textColorChecked != null) {
            this.textColorChecked = tArray.getInt(R.styleable.CustomRadioButton_textColorChecked, -1);
        }

        String textColorUnChecked = tArray.getString(R.styleable.CustomRadioButton_textColorUnChecked);
        if (textColorUnChecked != null) {
            this.textColorUnChecked = tArray.getInt(R.styleable.CustomRadioButton_textColorUnChecked, -1);
        }

        tArray.recycle();
    }

    private void applyTypeface() {
        // The font is loaded by file name from the app's assets, using the default name unless the
        // fontName attribute gave another.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName));
    }

    public void setupColorListener() {
        // A view holds one checked-change listener, so any listener set later replaces this one
        // and the text color stops following the checked state.
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    compoundButton.setTextColor(textColorChecked);
                } else {
                    compoundButton.setTextColor(textColorUnChecked);
                }
            }
        });
    }

    public int getTextColorChecked() {
        return textColorChecked;
    }

    public int getTextColorUnChecked() {
        return textColorUnChecked;
    }
}
