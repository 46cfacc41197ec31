/*
 * Drives the proxy-apps screen through the Device helper and checks where its ticks end up. home()
 * resets the all-apps flag and the ticked package list in the app's preferences. openProxyApps()
 * reaches the screen from the menu and waits for its three rows, and rows() reads each row as its
 * label plus a tick mark. The tests tick and untick rows, leave the screen, and connect() until
 * Connect is in front. They then check the selected apps on the static VPN service's profile, and
 * what the reopened screen shows.
 */
package com.my.fastervpn.Activity.Proxy;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.fastervpn.Activity.Connection_Module.Connect;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;
import com.my.fastervpn.fragment.HomeScreenTest;
import com.my.fastervpn.ikev2_connect.VpnProfileControlActivity;
import com.my.fastervpn.utils.Apps_Packages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The proxy apps, their ticks kept and handed to the VPN profile. */
@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProxyAppsTest {
    /** Home, disconnected, with the device's browser and mail app (INTERNET) and calculator (none). */
    private static Device home() {
        // Reuses the home-screen helper, which starts the app and closes the update dialog, so
        // these tests begin from the same disconnected home.
        Device d = HomeScreenTest.home();
        Context app = RuntimeEnvironment.getApplication();
        // The all flag true plus an empty ticked list make the screen open with every box ticked;
        // without this reset, ticks saved by an earlier test would carry over.
        Apps_Packages.putPref("prefEnabledAll", true, app);
        Apps_Packages.putPref("tickedAppPackages", "", app);
        return d;
    }

    private static void openProxyApps(Device d) {
        d.tap("menu_icon").tap("adinfoButton");
        assertTrue(d.front() instanceof Proxy_Apps_Screen);
        // The dialog check waits out the loading dialog; three rows are expected because only the
        // browser, mail app and FasterVPN itself appear, not the calculator.
        assertTrue("apps loaded", d.until(() -> d.dialog() == null && d.views("proxy_app_name").size() == 3, 10));
    }

    /** Each row's label and whether its box is ticked, e.g. "Mail [x]". */
    private static List<String> rows(Device d) {
        List<String> rows = new ArrayList<>();
        // Names and boxes are paired by index, so both lists must come back in the same row order
        // and length; a shorter box list would throw IndexOutOfBoundsException.
        List<View> names = d.views("proxy_app_name"), checks = d.views("proxy_app_check");
        for (int i = 0; i < names.size(); i++) {
            rows.add(((TextView) names.get(i)).getText() + (((CheckBox) checks.get(i)).isChecked() ? " [x]" : " [ ]"));
        }
        return rows;
    }

    private static boolean allBox(Device d) {
        return ((CheckBox) d.view("chkAll")).isChecked();
    }

    /** The home button; waits for the Connect screen. */
    public static void connect(Device d) {
        // Tapping the home button starts a connection with the stored best server.
        d.tap("homeFragmentIcon");
        // a best server that can't connect falls back to another after 10 s
        assertTrue("connected", d.until(() -> d.front() instanceof Connect, 30));
    }

    @Test
    public void ticksAreKeptAndHandedToTheVpnProfile() {
        Device d = home();
        openProxyApps(d);
        assertEquals(Arrays.asList("Browser [x]", "FasterVPN [x]", "Mail [x]"), rows(d));
        assertTrue(allBox(d));

        // With every row ticked, the all box acts as a switch and unticks them all at once.
        d.tap("chkAll");
        assertEquals(Arrays.asList("Browser [ ]", "FasterVPN [ ]", "Mail [ ]"), rows(d));
        // The row index counts from 1: 3 picks Mail, the third row.
        d.tap("proxy_app_check", 3);
        // Back leaves the proxy screen and the cross closes the menu, returning to home before
        // connecting.
        d.tap("proxy_apps_back_pressed").tap("cross_icon");
        connect(d);
        // Only the one ticked package reaches the VPN profile as its selected apps.
        assertEquals(Arrays.asList(Device.MAIL), new ArrayList<>(VpnProfileControlActivity.mService.getProfile().getSelectedApps()));

        d.back();
        // Reopening reads the ticks back from preferences: the all box stays off and only Mail is
        // ticked.
        openProxyApps(d);
        assertFalse(allBox(d));
        assertEquals(Arrays.asList("Browser [ ]", "FasterVPN [ ]", "Mail [x]"), rows(d));
    }

    @Test
    public void untickingOneAppWhileAllAreOnClearsAll() {
        Device d = home();
        openProxyApps(d);
        // Unticking Browser while all are on clears the all box, yet leaves the other two ticked.
        d.tap("proxy_app_check", 1);
        assertFalse(allBox(d));
        assertEquals(Arrays.asList("Browser [ ]", "FasterVPN [x]", "Mail [x]"), rows(d));
        // The stored list joins the remaining packages with a single space, in the order the
        // assertion gives: mail first, then the app's own package.
        assertEquals(Device.MAIL + " com.my.fastervpn", Apps_Packages.getPref("tickedAppPackages", "", RuntimeEnvironment.getApplication()));

        d.tap("chkAll");
        assertEquals(Arrays.asList("Browser [x]", "FasterVPN [x]", "Mail [x]"), rows(d));
        d.tap("proxy_apps_back_pressed");
        // The screen's static box reference is expected to be null once the screen is closed.
        assertNull("the closed screen is let go", Proxy_Apps_Screen.checkBoxCheckedAll);
        d.tap("cross_icon");
        connect(d);
        // A null selected-apps set stands for all apps: ticking every row passes no per-app list
        // to the profile.
        assertNull("all apps", VpnProfileControlActivity.mService.getProfile().getSelectedApps());
    }
}
