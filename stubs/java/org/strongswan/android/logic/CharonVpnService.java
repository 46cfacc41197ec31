// Stand-in for strongSwan's CharonVpnService (IKEv2 daemon and tunnel): no tunnel, it checks the profile and sets the session state.
package org.strongswan.android.logic;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.strongswan.android.data.VpnProfile;

public class CharonVpnService extends VpnService {
    public static final String DISCONNECT_ACTION = "org.strongswan.android.CharonVpnService.DISCONNECT";
    public static final String KEY_PROFILE = "org.strongswan.android.logic.CharonVpnService.PROFILE";
    private static final String TAG = CharonVpnService.class.getSimpleName();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (DISCONNECT_ACTION.equals(intent.getAction())) {
                VpnStateService.setState(VpnStateService.State.DISABLED, null);
                stopSelf();
            } else if (intent.getSerializableExtra(KEY_PROFILE) != null) {
                startConnection((VpnProfile) intent.getSerializableExtra(KEY_PROFILE));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The session comes up only with a gateway, credentials and a CA certificate that the local
     * store holds; otherwise it stays down.
     */
    private void startConnection(VpnProfile profile) {
        if (TextUtils.isEmpty(profile.getGateway()) || TextUtils.isEmpty(profile.getUsername())
                || TextUtils.isEmpty(profile.getPassword()) || profile.getCertificateAlias() == null
                || TrustedCertificateManager.getInstance().getCACertificateFromAlias(profile.getCertificateAlias()) == null) {
            Log.w(TAG, "profile for " + profile.getGateway() + " incomplete or its CA certificate unknown");
            VpnStateService.setState(VpnStateService.State.DISABLED, null);
            return;
        }
        Log.i(TAG, "connecting to " + profile.getGateway() + " for "
                + (profile.getSelectedApps() == null ? "all apps" : profile.getSelectedApps()));
        VpnStateService.setState(VpnStateService.State.CONNECTING, profile);
        mHandler.post(() -> {
            // A disconnect or another profile in the meantime wins.
            if (VpnStateService.getCurrentState() == VpnStateService.State.CONNECTING) {
                VpnStateService.setState(VpnStateService.State.CONNECTED, profile);
            }
        });
    }
}
