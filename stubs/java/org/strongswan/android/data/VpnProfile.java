// Stand-in for strongSwan's VPN profile data: what CharonVpnService needs to bring an IKEv2 session up.
package org.strongswan.android.data;

import java.io.Serializable;
import java.util.SortedSet;

public class VpnProfile implements Serializable {
    private String mGateway, mCertificateAlias, mUsername, mPassword;
    private SortedSet<String> mSelectedApps;

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        this.mGateway = gateway;
    }

    public String getCertificateAlias() {
        return mCertificateAlias;
    }

    public void setCertificateAlias(String alias) {
        this.mCertificateAlias = alias;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    /**
     * The only apps routed through the VPN, or null for all apps.
     */
    public SortedSet<String> getSelectedApps() {
        return mSelectedApps;
    }

    public void setSelectedApps(SortedSet<String> selectedApps) {
        this.mSelectedApps = selectedApps;
    }
}
