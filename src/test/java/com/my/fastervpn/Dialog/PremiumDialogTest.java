package com.my.fastervpn.Dialog;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.my.fastervpn.Activity.Change_Server_Module.Change_Server;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;
import com.my.fastervpn.fragment.Home_Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 6: the premium dialog, unpaid here (the device has no Play Store). */
@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PremiumDialogTest {

    @Before
    public void unpaid() {
        Home_Screen.payDone = false;
    }

    private static Device home() {
        Device d = Device.start();
        assertTrue("update dialog on home", d.until(() -> !d.views("cancel").isEmpty(), 20));
        d.tap("cancel");
        return d;
    }

    /** Taps the row of that country in the server list, scrolling to it. */
    private static void tapServer(Device d, String country) {
        RecyclerView list = d.view("recyclerView");
        for (int i = 0; i <= list.getAdapter().getItemCount(); i++) {
            List<View> names = d.views("countryName");
            for (int n = 0; n < names.size(); n++) {
                if (country.contentEquals(((TextView) names.get(n)).getText())) {
                    d.tap("parent_items", n + 1);
                    return;
                }
            }
            list.scrollToPosition(i);
            d.step();
        }
        throw new AssertionError(country + " is not in the server list");
    }

    @Test
    public void vipButtonOpensPremiumUnpaidAndABuyFails() {
        Device d = home();
        d.tap("vipBtn");
        assertTrue(d.dialog() instanceof Premium_dialog);
        assertTrue(d.toasts().contains("Error in retrieving products from store"));
        for (String price : new String[]{"third", "thirdmonth", "twelveemonth"}) {
            assertEquals("--", d.text(price));
        }
        int toasts = d.toasts().size();
        d.tap("premium_mid").tap("premium");
        d.tap("premium_low").tap("freetrial");
        assertEquals(List.of("Error", "Error"), d.toasts().subList(toasts, d.toasts().size()));
        assertFalse(Home_Screen.payDone);
        d.tap("restore");
        assertEquals("No Subscription", d.toasts().get(d.toasts().size() - 1));
        d.tap("terms_page");
        List<Intent> sent = d.sentOutside();
        assertEquals(Device.server() + "privacy_policy.php", String.valueOf(sent.get(sent.size() - 1).getData()));
        d.tap("premium_close_btn");
        assertNull(d.dialog());
    }

    @Test
    public void vipServerRowOpensPremiumWhileUnpaid() {
        Device d = home();
        d.tap("location_address_layout");
        tapServer(d, "Japan");
        assertTrue(d.front() instanceof Change_Server);
        assertTrue(d.dialog() instanceof Premium_dialog);
    }
}
