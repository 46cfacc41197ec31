/*
 * Tests connecting and disconnecting from home and the server list: Connect's flag, name and
 * timer, falling back after a failed server, the cap on fallbacks, speed readouts stopping, the
 * Disconnect screen with its session length and rating actions, and Disconnect's dial and size
 * formatting. A connection is checked in VpnStateService: state, gateway, credentials and CA
 * certificate must match the server's JSON entry found by HostName. passes waits on
 * SystemClock.elapsedRealtime, the device's clock, not on real time.
 */
package com.my.fastervpn.Activity.Connection_Module;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.TextView;

import com.my.fastervpn.Activity.Disconnect_Module.Disconnect;
import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.Activity.Proxy.ProxyAppsTest;
import com.my.fastervpn.Background_Service.Api_Response_Service;
import com.my.fastervpn.R;
import com.my.fastervpn.SharedPref.Setting;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;
import com.my.fastervpn.pojo.api_response_pojo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.VpnStateService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.my.fastervpn.Activity.Change_Server_Module.ChangeServerTest.tapRow;
import static com.my.fastervpn.fragment.HomeScreenTest.flag;
import static com.my.fastervpn.fragment.HomeScreenTest.home;
import static com.my.fastervpn.fragment.HomeScreenTest.image;
import static com.my.fastervpn.fragment.HomeScreenTest.servers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectionTest {

    /** The home button connects to the server and opens Connect with its flag, name and running timer. */
    @Test
    public void connectButtonOpensConnect() throws Exception {
        Device d = home();
        // Connects to the server home currently shows; its name is then read off Connect.
        d.tap("homeFragmentIcon");
        assertTrue("connected", d.until(() -> d.front() instanceof Connect, 45));
        String name = d.text("connection_county_name");
        assertEquals(flag(name), image(d.view("image_connected")));
        assertConnectedTo(d, server(name));

        // This device never shows its windows, so the Chronometer doesn't tick by itself: the test ticks it.
        Chronometer timer = d.view("Duration");
        // After 1.5 s on the device clock one tick must show 1 to 4 seconds, allowing for the gap
        // between the timer's base and the wait.
        passes(d, 1.5);
        timer.getOnChronometerTickListener().onChronometerTick(timer);
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("00h:00m:0[1-4]s"));
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, so the next tick reads 01h:02m:05s.
        timer.setBase(SystemClock.elapsedRealtime() - 3725000);
        timer.getOnChronometerTickListener().onChronometerTick(timer);
        assertEquals("01h:02m:05s", timer.getText().toString());
    }

    /** A server without credentials can't connect: after 10 s home falls back to another server. */
    @Test
    public void failedConnectFallsBackAfterTenSeconds() throws Exception {
        Device d = home();
        JSONArray servers = servers();
        String bad = null;
        // Keeps the last server with an empty username, which can't connect.
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).getString("username").isEmpty()) {
                bad = servers.getJSONObject(i).getString("HostName");
            }
        }
        d.tap("location_address_layout");
        tapRow(d, bad);
        // No connection within 9 s, since the fallback waits 10 s before trying another server.
        assertFalse("no connection for 10 s", d.until(() -> d.front() instanceof Connect, 9));
        assertTrue("fallback connected", d.until(() -> d.front() instanceof Connect, 30));
        String other = d.text("connection_county_name");
        assertNotEquals(bad, other);
        assertConnectedTo(d, server(other));
    }

    /** With no server that connects, the fallback tries each listed server once, then stops. */
    @Test
    public void fallbackStopsOnceEveryServerFailed() throws Exception {
        Device d = home();
        // The only server left in the list and as best server has no credentials, so every attempt
        // fails.
        api_response_pojo bad = null;
        for (api_response_pojo server : Api_Response_Service.responseModelFromApi) {
            if (server.getUsername().isEmpty()) {
                bad = server;
            }
        }
        Api_Response_Service.responseModelFromApi = new ArrayList<>(Collections.singletonList(bad));
        shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, bad);
        // Read before the tap so the count below starts from it.
        d.events();
        d.tap("homeFragmentIcon");
        // 25 s leaves room for more than one 10 s fallback; exactly two starts show the fallback
        // stopped once the single server was tried.
        passes(d, 25);
        assertEquals("the first try and one fallback", 2,
                d.events().stream().filter(e -> e.startsWith("start VpnProfileControlActivity")).count());
    }

    /** The speed readouts stop when Connect closes other than by its back button, and while home is paused. */
    @Test
    public void speedReadoutsStopWithTheirScreens() {
        Device d = home();
        ProxyAppsTest.connect(d);
        TextView connectSpeed = d.view("connection_downloadSpeed_KB");
        // finish() closes Connect without its back button; opening the menu then pauses home.
        d.front().finish();
        d.step();
        assertTrue(d.front() instanceof Home_Menu);
        TextView homeSpeed = d.front().findViewById(R.id.down_speed);
        d.tap("menu_icon");
        // Any readout still running would overwrite "stopped" within the 1.5 s wait.
        connectSpeed.setText("stopped");
        homeSpeed.setText("stopped");
        passes(d, 1.5);
        assertEquals("stopped", connectSpeed.getText().toString());
        assertEquals("stopped", homeSpeed.getText().toString());
    }

    /** Confirming on home stops the VPN and opens Disconnect with the session length and rating. */
    @Test
    public void disconnectShowsTheSession() throws Exception {
        Device d = home();
        d.tap("homeFragmentIcon");
        assertTrue("connected", d.until(() -> d.front() instanceof Connect, 45));
        String name = d.text("connection_county_name");
        // 2.5 s of session, so Duration later reads 2 to 6 seconds with some slack for lag.
        passes(d, 2.5);
        // The toolbar back returns to home while the VPN stays up.
        d.tap("toolbar_back_button");
        assertTrue(d.front() instanceof Home_Menu);

        d.tap("homeFragmentIcon");
        TextView message = d.dialog().findViewById(android.R.id.message);
        assertEquals("Do you want to disconnect?", message.getText().toString());
        d.events();
        // button1 is the dialog's positive button; confirming must destroy CharonVpnService and
        // disable the VPN.
        d.tap("button1");
        assertTrue(d.until(() -> d.front() instanceof Disconnect, 5));
        assertTrue(d.events().contains("destroy service CharonVpnService"));
        assertEquals(VpnStateService.State.DISABLED, d.service(VpnStateService.class).getState());
        assertEquals(name, d.text("disconnected_county_name"));
        assertTrue(d.text("Duration"), d.text("Duration").matches("00h:00m:0[2-6]s"));

        // 3 stars or less: a feedback mail; 4 or more: the store page.
        List<Intent> sent = d.sentOutside();
        // Two stars: the sent intent wraps a SEND mail in EXTRA_INTENT, addressed to
        // Setting.email.
        d.type("ratingbar", "2");
        Intent mail = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList(Setting.email), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        d.type("ratingbar", "5");
        // Five stars: the store page of this package is sent instead.
        assertEquals("http://play.google.com/store/apps/details?id=" + Device.PACKAGE, sent.get(sent.size() - 1).getDataString());
    }

    /** The speed readouts: the dial position by Mbit/s and the formatted size. */
    @Test
    public void speedReadouts() {
        // Never started: only the helpers that compute values are called.
        Disconnect screen = new Disconnect();
        float[] rates = {0.5f, 1, 10, 25, 30, 50, 100, 101};
        // Dial positions for each rate in Mbit/s, matched by index; above 100, as at 101, the
        // position is 0.
        int[] positions = {15, 30, 90, 135, 150, 180, 240, 0};
        for (int i = 0; i < rates.length; i++) {
            assertEquals("rate " + rates[i], positions[i], screen.getPositionByRate(rates[i]));
        }
        // Below 1024 the value has no unit; 1536 is 1.5 kb, and 5 MiB gives "5.00 mb/s".
        assertEquals("512.00", screen.formatFileSize(512));
        assertEquals("1.50 kb/s", screen.formatFileSize(1536));
        assertEquals("5.00 mb/s", screen.formatFileSize(5 * 1024 * 1024));
    }

    /** Lets that many seconds pass on the device's clock, which may run behind real time. */
    private static void passes(Device d, double seconds) {
        // The bound is ten times the seconds, so a device clock running behind real time still
        // gets there.
        long end = SystemClock.elapsedRealtime() + (long) (seconds * 1000);
        assertTrue(d.until(() -> SystemClock.elapsedRealtime() >= end, seconds * 10));
    }

    private static JSONObject server(String name) throws Exception {
        JSONArray servers = servers();
        for (int i = 0; i < servers.length(); i++) {
            // The first entry whose HostName matches.
            if (servers.getJSONObject(i).getString("HostName").equals(name)) {
                return servers.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " is no server");
    }

    /** The VPN is up with the server's gateway, credentials and the alias of its CA certificate. */
    private static void assertConnectedTo(Device d, JSONObject server) throws Exception {
        VpnStateService vpn = d.service(VpnStateService.class);
        assertEquals(VpnStateService.State.CONNECTED, vpn.getState());
        VpnProfile profile = vpn.getProfile();
        assertEquals(server.getString("IP"), profile.getGateway());
        assertEquals(server.getString("username"), profile.getUsername());
        assertEquals(server.getString("password"), profile.getPassword());
        // The LocalCertificateStore KeyStore must be loaded before use.
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        store.load(null, null);
        // The server's certificate is PEM text; parsed as X.509 it must equal the certificate
        // stored under the profile's alias.
        byte[] pem = server.getString("certificate").getBytes(StandardCharsets.US_ASCII);
        assertEquals(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem)),
                store.getCertificate(profile.getCertificateAlias()));
    }
}
