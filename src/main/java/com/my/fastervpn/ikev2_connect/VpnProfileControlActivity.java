/*
 * On a START_PROFILE intent it gets the VPN permission from Android when needed. It then builds a
 * VpnProfile from the "DATA" preferences and the proxy apps choice, starts CharonVpnService with
 * it and finishes; any other intent just finishes. Each launch binds VpnStateService through the
 * application context unless mService is already held. The static status checks read the bound
 * service until it disconnects.
 */
package com.my.fastervpn.ikev2_connect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.my.fastervpn.utils.Apps_Packages;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.util.TreeSet;

/**
 * Starts the IKEv2 profile that Home_Screen stored in prefs "DATA": asks for the VPN permission,
 * hands the profile to CharonVpnService and finishes. The VpnStateService it binds stays in
 * mService for the other screens.
 */
public class VpnProfileControlActivity extends AppCompatActivity {
    private static final int PREPARE_VPN_SERVICE = 0;
    /**
     * Null until the first bind connects and again after a disconnect, so both status checks
     * return false then.
     */
    public static VpnStateService mService;

    // Bound through the application context, so it outlives this activity.
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((VpnStateService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * True only for an established session, not one still connecting.
     */
    public static boolean isConnected() {
        return mService != null && mService.getState() == VpnStateService.State.CONNECTED;
    }

    /**
     * A session that is up or coming up.
     */
    public static boolean isConnected2() {
        return mService != null && (mService.getState() == VpnStateService.State.CONNECTING
                || mService.getState() == VpnStateService.State.CONNECTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips a second bind while the service is held. bindService connects asynchronously, so
        // mService can still be null just after this.
        if (mService == null) {
            getApplicationContext().bindService(new Intent(getApplicationContext(), VpnStateService.class),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if ("org.strongswan.android.action.START_PROFILE".equals(getIntent().getAction())) {
            // prepare returns null when the permission is already granted, so the profile starts
            // at once. Otherwise the system's consent screen runs first and its answer arrives in
            // onActivityResult.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, PREPARE_VPN_SERVICE);
            } else {
                startVpnProfile();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PREPARE_VPN_SERVICE) {
            // Without the permission no session starts, and Home_Screen's timer falls back.
            if (resultCode == RESULT_OK) {
                startVpnProfile();
            } else {
                finish();
            }
        }
    }

    private void startVpnProfile() {
        SharedPreferences sharedPreferences = getSharedPreferences("DATA", MODE_PRIVATE);
        VpnProfile profile = new VpnProfile();
        profile.setGateway(sharedPreferences.getString("Ikev2_server_ip", ""));
        // Null when no alias was stored, unlike the other fields, which default to an empty
        // string.
        profile.setCertificateAlias(sharedPreferences.getString("ikev2_decrypted_alias", null));
        profile.setUsername(sharedPreferences.getString("username_ipsec", ""));
        profile.setPassword(sharedPreferences.getString("password_ipsec", ""));
        // The proxy apps choice: all apps, or only the ticked ones.
        if (!Apps_Packages.getPref("prefEnabledAll", true, this)) {
            profile.setSelectedApps(new TreeSet<>(Apps_Packages.getPackageNamesFromString(
                    Apps_Packages.getPref("tickedAppPackages", "", this))));
        }

        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra(CharonVpnService.KEY_PROFILE, profile);
        startService(intent);
        // The activity ends right after startService, leaving the service to run the session.
        finish();
    }
}
