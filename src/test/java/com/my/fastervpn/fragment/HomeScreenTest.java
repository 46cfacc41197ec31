/*
 * Tests the home screen and supplies helpers that other test classes import. home() starts the app
 * and dismisses the update dialog, and servers() reads the servers.json that the admin panel
 * serves. flag() and image() turn a country name and an ImageView into drawable names for
 * comparison. The tests cover the best-server pick against each server's ping and convertCert on
 * every served certificate and on bad input. They also check that spoiled best-server data neither
 * crashes home nor connects, and that leaving home unregisters its receivers and unbinds its
 * service.
 */
package com.my.fastervpn.fragment;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.my.fastervpn.Activity.Home_Menu_Module.Home_Menu;
import com.my.fastervpn.Background_Service.Api_Response_Service;
import com.my.fastervpn.cache.shared_prefrence;
import com.my.fastervpn.device.Device;
import com.my.fastervpn.device.DeviceRunner;
import com.my.fastervpn.ikev2_connect.VpnProfileControlActivity;
import com.my.fastervpn.pojo.api_response_pojo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(DeviceRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeScreenTest {

    /** The splash fetches and pings the servers, then home shows the fastest one. */
    @Test
    public void startShowsTheBestServer() throws Exception {
        Device d = home();
        JSONArray servers = servers();
        List<api_response_pojo> list = Api_Response_Service.responseModelFromApi;
        // The app keeps every served server, in the served order, as checked by the loop below.
        assertEquals(servers.length(), list.size());
        api_response_pojo best = shared_prefrence.getBestServer_after_calculation();
        assertNotNull("best server stored", best);
        for (int i = 0; i < list.size(); i++) {
            assertEquals(servers.getJSONObject(i).getString("HostName"), list.get(i).getCountry());
            // The stored best server has a latency no greater than any listed server's, e.g. 40 ms
            // beside 55 ms and 40 ms; this needs every server pinged, since ms() fails on a null
            // latency.
            assertTrue(ms(best) <= ms(list.get(i)));
        }
        assertEquals(best.getCountry(), d.text("serverCountry"));
        // The flag view shows the drawable named from the country, e.g. "Japan" gives flag_jp.
        assertEquals(flag(best.getCountry()), image(d.view("flagIcon")));
    }

    /** The servers' PEM certificates convert; blank or non-certificate text gives null. */
    @Test
    public void convertCertTakesPemOnly() throws Exception {
        JSONArray servers = servers();
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < servers.length(); i++) {
            String pem = servers.getJSONObject(i).getString("certificate");
            // The parsed certificates are compared by equality, so convertCert must yield the same
            // certificate the platform's X.509 factory builds.
            assertEquals(x509.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))),
                    Home_Screen.convertCert(pem));
        }
        // Null and whitespace-only text give null, while PEM framing around a body that does not
        // parse is expected to throw CertificateException.
        assertNull(Home_Screen.convertCert(null));
        assertNull(Home_Screen.convertCert(" \n"));
        assertThrows(CertificateException.class, () -> Home_Screen.convertCert(NOT_A_CERTIFICATE));
    }

    /** A first server the flag picker doesn't know, and a certificate that doesn't parse: home carries on. */
    @Test
    public void unusableServerDataNeitherCrashesNorConnects() {
        Device d = home();
        api_response_pojo best = shared_prefrence.getBestServer_after_calculation();
        String shown = d.text("serverCountry");
        best.setCountry("");
        best.setIkev2_cert(NOT_A_CERTIFICATE);
        // The stored best server gets an empty country and an unparsable certificate, and the list
        // is replaced by one country with no flag drawable.
        shared_prefrence.storeValueToPreference(shared_prefrence.bestServerAfterCalculation, best);
        api_response_pojo unknown = new api_response_pojo();
        unknown.setCountry("Atlantis");
        Api_Response_Service.responseModelFromApi = new ArrayList<>(Collections.singletonList(unknown));

        // Opening the menu and going back makes home show itself again with the spoiled data; the
        // country shown must not change.
        d.tap("menu_icon").back();
        assertTrue(d.front() instanceof Home_Menu);
        assertEquals(shown, d.text("serverCountry"));

        // Events are read once before the tap and again after it, when no event may name
        // VpnProfileControlActivity.
        d.events();
        d.tap("homeFragmentIcon").waitFor(1);
        assertFalse(d.events().toString().contains("VpnProfileControlActivity"));
        // The connect animation stays visible, so home is still waiting to connect rather than
        // failing.
        assertTrue(d.views("animationView_connect").get(0).isShown());
    }

    /** Leaving the app lets go of home's receivers and its binding to the VPN state. */
    @Test
    public void leavingHomeReleasesItsReceiversAndService() {
        Device d = home();
        // Home is the first fragment of Home_Menu.
        Home_Screen home = (Home_Screen) ((Home_Menu) d.front()).getSupportFragmentManager().getFragments().get(0);
        d.events();
        d.back();
        assertNull(d.front());
        assertTrue(d.events().contains("destroy service VpnStateService"));
        Application app = RuntimeEnvironment.getApplication();
        // Checks both the global receiver for the home broadcast and the three local receivers;
        // LocalBroadcastManager has no public query, so its private mReceivers map is read by
        // reflection.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Home_Screen.broadcastAction)));
        Map<?, ?> local = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        for (Object receiver : new Object[]{home.mMessageReceiver, home.mMessageReceiver2, home.mMessageReceiver3}) {
            assertFalse(local.containsKey(receiver));
        }
    }

    /**
     * PEM header and footer around a body that the tests expect certificate parsing to reject.
     */
    private static final String NOT_A_CERTIFICATE = "-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydGlmaWNhdGU=\n-----END CERTIFICATE-----\n";

    private static int ms(api_response_pojo server) {
        // Strips the unit from a latency such as "42 ms", giving 42; a null latency or another
        // format throws.
        return Integer.parseInt(server.getLatencyValue().replace(" ms", ""));
    }

    /** Starts the app and waits for home, with the update dialog closed. */
    public static Device home() {
        // Cleared so no VPN service from an earlier test is seen by the new start.
        VpnProfileControlActivity.mService = null;
        Device d = Device.start();
        assertTrue("home opens", d.until(() -> d.front() instanceof Home_Menu, 30));
        // The update dialog's cancel view must appear within 10 after home opens; tapping it
        // leaves home unobstructed.
        assertTrue("update dialog", d.until(() -> !d.views("cancel").isEmpty(), 10));
        d.tap("cancel");
        return d;
    }

    /** The stub admin panel's servers, as it serves them. */
    public static JSONArray servers() throws Exception {
        // Read from the working directory, the same file the admin panel serves.
        byte[] json = Files.readAllBytes(Paths.get("stubs/admin-panel/servers.json"));
        return new JSONObject(new String(json, StandardCharsets.UTF_8)).getJSONArray("servers");
    }

    /** The flag drawable of a country named in English. */
    public static String flag(String country) {
        // Matches the English display name of each ISO code, e.g. "Japan" for JP gives "flag_jp";
        // an unknown name such as "Atlantis" gives null.
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equals(country)) {
                return "flag_" + code.toLowerCase(Locale.ENGLISH);
            }
        }
        return null;
    }

    /** The drawable resource an image shows. */
    public static String image(ImageView view) {
        // Robolectric records the resource a bitmap was decoded from; the cast requires the view
        // to hold a BitmapDrawable.
        int id = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
        return view.getResources().getResourceEntryName(id);
    }
}
