// Stand-in for strongSwan's Application base: keeps the app context and registers the LocalCertificateStore key store.
package org.strongswan.android.logic;

import android.app.Application;
import android.content.Context;

import org.strongswan.android.security.LocalCertificateStore;

import java.security.Provider;
import java.security.Security;

public class StrongSwanApplication extends Application {
    private static final String PROVIDER_NAME = "strongSwanLocalCertificateStore";
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // A new process has no VPN session yet.
        VpnStateService.setState(VpnStateService.State.DISABLED, null);

        Provider provider = new Provider(PROVIDER_NAME, 1.0, "LocalCertificateStore key store") {
        };
        provider.put("KeyStore.LocalCertificateStore", LocalCertificateStore.class.getName());
        Security.removeProvider(PROVIDER_NAME);
        Security.addProvider(provider);
    }

    public static Context getContext() {
        return mContext;
    }
}
