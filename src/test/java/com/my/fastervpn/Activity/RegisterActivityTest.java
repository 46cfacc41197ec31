/*
 * Checks each rule of the register form in turn, all on one RegisterActivity. The test clears the
 * login flag, starts the app, dismisses the dialog on home and goes through the menu and login
 * screen to registration. refused() fills all five fields, with one bad value among them, and taps
 * register. It then expects that field's error, no progress dialog and the register screen still
 * in front. The final empty-toast check covers all seven attempts together.
 */
package com.my.fastervpn.Activity;

import android.widget.EditText;

import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** RegisterActivity's field checks: each refuses with its message on its field and sends nothing. */
@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RegisterActivityTest {
    private Device d;

    @Test
    public void eachCheckRefusesOnItsField() {
        // Cleared before the start so the app begins signed out and the menu's login entry leads
        // to the login screen.
        Setting.isLogged = false;
        d = Device.start();
        // Home is reached with a dialog up, which the cancel tap below closes.
        assertTrue(d.until(() -> d.front() instanceof Home_Menu && d.dialog() != null, 40));
        d.tap("cancel").tap("menu_icon").tap("nav_login").tap("tv_login_register");
        // A nanoTime-based address keeps the one valid email unique from run to run.
        String email = "rule" + System.nanoTime() + "@test.org";

        // Each case keeps every field before the named one valid, so only that field's check
        // fires; a lone space counts as an empty name.
        refused(" ", email, "pw1", "pw1", "et_regis_name", R.string.enter_name);
        refused("Ann", " ", "pw1", "pw1", "et_regis_email", R.string.enter_email);
        refused("Ann", "ann.test.org", "pw1", "pw1", "et_regis_email", R.string.error_invalid_email);
        refused("Ann", email, "", "", "et_regis_password", R.string.enter_password);
        // A trailing space, as in "pw1 ", trips its own rule even though both passwords match.
        refused("Ann", email, "pw1 ", "pw1 ", "et_regis_password", R.string.pass_end_space);
        refused("Ann", email, "pw1", "", "et_regis_cpassword", R.string.enter_cpassword);
        refused("Ann", email, "pw1", "pw2", "et_regis_cpassword", R.string.pass_nomatch);
        assertTrue(d.toasts().isEmpty());
    }

    private void refused(String name, String email, String pass, String cpass, String field, int message) {
        d.type("et_regis_name", name).type("et_regis_email", email).type("et_regis_password", pass)
                .type("et_regis_cpassword", cpass).type("et_regis_phone", "555 0101").tap("register");
        // String.valueOf turns a missing error into "null", so the assertion fails with a message
        // naming the field rather than throwing NullPointerException.
        assertEquals(field, d.front().getString(message), String.valueOf(((EditText) d.view(field)).getError()));
        // No request: the progress dialog never showed.
        assertNull(field, d.dialog());
        assertTrue(d.front() instanceof RegisterActivity);
    }
}
