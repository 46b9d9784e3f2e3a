/*
 * Adds nothing to AppCompatEditText except the two-argument constructor used at inflation; code
 * creating one directly needs an AttributeSet.
 */
package com.quabenix.albatha.utility.custom_views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The edit text that the layouts inflate under this name.
 */
public class CustomEditTextHL extends AppCompatEditText {

    public CustomEditTextHL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
