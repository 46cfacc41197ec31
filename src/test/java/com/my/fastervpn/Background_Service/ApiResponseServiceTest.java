/*
 * Tests how the server-list fetch copes with a bad entry and with an unreachable server. The first
 * test copies the admin-panel data to a temporary directory and strips one server's certificate.
 * It runs AdminPanel.java as a separate Java process on a free loopback port and points
 * Device.SERVER_PROPERTY at it. It then checks the parsed list, the stored best server and the
 * cache; the finally block restores the property and stops the process. The second test starts
 * normally, points Constant.serverUrl at a port with no listener and refreshes, expecting the
 * cached list back.
 */
package com.my.fastervpn.Background_Service;

import androidx.recyclerview.widget.RecyclerView;

import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.Activity.Splash_Module.Splash;
import com.my.fastervpn.Constant.Constant;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;
import com.my.fastervpn.ikev2_connect.VpnProfileControlActivity;
import com.my.fastervpn.pojo.api_response_pojo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static com.my.fastervpn.fragment.HomeScreenTest.home;
import static com.my.fastervpn.fragment.HomeScreenTest.servers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ApiResponseServiceTest {
    /**
     * Resolved against the working directory; holds servers.json, settings.properties,
     * privacy_policy.html, user.png and AdminPanel.java.
     */
    private static final Path PANEL = Paths.get("stubs/admin-panel");

    /**
     * An entry without its certificate stops the parse: the servers before it stay listed, none
     * is pinged, stored or cached, and the splash opens home after its wait.
     */
    @Test
    public void badEntryStopsTheParse() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(PANEL.resolve("servers.json")), StandardCharsets.UTF_8));
        JSONArray servers = data.getJSONArray("servers");
        // The middle entry is spoiled; with 5 servers, bad is 2, so entries 0 and 1 are expected
        // to stay listed.
        int bad = servers.length() / 2;
        servers.getJSONObject(bad).remove("certificate");
        // The temporary copy lives under target, so the shared admin-panel files stay unchanged
        // for other tests.
        Path dir = Files.createTempDirectory(Paths.get("target"), "admin-panel");
        for (String file : new String[]{"settings.properties", "privacy_policy.html", "user.png"}) {
            Files.copy(PANEL.resolve(file), dir.resolve(file));
        }
        Files.write(dir.resolve("servers.json"), data.toString().getBytes(StandardCharsets.UTF_8));

        int port = freePort();
        // Runs the single-file source with the JVM running the tests, passing the port and data
        // directory; its output goes to a log under target.
        Process panel = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", PANEL.resolve("AdminPanel.java").toString(),
                String.valueOf(port), dir.toString()).redirectErrorStream(true).redirectOutput(new File("target", "admin-panel-bad.log")).start();
        // The earlier value is kept so the finally block can put it back, or clear it if none was
        // set.
        String before = System.getProperty(Device.SERVER_PROPERTY);
        try {
            waitForPort(port);
            System.setProperty(Device.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/");
            VpnProfileControlActivity.mService = null;
            Device d = Device.start();
            // Home must not appear within the first 8 of the wait, showing the splash holds on
            // without a list, yet it must appear within 30.
            assertFalse("no list came", d.until(() -> d.front() instanceof Home_Menu, 8));
            assertTrue("home after the wait", d.until(() -> d.front() instanceof Home_Menu, 30));
            List<String> names = new ArrayList<>();
            for (api_response_pojo server : Api_Response_Service.responseModelFromApi) {
                names.add(server.getCountry());
                // A null latency shows no server in the partial list was pinged.
                assertNull(server.getLatencyValue());
            }
            List<String> expected = new ArrayList<>();
            for (int i = 0; i < bad; i++) {
                // getCountry is compared with each entry's HostName, as the app fills the country
                // from that field.
                expected.add(servers.getJSONObject(i).getString("HostName"));
            }
            assertEquals(expected, names);
            assertNull(shared_prefrence.getBestServer_after_calculation());
            // No cached list was written for the partial parse.
            assertFalse(Splash.globalSharedPreferences.contains("My_Cache_List"));
        } finally {
            if (before == null) {
                System.clearProperty(Device.SERVER_PROPERTY);
            } else {
                System.setProperty(Device.SERVER_PROPERTY, before);
            }
            // Stops the panel process even when an assertion failed.
            panel.destroy();
        }
    }

    /** With the server down, a refresh falls back to the cached list, and the list still shows every server. */
    @Test
    public void refreshWithTheServerDownKeepsTheCachedList() throws Exception {
        Device d = home();
        api_response_pojo best = shared_prefrence.getBestServer_after_calculation();
        d.tap("location_address_layout");
        RecyclerView list = d.view("recyclerView");
        // The list object before the refresh, compared by identity below.
        List<api_response_pojo> shown = Api_Response_Service.responseModelFromApi;
        // A port that was free a moment ago, so the refresh's request finds nothing listening.
        Constant.serverUrl = "http://127.0.0.1:" + freePort() + "/api.php?action=get_servers";

        d.tap("refreshButton");
        assertNotNull("sync dialog", d.dialog());
        assertTrue("sync dialog closes by itself", d.until(() -> d.dialog() == null, 20));
        JSONArray servers = servers();
        List<api_response_pojo> cached = Api_Response_Service.responseModelFromApi;
        // A different list object shows the refresh rebuilt the list from the cache rather than
        // keeping the one on screen.
        assertTrue(cached != shown);
        assertEquals(servers.length(), cached.size());
        for (int i = 0; i < servers.length(); i++) {
            assertEquals(servers.getJSONObject(i).getString("HostName"), cached.get(i).getCountry());
        }
        // The best server keeps the same IP after the failed refresh.
        assertEquals(best.getServer_ip(), shared_prefrence.getBestServer_after_calculation().getServer_ip());
        // A layout pass and a step let the RecyclerView rebind, so the adapter count reflects the
        // new list.
        list.requestLayout();
        d.step();
        assertEquals(servers.length(), list.getAdapter().getItemCount());
        assertEquals(servers.getJSONObject(0).getString("HostName"), d.text("countryName"));
    }

    /** A loopback port nothing listens on. */
    private static int freePort() throws IOException {
        // Port 0 lets the system pick any free port; the socket closes at the end of the try, so
        // nothing listens there afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static void waitForPort(int port) throws Exception {
        // At most 300 tries, each with a 500 ms connect timeout and a 100 ms pause; with instant
        // refusals that is about 30 s, and at worst about 180 s.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the admin panel did not start");
    }
}
