/*
 * Walks the menu's buttons from the home screen while logged out. Share and privacy policy send
 * VIEW intents out of the app; about, proxy apps and my account open their screens and return to
 * the menu. The cross returns home, and LOGIN opens the login screen with the menu gone from the
 * stack.
 */
package com.my.fastervpn.Activity.Home_Menu_Module;

import android.content.Intent;

import com.my.fastervpn.Activity.AboutActivity;
import com.my.fastervpn.Activity.LoginActivity;
import com.my.fastervpn.Activity.ProfileActivity;
import com.my.fastervpn.Activity.Proxy.Proxy_Apps_Screen;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static com.my.fastervpn.fragment.HomeScreenTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The menu's buttons. */
@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MenuTest {

    /**
     * The newest intent sent outside must be a VIEW.
     */
    private static String lastSent(Device d) {
        List<Intent> sent = d.sentOutside();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_VIEW, last.getAction());
        // String.valueOf makes null data the text "null", so the compare fails instead of
        // throwing.
        return String.valueOf(last.getData());
    }

    @Test
    public void eachButtonOpensItsScreenOrSendsItsIntent() {
        // Logged out, so the entry reads LOGIN and my account opens the profile without a user.
        Setting.isLogged = false;
        Device d = home().tap("menu_icon");
        assertTrue(d.front() instanceof Menu_Activity);
        assertEquals("LOGIN", d.text("nav_login"));

        d.tap("ic_share");
        assertEquals("http://play.google.com/store/apps/details?id=com.my.fastervpn", lastSent(d));
        d.tap("privacyPolicy");
        assertEquals(Device.server() + "privacy_policy.php", lastSent(d));

        d.tap("aboutUs");
        assertTrue(d.front() instanceof AboutActivity);
        d.tap("about_back");
        d.tap("adinfoButton");
        assertTrue(d.front() instanceof Proxy_Apps_Screen);
        // Waits for the proxy screen's dialog to close before tapping its back button.
        assertTrue(d.until(() -> d.dialog() == null, 10));
        d.tap("proxy_apps_back_pressed");
        d.tap("myAccount");
        assertTrue(d.front() instanceof ProfileActivity);
        d.back();
        assertTrue(d.front() instanceof Menu_Activity);

        d.tap("cross_icon");
        assertTrue(d.front() instanceof Home_Menu);
        d.tap("menu_icon").tap("nav_login");
        assertTrue(d.front() instanceof LoginActivity);
        // Opening login finishes the menu rather than leaving it under the login screen.
        assertFalse(d.activities().stream().anyMatch(a -> a instanceof Menu_Activity));
    }
}
