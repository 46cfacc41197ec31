/*
 * Follows one account through registering, logging in with and without remember me, and logging
 * out, checking what the login screen is filled with each time. home() waits for home with its
 * dialog and closes it. login() types the details, sets the remember box to the wanted state and
 * logs in. logout() uses the menu's login entry, which is expected to sign out and show
 * LoginActivity. The phases must run in this order, since each logout reads what the preceding
 * login left in the setting_online_radio preferences.
 */
package com.my.fastervpn.SharedPref;

import android.content.Context;
import android.widget.CheckBox;

import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.Activity.LoginActivity;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Remember me: the login details kept encrypted with the keystore key, read back decrypted. */
@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SharedPrefTest {
    /**
     * One password serves the registration and every login.
     */
    private static final String PASS = "secret1";
    private Device d;

    @Test
    public void rememberedDetailsAreStoredEncryptedAndFillTheLoginScreen() {
        Setting.isLogged = false;
        d = Device.start();
        home();
        String email = "pref" + System.nanoTime() + "@test.org";
        d.tap("menu_icon").tap("nav_login").tap("tv_login_register");
        d.type("et_regis_name", "Ann Lee").type("et_regis_email", email).type("et_regis_password", PASS)
                .type("et_regis_cpassword", PASS).type("et_regis_phone", "555 0101").tap("register");
        assertTrue(d.until(() -> d.front() instanceof LoginActivity, 10));
        // Straight after registering, nothing is remembered yet, so the email field is empty.
        assertEquals("", d.text("et_login_email"));

        login(email, true);
        // Every stored value is checked: none may contain the email or equal the password as plain
        // text.
        for (Object value : d.front().getSharedPreferences("setting_online_radio", Context.MODE_PRIVATE).getAll().values()) {
            assertFalse(String.valueOf(value), String.valueOf(value).contains(email) || PASS.equals(value));
        }
        logout();
        assertEquals(email, d.text("et_login_email"));
        assertEquals(PASS, d.text("et_login_password"));
        assertTrue(((CheckBox) d.view("cb_login_remember")).isChecked());

        // Logging in with the box unticked drops the remembered details, so both fields come back
        // empty.
        login(email, false);
        logout();
        assertEquals("", d.text("et_login_email"));
        assertEquals("", d.text("et_login_password"));

        // A remembered entry that no longer decrypts fills nothing in.
        login(email, true);
        // Overwrites only the stored email with text that does not decrypt; the separately stored
        // password still fills its field.
        d.front().getSharedPreferences("setting_online_radio", Context.MODE_PRIVATE).edit().putString("email", "damaged").apply();
        logout();
        assertEquals("", d.text("et_login_email"));
        assertEquals(PASS, d.text("et_login_password"));
    }

    private void home() {
        assertTrue(d.until(() -> d.front() instanceof Home_Menu && d.dialog() != null, 40));
        d.tap("cancel");
    }

    private void login(String email, boolean remember) {
        d.type("et_login_email", email).type("et_login_password", PASS);
        // A tap toggles the box, so it is tapped only when its state differs from the wanted one.
        if (((CheckBox) d.view("cb_login_remember")).isChecked() != remember) {
            d.tap("cb_login_remember");
        }
        d.tap("btn_login");
        home();
        assertTrue(Setting.isLogged);
    }

    private void logout() {
        d.tap("menu_icon").tap("nav_login");
        assertTrue(d.front() instanceof LoginActivity);
        assertFalse(Setting.isLogged);
    }
}
