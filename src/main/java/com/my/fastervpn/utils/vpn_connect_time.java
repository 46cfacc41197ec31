package com.my.fastervpn.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

/*
 * Times the VPN session: started by Connect, stopped by Disconnect. endingTime follows the
 * session every second, so the length is known right after the stop request.
 */

public class vpn_connect_time extends Service {

    public static Long startingTime;
    public static Long endingTime;
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            endingTime = SystemClock.elapsedRealtime();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startingTime = SystemClock.elapsedRealtime();
        endingTime = null;
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        endingTime = SystemClock.elapsedRealtime();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Session length as Connect's timer shows it, e.g. "00h:01m:05s".
    public static String getTimer_value() {
        if (startingTime == null || endingTime == null) {
            return null;
        }
        long elapsedSeconds = (endingTime - startingTime) / 1000;
        long hours = elapsedSeconds / 3600;
        long minutes = elapsedSeconds % 3600 / 60;
        long seconds = elapsedSeconds % 60;
        return (hours < 10 ? "0" + hours : hours + "") + "h:"
                + (minutes < 10 ? "0" + minutes : minutes + "") + "m:"
                + (seconds < 10 ? "0" + seconds : seconds + "") + "s";
    }
}
