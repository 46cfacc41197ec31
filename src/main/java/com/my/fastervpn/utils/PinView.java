package com.my.fastervpn.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.ViewCompat;

/**
 * The OTP entry: an EditText whose underline colour tells a right code from a wrong one.
 */
public class PinView extends AppCompatEditText {

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLineColor(int color) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color));
    }
}
