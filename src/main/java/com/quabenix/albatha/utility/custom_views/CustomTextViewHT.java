/*
 * Only the two-argument inflation constructor is declared over AppCompatTextView, so building one
 * from code needs an AttributeSet argument.
 */
package com.quabenix.albatha.utility.custom_views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The text view that the layouts inflate under this name.
 */
public class CustomTextViewHT extends AppCompatTextView {

    public CustomTextViewHT(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
