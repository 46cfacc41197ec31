// Stand-in for strongSwan's VpnStateService: reports the state of the one VPN session that CharonVpnService runs.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.strongswan.android.data.VpnProfile;

/**
 * The session belongs to the process, so its state is kept statically and every bound instance
 * reports the same one.
 */
public class VpnStateService extends Service {
    private static State mState = State.DISABLED;
    private static VpnProfile mProfile;
    private final IBinder mBinder = new LocalBinder();

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public State getState() {
        return mState;
    }

    /**
     * The profile of the session that is up or coming up, null when disabled.
     */
    public VpnProfile getProfile() {
        return mProfile;
    }

    public void disconnect() {
        setState(State.DISABLED, null);
    }

    static synchronized void setState(State state, VpnProfile profile) {
        mState = state;
        mProfile = profile;
    }

    static synchronized State getCurrentState() {
        return mState;
    }
}
