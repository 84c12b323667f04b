/*
 * A text view that sets its typeface from an app asset when built from a layout: the constructor
 * first reads the optional fontName attribute, which replaces the default asset name, then loads
 * that asset as the typeface.
 */
package com.obnefen.milktime;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    private String fontName = "AvenirNextLTPro-Cn.otf";

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyleAttributes(context, attrs);
        applyFont();
    }
    private void applyStyleAttributes(Context context, AttributeSet attrs) {
        // When set, the fontName attribute replaces the default asset name. The array is
        // recycled once read.
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
        if (attributeArray.getString(R.styleable.CustomTextView_fontName)!= null) {
            fontName = attributeArray.getString(R.styleable.CustomTextView_fontName);
        }
        attributeArray.recycle();
    }

    private void applyFont() {
        // Typeface.createFromAsset throws when the named asset is absent, so fontName must name a
        // file in the assets folder.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
        setTypeface(tf);
    }
}
