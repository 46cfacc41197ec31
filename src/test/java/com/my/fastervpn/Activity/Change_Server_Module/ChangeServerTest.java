/*
 * Tests the server list screen against the JSON list from HomeScreenTest.servers: every row listed
 * with the VIP badge on non-free servers only, a picked row connects and shows on home, refresh
 * fetches a new list, refresh while connected asks first, and the flag sample size. tapRow, shared
 * with ConnectionTest, selects a country by scrolling to its index and tapping the row that shows
 * it.
 */
package com.my.fastervpn.Activity.Change_Server_Module;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.my.fastervpn.Activity.Connection_Module.Connect;
import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.Activity.Proxy.ProxyAppsTest;
import com.my.fastervpn.Background_Service.Api_Response_Service;
import com.my.fastervpn.R;
import com.my.fastervpn.adapter.free_server_adapter;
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
import org.strongswan.android.logic.VpnStateService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.my.fastervpn.fragment.HomeScreenTest.flag;
import static com.my.fastervpn.fragment.HomeScreenTest.home;
import static com.my.fastervpn.fragment.HomeScreenTest.image;
import static com.my.fastervpn.fragment.HomeScreenTest.servers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ChangeServerTest {

    /** Every server listed, the VIP one badged; a free row becomes the server home shows and connects to. */
    @Test
    public void pickedServerIsShownAndConnected() throws Exception {
        Device d = home();
        // The country home shows now; the picked server must differ so the change can be seen.
        String best = shared_prefrence.getBestServer_after_calculation().getCountry();
        d.tap("location_address_layout");
        assertTrue(d.front() instanceof Change_Server);

        JSONArray servers = servers();
        Map<String, Boolean> vip = new LinkedHashMap<>();
        RecyclerView list = d.view("recyclerView");
        // The list binds only the rows on screen, so rows are read at the top and at the bottom.
        // The map keyed by country merges both passes, and the size check proves they covered
        // every server.
        for (int end : new int[]{0, servers.length() - 1}) {
            list.scrollToPosition(end);
            // Lets the list lay out the scrolled rows before they are read.
            d.step();
            for (View row : d.views("parent_items")) {
                vip.put(text(row, R.id.countryName), row.findViewById(R.id.vip).isShown());
            }
        }
        JSONObject picked = null;
        assertEquals(servers.length(), vip.size());
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            // Type 1 marks a free server; every other type must show the vip badge.
            boolean free = server.getString("type").equals("1");
            assertEquals(server.getString("HostName"), !free, vip.get(server.getString("HostName")));
            // The first free server that has credentials and isn't the current one; one with an
            // empty username can't connect.
            if (picked == null && free && !server.getString("username").isEmpty() && !server.getString("HostName").equals(best)) {
                picked = server;
            }
        }

        String name = picked.getString("HostName");
        tapRow(d, name);
        assertTrue("connected", d.until(() -> d.front() instanceof Connect, 20));
        assertEquals(name, shared_prefrence.getBestServer_after_calculation().getCountry());
        // The bottom activity, under Connect, must still be home and show the new server's name
        // and flag.
        Activity home = d.activities().get(0);
        assertTrue(home instanceof Home_Menu);
        assertEquals(name, text(home.getWindow().getDecorView(), R.id.serverCountry));
        assertEquals(flag(name), image(home.findViewById(R.id.flagIcon)));
        VpnStateService vpn = d.service(VpnStateService.class);
        assertEquals(VpnStateService.State.CONNECTED, vpn.getState());
        // The gateway being the picked server's IP shows the VPN went to that server.
        assertEquals(picked.getString("IP"), vpn.getProfile().getGateway());
    }

    /** The refresh button fetches the list again and shows it when it comes. */
    @Test
    public void refreshRebuildsTheListFromTheServer() throws Exception {
        Device d = home();
        d.tap("location_address_layout");
        RecyclerView list = d.view("recyclerView");
        // Kept to tell the refreshed list apart: refresh installs a new adapter and new pojos.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        List<api_response_pojo> before = new ArrayList<>(Api_Response_Service.responseModelFromApi);

        d.tap("refreshButton");
        assertNotNull("sync dialog", d.dialog());
        assertTrue("new list", d.until(() -> list.getAdapter() != shown, 20));
        assertNull(d.dialog());
        JSONArray servers = servers();
        List<api_response_pojo> after = Api_Response_Service.responseModelFromApi;
        assertEquals(servers.length(), list.getAdapter().getItemCount());
        for (int i = 0; i < servers.length(); i++) {
            assertEquals(servers.getJSONObject(i).getString("HostName"), after.get(i).getCountry());
            // Each refreshed row carries a measured latency such as "42 ms".
            assertTrue(after.get(i).getLatencyValue().matches("\\d+ ms"));
            // List.contains uses equals, so no new pojo may equal one of the old list.
            assertFalse("fetched anew", before.contains(after.get(i)));
        }
        assertEquals(after.get(0).getCountry(), d.text("countryName"));
    }

    /** The flags in the list are decoded at the sample size that fits 50x50. */
    @Test
    public void flagSampleSize() {
        // 48x32 already fits 50x50 and keeps 1; 200x150 gives 3, so the result isn't limited to
        // powers of two.
        assertEquals(1, sampleSize(48, 32));
        assertEquals(3, sampleSize(200, 150));
        assertEquals(2, sampleSize(120, 90));
    }

    private static int sampleSize(int width, int height) {
        // Only outWidth and outHeight are set, the fields a bounds-only decode fills; 50x50 is the
        // target.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return free_server_adapter.calculateInSampleSize(options, 50, 50);
    }

    private static String text(View parent, int id) {
        // Searches inside the given view, so a row's own field is read, not the first match on
        // screen.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshWhileConnectedAsksToDisconnectFirst() {
        Device d = home();
        ProxyAppsTest.connect(d);
        d.back().tap("location_address_layout").tap("refreshButton");
        assertTrue(d.front() instanceof Change_Server);
        assertEquals("Already Connected", d.text("dialog_box_title"));
        d.tap("dialog_box_negative");
        assertNull(d.dialog());
        assertTrue(VpnProfileControlActivity.isConnected());

        d.tap("refreshButton").tap("dialog_box_positive");
        assertFalse(VpnProfileControlActivity.isConnected());
        // The refresh dialog's image right after confirming shows the refresh has begun.
        assertFalse("refreshing", d.views("imageDialog").isEmpty());
        assertTrue("list refreshed", d.until(() -> d.dialog() == null && !d.views("countryName").isEmpty(), 15));
    }

    /** Taps the row of the server list that shows that country. */
    public static void tapRow(Device d, String country) throws Exception {
        JSONArray servers = servers();
        // Scrolling to the country's index binds its row; if the name appears twice, the last
        // index wins.
        for (int i = 0; i < servers.length(); i++) {
            if (servers.getJSONObject(i).getString("HostName").equals(country)) {
                ((RecyclerView) d.view("recyclerView")).scrollToPosition(i);
            }
        }
        d.step();
        List<View> rows = d.views("parent_items");
        for (int n = 0; n < rows.size(); n++) {
            if (text(rows.get(n), R.id.countryName).equals(country)) {
                // Taps by position among the parent_items views, which this call counts from one,
                // hence n + 1.
                d.tap("parent_items", n + 1);
                return;
            }
        }
        // No visible row shows the country, for example a name not in the list.
        throw new AssertionError(country + " not in the list");
    }
}
