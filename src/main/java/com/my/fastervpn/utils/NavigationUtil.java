package com.my.fastervpn.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.my.fastervpn.Activity.AboutActivity;
import com.my.fastervpn.Activity.ProfileActivity;
import com.my.fastervpn.Activity.Proxy.Proxy_Apps_Screen;
import com.my.fastervpn.SharedPref.Setting;

/**
 * Opens the screens behind the menu buttons.
 */
public class NavigationUtil {

    /**
     * ProfileActivity itself shows "not logged in" when there is no user.
     */
    public static void ProfileActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ProfileActivity.class));
    }

    public static void AboutActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    /**
     * The admin panel's privacy page, in the browser, as the premium dialog's terms link opens it.
     */
    public static void PrivacyPolicyActivity(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Setting.adminPanelUrl + "privacy_policy.php")));
    }

    public static void ProxyAppsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, Proxy_Apps_Screen.class));
    }
}
