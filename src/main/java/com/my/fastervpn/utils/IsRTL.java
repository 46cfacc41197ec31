package com.my.fastervpn.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.my.fastervpn.SharedPref.Setting;

public class IsRTL {

    // Lays the screen out right to left when the app data says so.
    public static void ifSupported(Activity activity) {
        if (Setting.isRtl && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
}
