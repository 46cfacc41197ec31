/*
 * Checks the app data and update check read at start against the admin panel's settings.
 * settings() loads the panel's settings.properties, and home() starts normally and waits for the
 * update dialog. startWith() starts the app against a second panel process that is launched once
 * per JVM. That panel serves copies of the data, with settings written fresh before each start.
 * Tests preset Setting's static fields so each assertion shows whether the start changed or kept a
 * value. updateChecked() waits for the version name, then for one more turn of the main thread.
 */
package com.my.fastervpn.asyncTask;

import android.content.Intent;
import android.view.View;

import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The update check and the app data that LoadUpdate and LoadAbout read at start. */
@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppDataTest {
    private static final Path DATA = Paths.get("stubs/admin-panel");
    /**
     * Shared by every test in the JVM; otherPanel stays null until the second panel answers, and
     * it is set only once.
     */
    private static Path otherData;
    private static String otherPanel;

    /** The settings the stand-in admin panel serves. */
    private static Properties settings() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(DATA.resolve("settings.properties"))) {
            p.load(r);
        }
        return p;
    }

    /** Starts the app against a second admin panel that serves the stand-in's data with these settings. */
    private static Device startWith(Properties settings) throws Exception {
        if (otherPanel == null) {
            // settings.properties is not copied here, because it is rewritten before every start.
            otherData = Files.createTempDirectory("admin-panel");
            for (String f : new String[]{"servers.json", "privacy_policy.html", "user.png"}) {
                Files.copy(DATA.resolve(f), otherData.resolve(f));
            }
            int port;
            // Port 0 picks a free port; the socket is closed before the panel process binds it.
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", DATA.resolve("AdminPanel.java").toString(),
                    String.valueOf(port), otherData.toString()).redirectErrorStream(true).redirectOutput(new File("target/admin-panel-2.log")).start();
            // The panel outlives each test, so a shutdown hook stops the process when the JVM
            // exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Polls every 100 ms until a connection succeeds; a dead process or a passed 60000 ms
            // deadline fails the assertion instead of looping on.
            for (long end = System.currentTimeMillis() + 60000; otherPanel == null; Thread.sleep(100)) {
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                    otherPanel = "http://127.0.0.1:" + port + "/";
                } catch (IOException notYet) {
                    assertTrue("second admin panel started", p.isAlive() && System.currentTimeMillis() < end);
                }
            }
        }
        // Written on every call, so the settings given to this call are the ones on disk when the
        // app starts.
        try (Writer w = Files.newBufferedWriter(otherData.resolve("settings.properties"))) {
            settings.store(w, null);
        }
        String panel = Device.server();
        // Only Device.start runs with the property pointing at the second panel; the finally block
        // restores it so later starts use the usual panel.
        System.setProperty(Device.SERVER_PROPERTY, otherPanel);
        try {
            return Device.start();
        } finally {
            System.setProperty(Device.SERVER_PROPERTY, panel);
        }
    }

    private static Device home() {
        Device d = Device.start();
        // The cancel view appears with the update dialog.
        assertTrue("update dialog on home", d.until(() -> !d.views("cancel").isEmpty(), 20));
        return d;
    }

    /** Waits until the update check has read that version name and had its turn on the main thread. */
    private static void updateChecked(Device d, String versionName) {
        assertTrue(d.until(() -> d.front() instanceof Home_Menu && versionName.equals(Setting.versionName), 20));
        // One more wait after the version name arrives, so the update check's work on the main
        // thread has run before the caller asserts.
        d.waitFor(1);
    }

    @Test
    public void updateDialogShowsTheServersVersionAndOpensItsUrl() throws Exception {
        Properties server = settings();
        // Cleared so a version name from an earlier start cannot satisfy the wait.
        Setting.versionName = "";
        Device d = home();
        assertEquals("Version Code " + server.getProperty("version"), d.text("t1"));
        assertEquals("Version Name " + server.getProperty("version_name"), d.text("t2"));
        assertEquals(server.getProperty("description"), d.text("t3"));
        d.tap("text_view_go_pro");
        List<Intent> sent = d.sentOutside();
        assertEquals(Intent.ACTION_VIEW, sent.get(sent.size() - 1).getAction());
        assertEquals(server.getProperty("url"), String.valueOf(sent.get(sent.size() - 1).getData()));
    }

    @Test
    public void aboutShowsTheServersCompanyData() throws Exception {
        Properties server = settings();
        Setting.company = Setting.email = Setting.website = Setting.contact = "";
        Device d = home();
        d.tap("cancel").tap("menu_icon").tap("aboutUs");
        // The about screen's view ids are built from each settings key, e.g. "email" becomes
        // tv_about_email.
        for (String key : new String[]{"company", "email", "website", "contact"}) {
            assertEquals(server.getProperty(key), d.text("tv_about_" + key));
        }
    }

    /** Ad switches are on for "true" in any case only; an empty click count keeps the old one; version 10 asks no update; isRTL turns the login screen right to left. */
    @Test
    public void appDataParseRules() throws Exception {
        Properties server = settings();
        server.setProperty("company", "Rules Ltd.");
        // "1" is not "true", so the banner switch is expected off, while "TRUE" below turns the
        // interstitial on.
        server.setProperty("banner_ad", "1");
        server.setProperty("interstital_ad", "TRUE");
        server.setProperty("interstital_ad_click", "");
        server.setProperty("version", "10");
        server.setProperty("isRTL", "true");
        // Each preset is the opposite of, or differs from, what the settings should produce:
        // banner true expecting false, interstitial false expecting true, and click count 7
        // expected kept.
        Setting.isAdmobBannerAd = true;
        Setting.isAdmobInterAd = false;
        Setting.adShow = 7;
        Setting.versionName = "";
        Device d = startWith(server);
        updateChecked(d, server.getProperty("version_name"));
        assertEquals("Rules Ltd.", Setting.company);
        assertFalse(Setting.isAdmobBannerAd);
        assertTrue(Setting.isAdmobInterAd);
        assertEquals(7, Setting.adShow);
        assertNull("no update dialog for version 10", d.dialog());
        // The login screen's window lays out right to left once isRTL is "true".
        assertEquals(View.LAYOUT_DIRECTION_RTL, d.tap("menu_icon").tap("nav_login").front().getWindow().getDecorView().getLayoutDirection());
    }

    /** An entry that carries "success" is a status: its other fields change no app data; version name "10.0" asks no update. */
    @Test
    public void statusEntryLeavesAppDataAsIs() throws Exception {
        Properties server = settings();
        server.setProperty("success", "0");
        server.setProperty("MSG", "Purchase code not valid");
        server.setProperty("company", "Status Ltd.");
        server.setProperty("version_name", "10.0");
        // Preset so the assertion shows the entry's "Status Ltd." was not applied.
        Setting.company = "Before Ltd.";
        Setting.versionName = "";
        Device d = startWith(server);
        updateChecked(d, "10.0");
        assertEquals("Before Ltd.", Setting.company);
        assertNull("no update dialog for version name 10.0", d.dialog());
    }
}
