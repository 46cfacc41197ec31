/*
 * Drives the account flows through the app's screens against the admin panel server: login and
 * logout with the remember option, registration, profile editing and deleting, OTP verification,
 * and the profile screen with no user or with a user the server lacks. Each test begins with start
 * or loggedIn, which launch the app and dismiss the home screen's dialog. Helpers then tap views
 * by id name and wait on conditions such as the front activity or a new toast. Setting holds the
 * session in static fields shared with the app, so reset clears them before each test and some
 * tests set them directly. Each email gets System.nanoTime in it, so repeated runs don't reuse an
 * address already on the server.
 */
package com.my.fastervpn.Activity;

import android.widget.CheckBox;
import android.widget.EditText;

import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.Activity.Home_Menu_Module.Menu_Activity;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;
import com.my.fastervpn.fragment.Home_Screen;
import com.my.fastervpn.item.ItemUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Login and logout, register, profile, OTP; each against the admin panel server. */
@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AccountTest {
    /**
     * One password for every account made here, so register, loggedIn and the login steps all
     * agree.
     */
    private static final String PASS = "secret1";
    private Device d;

    /**
     * Static fields keep their values from one test to the next in the same JVM. Clearing them
     * makes each test start logged out, with no user, no update flag and no payment done.
     */
    @Before
    public void reset() {
        Setting.isLogged = false;
        Setting.itemUser = null;
        Setting.isUpdate = false;
        Home_Screen.payDone = false;
    }

    /**
     * A wrong password keeps the login screen; the right one returns to the same home activity. A
     * restart then logs in again by itself, and after logout a restart stays logged out.
     */
    @Test
    public void loginWithRememberLogsInAgainAtNextStartUntilLogout() {
        start();
        String email = register("Ann Lee");
        // register ends on the login screen; going back reaches home, and that instance is kept to
        // check where login returns.
        d.back();
        Home_Menu home = (Home_Menu) d.front();
        d.tap("menu_icon").tap("nav_login");
        assertTrue(d.front() instanceof LoginActivity);

        // With remember checked, the refusal is seen in the toast, in the screen that stays open
        // and in the flag that stays false.
        login(email, "wrong", true);
        assertEquals("Incorrect password", lastToast());
        assertTrue(d.front() instanceof LoginActivity);
        assertFalse(Setting.isLogged);

        login(email, PASS, true);
        // Login finishes onto the home activity kept above, not onto a new one.
        assertSame(home, d.front());
        assertTrue(Setting.isLogged);
        assertEquals(email, Setting.itemUser.getEmail());
        d.tap("menu_icon");
        assertEquals("LOGOUT", d.text("nav_login"));

        // The next start of the app: a new process knows no session.
        Setting.isLogged = false;
        Setting.itemUser = null;
        // With the session cleared, only the remembered login can set isLogged again, and it may
        // come after start returns, hence the polling.
        start();
        assertTrue(d.until(() -> Setting.isLogged, 10));
        assertEquals(email, Setting.itemUser.getEmail());

        // While a session exists, the same entry logs out and leaves the login screen as the only
        // activity.
        d.tap("menu_icon").tap("nav_login");
        assertTrue(d.front() instanceof LoginActivity);
        assertEquals(1, d.activities().size());
        assertEquals(d.front().getString(R.string.logout_success), lastToast());
        assertFalse(Setting.isLogged);
        // Logout keeps an ItemUser whose id is empty rather than setting it to null.
        assertEquals("", Setting.itemUser.getId());

        // After logout, a restart must not bring the session back, even after a short wait.
        Setting.itemUser = null;
        start();
        d.waitFor(1);
        assertFalse(Setting.isLogged);
    }

    @Test
    public void registerRefusesEmptyFieldAndUsedEmailThenOpensLogin() {
        start();
        d.tap("menu_icon").tap("nav_login").tap("tv_login_register");
        String email = "reg" + System.nanoTime() + "@test.org";
        // A single space as phone is refused with the enter_phone error, and the register screen
        // stays open.
        fill("Ann Lee", email, PASS, PASS, " ").tap("register");
        assertEquals(d.front().getString(R.string.enter_phone), error("et_regis_phone"));
        assertTrue(d.front() instanceof RegisterActivity);

        fill("Ann Lee", email, PASS, PASS, "555 0101").tap("register");
        assertTrue(d.until(() -> d.front() instanceof LoginActivity, 10));
        assertEquals("Registered successfully, please log in", lastToast());

        d.tap("tv_login_register");
        fill("Bob Ray", email, PASS, PASS, "555 0102").tap("register");
        // Waits until the dialog is gone and the email error is set, so the field isn't read
        // before the server's answer is applied.
        assertTrue(d.until(() -> d.dialog() == null && error("et_regis_email") != null, 10));
        assertEquals("Email address already registered", error("et_regis_email"));
        assertTrue(d.front() instanceof RegisterActivity);
    }

    /**
     * A new account shows its details, the Basic plan and one OTP button. Edits show at once and
     * still show after reloading. Deleting ends the session, and the same login then finds no such
     * email.
     */
    @Test
    public void profileShowsEditsAndDeletesTheAccount() {
        String email = loggedIn();
        openProfile();
        assertEquals("Ann Lee", d.text("tv_prof_fname"));
        assertEquals("555 0101", d.text("tv_prof_mobile"));
        assertEquals("Basic", d.text("tv_prof_plan_type"));
        assertEquals(1, d.views("prof_otp").size());

        d.tap("prof_edit");
        assertEquals("Ann Lee", d.text("et_edit_name"));
        // The edit screen starts filled in; saving returns to the profile with the new values.
        d.type("et_edit_name", "Ann Smith").type("et_edit_phone", "555 0202").tap("btn_edit_save");
        assertTrue(d.until(() -> d.front() instanceof ProfileActivity, 10));
        assertEquals("Profile updated", lastToast());
        assertEquals("Ann Smith", d.text("tv_prof_fname"));
        assertEquals("555 0202", d.text("tv_prof_mobile"));
        // openProfile loads the profile anew, so the edited name shows the server kept it.
        d.back();
        openProfile();
        assertEquals("Ann Smith", d.text("tv_prof_fname"));

        // textDelete is the confirming tap; deleting also ends the session and opens login.
        d.tap("prof_delete").tap("textDelete");
        assertTrue(d.until(() -> d.front() instanceof LoginActivity, 10));
        assertFalse(Setting.isLogged);
        login(email, PASS, false);
        assertEquals("Email address not found", lastToast());
    }

    @Test
    public void otpRefusesWrongCodeThenVerifiesTheRightOne() throws IOException {
        // The dialog names the address the code went to; the code itself is read from the server's
        // log.
        String email = loggedIn();
        openProfile();
        d.tap("prof_otp");
        assertTrue(d.until(() -> !d.views("tv_dialog_msg").isEmpty(), 10));
        assertTrue(d.text("tv_dialog_msg").contains(email));
        d.tap("tv_dialog_button");
        String code = mailedCode(email);

        // Picks a code sure to differ from the mailed one: 2222 when the code is 1111, else 1111.
        d.type("pinView", code.equals("1111") ? "2222" : "1111").tap("button");
        assertTrue("the server's answer", d.until(() -> d.dialog() == null, 10));
        assertEquals("X Incorrect OTP", d.text("textView_noti"));
        assertTrue(d.front() instanceof OTPActivity);

        // The right code returns to the profile, which no longer offers OTP.
        d.type("pinView", code).tap("button");
        assertTrue(d.until(() -> d.front() instanceof ProfileActivity, 10));
        assertTrue(d.views("prof_otp").isEmpty());
        // The server keeps it: the profile loaded anew shows the account verified.
        d.back();
        openProfile();
        assertTrue(d.views("prof_otp").isEmpty());
    }

    /**
     * Without a session, the profile shows the not_log text, and edit shows it as a toast without
     * leaving. A session for an id the server lacks leads to login and clears the session.
     */
    @Test
    public void profileWithoutKnownUser() {
        start();
        d.tap("menu_icon").tap("myAccount");
        assertEquals(d.front().getString(R.string.not_log), d.text("textView_notlog"));
        d.tap("prof_edit");
        assertEquals(d.front().getString(R.string.not_log), lastToast());
        assertTrue(d.front() instanceof ProfileActivity);
        // Profile, then menu, then back to home.
        d.back().back();

        // A session whose account the server no longer has (deleted elsewhere).
        Setting.isLogged = true;
        // Set directly, as if a login had happened, for an id the server doesn't know.
        Setting.itemUser = new ItemUser("987654321", "Gone", "gone@test.org", "", "", "normal", "", "", "0");
        d.tap("menu_icon").tap("myAccount");
        assertTrue(d.until(() -> d.front() instanceof LoginActivity, 10));
        assertFalse(Setting.isLogged);
        assertEquals("", Setting.itemUser.getId());
    }

    /** Starts the app and waits for the home screen, closing its update dialog. */
    private void start() {
        // Reassigning the field is how a test stands for the next start of the app.
        d = Device.start();
        home();
    }

    private void home() {
        // Home counts as ready only once its dialog is shown; cancel then closes it so later taps
        // reach the screen.
        assertTrue(d.until(() -> d.front() instanceof Home_Menu && d.dialog() != null, 40));
        d.tap("cancel");
    }

    /** From the home screen: menu, LOGIN, register a new user; ends on the login screen. */
    private String register(String name) {
        // nanoTime makes each address new, so registration doesn't hit the used-email error from
        // an earlier run.
        String email = "acc" + System.nanoTime() + "@test.org";
        d.tap("menu_icon").tap("nav_login").tap("tv_login_register");
        fill(name, email, PASS, PASS, "555 0101").tap("register");
        assertTrue(d.until(() -> d.front() instanceof LoginActivity, 10));
        return email;
    }

    /** A new user, logged in, on the home screen. */
    private String loggedIn() {
        start();
        String email = register("Ann Lee");
        // Remember stays off, so this session isn't restored at a later start. Back on home the
        // dialog shows again, which home() requires and closes.
        login(email, PASS, false);
        home();
        assertTrue(Setting.isLogged);
        return email;
    }

    /**
     * Returns the Device so the caller can chain the register tap.
     */
    private Device fill(String name, String email, String pass, String cpass, String phone) {
        return d.type("et_regis_name", name).type("et_regis_email", email).type("et_regis_password", pass)
                .type("et_regis_cpassword", cpass).type("et_regis_phone", phone);
    }

    private void login(String email, String password, boolean remember) {
        d.type("et_login_email", email).type("et_login_password", password);
        // Taps the box only when its state differs, so it ends as asked whatever it was before.
        if (((CheckBox) d.view("cb_login_remember")).isChecked() != remember) {
            d.tap("cb_login_remember");
        }
        // The tests read a login's outcome from the toast it adds, so this waits for the count to
        // grow.
        int toasts = d.toasts().size();
        d.tap("btn_login");
        assertTrue(d.until(() -> d.toasts().size() > toasts, 10));
    }

    /** From the home screen or the menu: My account, the profile loaded from the server. */
    private void openProfile() {
        // menu_icon is tapped only when the menu isn't already in front.
        if (!(d.front() instanceof Menu_Activity)) {
            d.tap("menu_icon");
        }
        d.tap("myAccount");
        // Ready means the profile is in front with no dialog and no not-logged text, so the
        // server's data has been applied.
        assertTrue(d.until(() -> d.front() instanceof ProfileActivity && d.dialog() == null
                && d.views("textView_notlog").isEmpty(), 10));
    }

    private String error(String field) {
        CharSequence error = ((EditText) d.view(field)).getError();
        // Null when the field has no error, which lets tests poll for an error to appear.
        return error == null ? null : error.toString();
    }

    private String lastToast() {
        List<String> toasts = d.toasts();
        // The newest toast, or null if none was shown.
        return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
    }

    /** The code in the server's last mail to that address (its log is the outbox). */
    private static String mailedCode(String email) throws IOException {
        // Pattern.quote keeps the email's dots literal. The loop keeps the last match: log lines
        // with codes 4821 then 9137 give 9137.
        Matcher m = Pattern.compile("mail to " + Pattern.quote(email) + ": your verification code is (\\d+)")
                .matcher(new String(Files.readAllBytes(Paths.get("target", "admin-panel.log"))));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        assertNotNull("no code mailed to " + email, code);
        return code;
    }
}
