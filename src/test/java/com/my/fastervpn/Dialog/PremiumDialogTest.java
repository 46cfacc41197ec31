/*
 * Checks the premium dialog while nothing is paid. A @Before step clears the static payment flag
 * that the tests share. The first test opens the dialog from the VIP button and expects the store
 * error and "--" prices. It tries two purchases and compares only the toasts they added, then
 * checks restore, the terms link sent outside the app, and closing. The second taps the Japan row
 * on the server list and expects the dialog over Change_Server.
 */
package com.my.fastervpn.Dialog;

import android.content.Intent;

import com.my.fastervpn.Activity.Change_Server_Module.Change_Server;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;
import com.my.fastervpn.fragment.Home_Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static com.my.fastervpn.Activity.Change_Server_Module.ChangeServerTest.tapRow;
import static com.my.fastervpn.fragment.HomeScreenTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The premium dialog, unpaid here (the device has no Play Store). */
@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PremiumDialogTest {

    @Before
    public void unpaid() {
        // payDone is static, so a value left by an earlier test would otherwise carry into these.
        Home_Screen.payDone = false;
    }

    @Test
    public void vipButtonOpensPremiumUnpaidAndABuyFails() {
        Device d = home();
        d.tap("vipBtn");
        assertTrue(d.dialog() instanceof Premium_dialog);
        assertTrue(d.toasts().contains("Error in retrieving products from store"));
        for (String price : new String[]{"third", "thirdmonth", "twelveemonth"}) {
            // Each plan's price view shows "--" because no products were retrieved.
            assertEquals("--", d.text(price));
        }
        // The toast count before the purchases, so the sublist below holds only the toasts from
        // those two taps.
        int toasts = d.toasts().size();
        // Each chain picks a plan, then taps its buy button; both are expected to toast "Error".
        d.tap("premium_mid").tap("premium");
        d.tap("premium_low").tap("freetrial");
        assertEquals(List.of("Error", "Error"), d.toasts().subList(toasts, d.toasts().size()));
        assertFalse(Home_Screen.payDone);
        d.tap("restore");
        assertEquals("No Subscription", d.toasts().get(d.toasts().size() - 1));
        d.tap("terms_page");
        List<Intent> sent = d.sentOutside();
        // The last intent sent outside the app opens privacy_policy.php on the current admin-panel
        // address.
        assertEquals(Device.server() + "privacy_policy.php", String.valueOf(sent.get(sent.size() - 1).getData()));
        d.tap("premium_close_btn");
        assertNull(d.dialog());
    }

    @Test
    public void vipServerRowOpensPremiumWhileUnpaid() throws Exception {
        Device d = home();
        d.tap("location_address_layout");
        // The Japan row is a VIP server, so tapping it while unpaid brings up the premium dialog
        // instead of switching.
        tapRow(d, "Japan");
        assertTrue(d.front() instanceof Change_Server);
        assertTrue(d.dialog() instanceof Premium_dialog);
    }
}
