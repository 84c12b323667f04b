/*
 * Provides a text view that switches between visible and gone, with in and out animations loaded
 * once from resources in the constructor. The show and hide methods change visibility at once
 * after starting the animation, and the animated variants skip the call when the view is already
 * in the target state.
 */
package com.obnefen.milktime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.AppCompatTextView;

public class AnimatingTextView extends AppCompatTextView {

    Animation inAnimation;
    Animation outAnimation;
    Context context;

    /**
     * This is the only constructor, for inflation from a layout with attributes.
     */
    public AnimatingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadAnimations();
    }

    private void loadAnimations() {
        inAnimation = AnimationUtils.loadAnimation(context,
                R.anim.in_animation);
        outAnimation = AnimationUtils.loadAnimation(context,
                R.anim.out_animation);
    }

    public void hideAnimated()
    {
        // Guarding here keeps the out animation from replaying on a view that is already hidden.
        if (!isVisible()) return;
        hide(true);
    }

    public void hide (boolean animated)
    {
        if (animated) {
            this.startAnimation(outAnimation);
        }
        this.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }


    public void showAnimated() {
        if (isVisible()) return;

        show(true);
    }

    public void show (boolean animated) {
        if (animated) {
            this.startAnimation(inAnimation);
        }
        this.setVisibility(View.VISIBLE);
    }
}
