/*
 * Adds nothing to AppCompatButton but the two-argument constructor a layout inflater calls, so
 * code that creates it must pass an AttributeSet.
 */
package com.quabenix.albatha.utility.custom_views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The button that the layouts inflate under this name.
 */
public class CustomButtonHM extends AppCompatButton {

    public CustomButtonHM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
