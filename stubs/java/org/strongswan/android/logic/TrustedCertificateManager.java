// Stand-in for strongSwan's TrustedCertificateManager: the CA certificates of the LocalCertificateStore, by alias.
package org.strongswan.android.logic;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static final String TAG = TrustedCertificateManager.class.getSimpleName();
    private static TrustedCertificateManager mInstance;
    private final Map<String, X509Certificate> mCertificates = new HashMap<>();

    private TrustedCertificateManager() {
        reset();
    }

    public static synchronized TrustedCertificateManager getInstance() {
        if (mInstance == null) {
            mInstance = new TrustedCertificateManager();
        }
        return mInstance;
    }

    /**
     * Reloads the certificates from the local store.
     */
    public synchronized TrustedCertificateManager reset() {
        mCertificates.clear();
        try {
            // Only the local store is read in this stub, unlike strongSwan's manager, which also
            // loads the system and user CA certificates from AndroidCAStore.
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = store.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    mCertificates.put(alias, (X509Certificate) cert);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "could not load the local certificates: " + e);
        }
        return this;
    }

    public synchronized X509Certificate getCACertificateFromAlias(String alias) {
        return mCertificates.get(alias);
    }
}
