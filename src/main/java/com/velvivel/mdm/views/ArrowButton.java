/*
 * Adds a gray "next" arrow at the end edge of an AppCompat button. Each constructor calls
 * showArrow after super, so the arrow appears whether the button is built in code or inflated from
 * XML.
 */
package com.velvivel.mdm.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import com.velvivel.uem.androidtv.R;

/**
 * A button that shows a "next" arrow at its end.
 */
public class ArrowButton extends AppCompatButton {

    public ArrowButton(Context context) {
        super(context);
        showArrow();
    }

    public ArrowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        showArrow();
    }

    public ArrowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        showArrow();
    }

    private void showArrow() {
        // Relative placement puts the arrow on the right in left-to-right layouts and on the left
        // in right-to-left ones.
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                AppCompatResources.getDrawable(getContext(), R.drawable.ic_navigate_next_gray_24dp), null);
    }
}
