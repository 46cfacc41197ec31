/*
 * Holds shared static values: a date formatting helper, two request URLs and an auto-connect flag.
 */
package com.my.fastervpn.Constant;

import com.my.fastervpn.SharedPref.Setting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Constant {


    /**
     * Builds a new SimpleDateFormat on each call, using US locale and the default time zone.
     */
    public static String millisToDateString(long millis, String format) {
        Date date = new Date(millis);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        return dateFormat.format(date);
    }

    public static String serverUrl = Setting.adminPanelUrl + "api.php?action=get_servers";
    public static String speedTestUrl = "https://i.ytimg.com/vi/1HtTfwdgAY8/hqdefault.jpg";
    public static boolean isEnableAutoConnect = false;

}
